/*
 * Holds a shared static Context, null until some caller assigns it.
 */
package com.miteren.tvconnect.utils;

import android.content.Context;

public class TestMock {
	
	public static Context context = null;
}
