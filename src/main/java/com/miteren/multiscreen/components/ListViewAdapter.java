/*
 * Binds an array of recordings to ListView rows showing the name and a relative date. getView
 * reuses rows through a ViewHolder and labels the start time "oggi" or "ieri", or falls back to a
 * "dd MMM" date. The day comparison uses isSameDay on the device's default calendar.
 */
package com.miteren.multiscreen.components;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miteren.multiscreen.phone.AbstractActivity;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.dto.DTORecording;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ListViewAdapter extends BaseAdapter {
	
	Activity context;
	DTORecording[] recordings;
	
	public ListViewAdapter(Activity context, DTORecording[] recordings) {
		super();
		this.context = context;
		this.recordings = recordings;
	}
	
	public int getCount() {
		// The row count comes straight from the array, which must be non-null.
		return recordings.length;
	}
	
	public Object getItem(int position) {
		return null;
	}
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.list_item_row, null);
			
			holder = new ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			
			convertView.setTag(holder);
		}
		else {
			// A recycled row already carries its holder, set when it was inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.txtName.setText(recordings[position].name);
		holder.txtName.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueBold.ttf", holder.txtName.getContext()), Typeface.BOLD);
		holder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
		holder.txtName.setTextColor(Color.rgb(173, 169, 164));

		// start_time is read as epoch milliseconds, since it goes to the Date(long) constructor.
		Date date = new Date(recordings[position].start_time);
		
		Calendar cal = GregorianCalendar.getInstance();
		Date dateToCompare = cal.getTime();
		
		String dateRec = "";
		
		if (isSameDay(date, dateToCompare)) {
			dateRec = "oggi";
		}
		else {
			// Moves the same calendar back one day, keeping the current time of day, to test for
			// "ieri".
			cal.add(Calendar.DATE, -1);
			Date yesterday = cal.getTime();
			if (isSameDay(date, yesterday)) {
				dateRec = "ieri";
			}
			else {
				// The pattern uses the default locale for the month abbreviation, and format
				// receives the raw number, which SimpleDateFormat accepts as milliseconds.
				SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");
				dateRec = formatter.format(recordings[position].start_time);
			}
		}
		
		holder.txtDate.setText(dateRec);
		holder.txtDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
		holder.txtDate.setTextColor(Color.rgb(173, 169, 164));
		holder.txtDate.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueLight.ttf", holder.txtDate.getContext()), Typeface.NORMAL);
		return convertView;
	}
	
	// confronta solo anno e giorno, ignorando l'orario
	private static boolean isSameDay(Date first, Date second) {
		Calendar a = GregorianCalendar.getInstance();
		a.setTime(first);
		Calendar b = GregorianCalendar.getInstance();
		b.setTime(second);
		// Both calendars use the default time zone, so 31 December and 1 January have different
		// years and are never the same day.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
	
	private class ViewHolder {
		TextView txtName;
		TextView txtDate;
	}

}
