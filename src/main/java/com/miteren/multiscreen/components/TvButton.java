/*
 * A Button that reads a TV id and a MAC address from its XML attributes, declared in the TvButton
 * styleable, when it is inflated from a layout.
 */
package com.miteren.multiscreen.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.miteren.multiscreen.phone.R;

public class TvButton extends Button {
	
	private int idTv;
	private String macAddress;

	public TvButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_initialize(context, attrs);
	}

	public TvButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_initialize(context, attrs);
	}
	
	/**
	 * Built without attributes, so idTv stays 0 and macAddress stays null.
	 */
	public TvButton(Context context) {
		super(context);
	}

	private void _initialize(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TvButton);

        // Loops over only the attributes actually set in XML; idTv falls back to -1 if its value
        // cannot be read.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = a.getIndex(i);
            // indices within the TvButton styleable
            switch (attr)
            {
                case R.styleable.TvButton_idTv:
                	idTv = a.getInt(attr, -1);
                    break;
                case R.styleable.TvButton_macAddress:
                	macAddress = a.getString(attr);
                    break;
            }
        }
        // Returns the TypedArray to the framework; it must not be used after this call.
        a.recycle();

	}
	
	
	public int getIdTv() {
		return idTv;
	}

	public void setIdTv(int idTv) {
		this.idTv = idTv;
	}

	
}
