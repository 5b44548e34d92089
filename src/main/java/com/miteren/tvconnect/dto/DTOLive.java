/*
 * Carries a single public url string and has no behaviour.
 */
package com.miteren.tvconnect.dto;

public class DTOLive {
	public String url;
}
