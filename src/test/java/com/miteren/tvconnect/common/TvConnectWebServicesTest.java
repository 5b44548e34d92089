package com.miteren.tvconnect.common;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTOTVConnect;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide of the box on 127.0.0.1 is asked once per channel and day. */
@RunWith(RobolectricTestRunner.class)
public class TvConnectWebServicesTest {

	@Test
	public void theGuideIsCachedPerChannelAndDay() throws Exception {
		TvConnectWebServices ws = TvConnectWebServices.getInstance(new DTOTVConnect("127.0.0.1"));
		DTOChannel channel = ws.getAllChannels().values().iterator().next();
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 8);
		Date morning = day.getTime();
		day.set(Calendar.HOUR_OF_DAY, 22);
		Date evening = day.getTime();
		// Moves to 22:00 tomorrow for the second fetch; the hours are later reset to tomorrow's
		// midnight to bound its events.
		day.add(Calendar.DAY_OF_MONTH, 1);

		List<DTOEvent> today = ws.getEPGForDate(channel, morning, true);
		assertTrue(today.size() > 1);
		assertSame("the same day comes from the cache", today, ws.getEPGForDate(channel, evening, true));
		List<DTOEvent> tomorrow = ws.getEPGForDate(channel, day.getTime(), true);
		assertNotSame(today, tomorrow);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		for (DTOEvent event : tomorrow) {
			assertTrue(event.name, event.scheduled_start_time >= day.getTimeInMillis() / 1000 - 1);
		}
	}
}
