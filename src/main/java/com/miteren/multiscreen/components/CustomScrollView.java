package com.miteren.multiscreen.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.miteren.multiscreen.phone.IScrollListener;

/**
 * HorizontalScrollView that tells its listener every scroll change, so two of them can be kept
 * in step (the hours bar and the events grid of the guide).
 */
public class CustomScrollView extends HorizontalScrollView {

	private IScrollListener scrollViewListener = null;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(IScrollListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
