package com.miteren.tvconnect.utils;

import com.miteren.tvconnect.dto.DTOEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class to create DTO objects
 */
public class DTOFactory {

	/**
	 * single instance of the class
	 */
	private static DTOFactory instance = null;

	/**
	 * Constructor
	 */
	private DTOFactory() {

	}

	/**
	 * @return the instance of the DTOFactory
	 */
	public static DTOFactory getInstance() {
		// Created lazily on the first call and reused for every later call.
		if (instance == null)
			instance = new DTOFactory();
		return instance;
	}

	 /** 
	 * this method creates a void DTOEvent for a not available event
	 * covering the whole day of the given date
	 * 
	 * @param today the day to cover
	 * @return void event
	 */
	public DTOEvent createVoidEventAllDay(Date today) {
		DTOEvent virtualEvent = new DTOEvent();
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(today);
		// This moves the time to midnight of the given date, using the default time zone.
		calendar.set(Calendar.HOUR_OF_DAY, 00);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		virtualEvent.isVoid = true;
		// Times are stored in seconds; since milliseconds were zeroed, the division by 1000 loses
		// nothing.
		virtualEvent.scheduled_start_time = calendar.getTimeInMillis() / 1000;
		// This adds one calendar day, not a fixed 86400 seconds. An ordinary day spans 86400
		// seconds, but a daylight-saving change day spans 82800 or 90000.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		virtualEvent.scheduled_end_time = calendar.getTimeInMillis() / 1000;
		virtualEvent.name = "NON DISPONIBILE";
		return virtualEvent;
	}

	 /** 
	 * this method creates a void DTOEvent for a not available event
	 * 
	 * @param scheduled_start_time in seconds
	 * @param scheduled_end_time in seconds
	 * @return void event
	 */
	public DTOEvent createVoidEvent(long scheduled_start_time,
			long scheduled_end_time) {
		DTOEvent virtualEvent = new DTOEvent();
		virtualEvent.isVoid = true;
		// The values are stored as given, with no check that start comes before end.
		virtualEvent.scheduled_start_time = scheduled_start_time;
		virtualEvent.scheduled_end_time = scheduled_end_time;
		virtualEvent.name = "NON DISPONIBILE";
		return virtualEvent;
	}

}
