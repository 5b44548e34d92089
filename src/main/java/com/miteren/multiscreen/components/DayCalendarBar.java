/*
 * Builds a horizontal strip of seven tappable day cells starting from today and tracks which one
 * is selected. The attribute constructor first reads the background colour, then builds the cells,
 * then highlights the selection. Tapping a cell stores its position as the selected index,
 * recolours the strip and asks the hosting EPGActivity to message its service. getSelectedDay maps
 * that index back to the stored date.
 */
package com.miteren.multiscreen.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miteren.multiscreen.phone.EPGActivity;
import com.miteren.multiscreen.phone.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DayCalendarBar extends LinearLayout {
	static final String TAG = "DayCalendarBar";

	private Calendar startDate = null;
	private static final SimpleDateFormat dateFormatDay = new SimpleDateFormat(
			"E", Locale.ITALY);
	private static final SimpleDateFormat dateFormatDayMounth = new SimpleDateFormat(
			"d MMM", Locale.ITALY);
	/**
	 * Parallel arrays indexed 0..6: slot i holds the date and cell for today plus i days.
	 */
	private Date[] daysOfWeek = new Date[7];
	private LinearLayout[] dayButtons = new LinearLayout[7];
	private int bgColor;
	/**
	 * Equals the view id of the selected cell (0..6); the default of 0 selects today.
	 */
	public int indexDaySelected = 0;

	private View.OnClickListener cl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cell ids were set to their position in _addComponents, so the id can be used
			// directly as an array index.
			indexDaySelected = v.getId();
			Log.d(TAG, "ID=" + indexDaySelected);
			_updateSelectionDayUI();
			// The cast needs the hosting context to be an EPGActivity; any other context throws
			// ClassCastException here.
			EPGActivity parent = ( EPGActivity ) getContext();
			parent.sendMessageToService(null);
		}
	};

	/**
	 * Skips _initialize, so bgColor keeps its default 0, which Android reads as fully transparent.
	 */
	public DayCalendarBar(Context context) {
		super(context);
		_addComponents(context);
		_updateSelectionDayUI();
	}

	public DayCalendarBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must run before _addComponents, because each cell is painted with bgColor as it is
		// created.
		_initialize(context, attrs);
		_addComponents(context);
		_updateSelectionDayUI();
	}

	/**
	 * Resets every cell to the base colour before marking one red, so only one cell is ever
	 * highlighted.
	 */
	private void _updateSelectionDayUI() {

		for (LinearLayout l : dayButtons) {
			l.setBackgroundColor(bgColor);
		}

		dayButtons[indexDaySelected].setBackgroundColor(Color.RED);

	}	
	
	private void _initialize(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DayCalendarBar);
		int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
			case R.styleable.DayCalendarBar_bgcolor:
				String c = a.getString(attr);
				// Color.parseColor throws IllegalArgumentException if the attribute string is not
				// a colour such as "#000000".
				bgColor = Color.parseColor(c);
				break;
			}
		}
		a.recycle();
	}

	private void _addComponents(Context context) {
		String nomeGiorno = "";
		// Starts at the current moment and is moved forward one day per cell, so after the loop it
		// is seven days ahead.
		startDate = GregorianCalendar.getInstance();
		for (int i = 0; i < 7; i++) {

			// The first two cells use fixed labels; later cells take the first three characters of
			// the Italian "E" weekday name.
			if (i == 0) {
				nomeGiorno = "oggi";
			} else if (i == 1) {
				nomeGiorno = "domani";
			} else {
				nomeGiorno = dateFormatDay.format(startDate.getTime())
						.substring(0, 3);
			}
			Log.d(TAG, "nomeGiorno " + nomeGiorno);

			LinearLayout buttonLayout = new LinearLayout(context);
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
			buttonLayout.setGravity(Gravity.CENTER);

			TextView textDay = new TextView(context);
			textDay.setWidth(110);
			textDay.setHeight(40);
			textDay.setText(nomeGiorno);
			textDay.setTextColor(Color.WHITE);
			textDay.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			textDay.setId(i);

			TextView text = new TextView(context);
			text.setText(dateFormatDayMounth.format(startDate.getTime()));
			text.setHighlightColor(Color.RED);
			text.setHeight(40);
			text.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

			buttonLayout.addView(textDay);
			buttonLayout.addView(text);
			buttonLayout.setId(i);
			buttonLayout.setOnClickListener(cl);
			buttonLayout.setBackgroundColor(bgColor);
			addView(buttonLayout, i);
			// Stores the full current clock time shifted by i days, not midnight of that day.
			daysOfWeek[i] = startDate.getTime();
			dayButtons[i] = buttonLayout;
			// Adding 1 to DAY_OF_WEEK moves the date forward one day and rolls over month and year
			// as needed.
			startDate.add(Calendar.DAY_OF_WEEK, 1);
		}
	}

	public Date getSelectedDay() {
		return daysOfWeek[indexDaySelected];
	}
}
