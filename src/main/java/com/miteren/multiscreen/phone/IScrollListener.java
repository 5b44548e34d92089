/*
 * Callback receiving a CustomScrollView with its new and previous scroll offsets.
 */
package com.miteren.multiscreen.phone;

import com.miteren.multiscreen.components.CustomScrollView;

public interface IScrollListener {
	public void onScrollChanged(CustomScrollView scrollView, int x, int y,int oldx, int oldy);
}
