/*
 * Shared compile-time settings exposed as interface constants: a demo flag and two test flags (all
 * false), an auth string, and buffer and speed values.
 */
package com.miteren.tvconnect.common;

public interface Constants {

	public static final boolean DEMO=false;

	public static final boolean TEST_DISCOVERY=false;
	public static final boolean TEST_SHOW_MESSAGES=false;

	public static final String auth="";

	public static final long BUFFER_SEC=8;
	public static final long BUFFER_SIZE=10066329L;
	public static final long DEFAULT_BUFFER_SEC=8;
	public static final long DEFAULT_SPEED=100 * 8;
}
