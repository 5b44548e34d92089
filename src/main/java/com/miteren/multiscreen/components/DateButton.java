/*
 * Shows a date on a button as day and abbreviated month ("dd MMM", default locale), falling back
 * to the current time when no date is set. Every constructor and setCurrentDate go through
 * _refreshDate, which fills in that default and then updates the label.
 */
package com.miteren.multiscreen.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateButton extends Button {
	private SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");
	/**
	 * Never null once constructed, because _refreshDate replaces null with the current time;
	 * setCurrentDate(null) therefore resets the button to now.
	 */
	private Date currentDate = null;
	
	public DateButton(Context context) {
		super(context);
		_initialize(context, null);
	}

	public DateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_initialize(context, attrs);
	}

	public DateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_initialize(context, attrs);
	}
	
	private void _initialize(Context context, AttributeSet attrs) {
		_refreshDate();
	}
	
	/**
	 * Uses the same formatter as the label, so the returned text always matches what the button
	 * shows.
	 */
	public String getFormattedDay() {
		return formatter.format(currentDate);
	}
	
	public void setCurrentDate(Date newDate) {
		currentDate = newDate;
		_refreshDate();
	}
	
	private void _refreshDate() {
		if (currentDate==null) {
			currentDate = GregorianCalendar.getInstance().getTime();
		}
		setText(formatter.format(currentDate));
	}
}
