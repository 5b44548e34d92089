/*
 * Carries a single public name string, null until assigned, with no behaviour.
 */
package com.miteren.tvconnect.dto;

public class DTOPresenter {
	public String name = null;
}
