/*
 * Tests ParserDataXML on strings shaped as box replies, each wrapped between XML and a status
 * element. parseEvents must keep a lone event and fill a day's gaps so the events run from
 * midnight to midnight. parseCurrentChannel must read the schedule id and message.
 * parseScheduledItem must read the status code and message, and give null for a body that is not
 * XML.
 */
package com.miteren.tvconnect.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTOScheduledItem;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The box's replies, read as the web services hand them over. */
@RunWith(RobolectricTestRunner.class)
public class ParserDataXMLTest {

	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>";
	private static final String OK = "<status code=\"0\"/></response>";

	/** Seconds of today at the given hour. */
	private static long at(int hour) {
		// Midnight today plus the given hours, in epoch seconds; the current milliseconds stay in
		// the Calendar, but the division drops them. For example, at(10) is midnight plus 36000.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.add(Calendar.HOUR_OF_DAY, hour);
		return day.getTimeInMillis() / 1000;
	}

	private static String event(String id, int from, int to) {
		// The name is P followed by the id, so id 1 is named P1.
		return "<event id=\"" + id + "\" name=\"P" + id + "\" scheduled_start_time=\"" + at(from) + "\" scheduled_end_time=\"" + at(to) + "\"/>";
	}

	@Test
	public void aLoneEventOfTheDayIsKept() {
		List<DTOEvent> day = ParserDataXML.parseEvents(new Date(at(0) * 1000), 101, XML + event("1", 10, 11) + OK);
		assertEquals(1, day.size());
		assertEquals("1", day.get(0).id);
	}

	@Test
	public void theDayIsFilledFromMidnightToMidnight() {
		// Events 10–11 and 12–13 are expected as five contiguous entries, with fillers 0–10, 11–12
		// and 13–24 around them.
		List<DTOEvent> day = ParserDataXML.parseEvents(new Date(at(0) * 1000), 101, XML + event("1", 10, 11) + event("2", 12, 13) + OK);
		long end = at(0);
		for (DTOEvent e : day) {
			assertEquals(e.name, end, e.scheduled_start_time);
			end = e.scheduled_end_time;
		}
		assertEquals(at(24), end);
		assertEquals(5, day.size());
	}

	@Test
	public void theCurrentChannelGivesItsScheduleAndMessage() {
		DTOChannel channel = ParserDataXML.parseCurrentChannel(XML + "<channel id=\"101\"/><schedule_id>7</schedule_id><message>in registrazione</message>" + OK);
		assertEquals("7", channel.schedule_id);
		assertEquals("in registrazione", channel.status_message);
	}

	@Test
	public void aScheduleReplyGivesItsMessageAndAnUnreadableOneNothing() {
		DTOScheduledItem item = ParserDataXML.parseScheduledItem(XML + "<message>conflict with another recording</message><status code=\"4\"/></response>");
		assertEquals("4", item.status_code);
		assertEquals("conflict with another recording", item.status_message);
		// A body that is not XML must give null rather than throw.
		assertNull(ParserDataXML.parseScheduledItem("Service Unavailable"));
	}
}
