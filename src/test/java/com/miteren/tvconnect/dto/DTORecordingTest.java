/*
 * Tests that two DTORecordings with the same start time compare as equal, and that a parcel round
 * trip keeps the descriptions, actors, channel, images and schedule id.
 */
package com.miteren.tvconnect.dto;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recordings as lists sort them and screens pass them on. */
@RunWith(RobolectricTestRunner.class)
public class DTORecordingTest {

	@Test
	public void recordingsStartingTogetherCompareEqual() {
		DTORecording a = new DTORecording();
		DTORecording b = new DTORecording();
		a.start_time = b.start_time = 1700000000000L;
		assertEquals(0, a.compareTo(b));
	}

	@Test
	public void aRecordingKeepsItsDetailsThroughAParcel() {
		DTORecording rec = new DTORecording();
		rec.shortDescription = "breve";
		rec.longDescription = "lunga";
		rec.actors = "Marco Rossi,";
		rec.channel = "Rete Uno";
		rec.screenshot = "shot.png";
		rec.preview = "small.png";
		rec.schedule = new DTOScheduledItem();
		rec.schedule.schedule_id = "7";
		Parcel parcel = Parcel.obtain();
		rec.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the first written value, not from the
		// end of the data.
		parcel.setDataPosition(0);
		DTORecording back = DTORecording.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Joined with bars so that one assertion shows every field on failure.
		assertEquals("breve|lunga|Marco Rossi,|Rete Uno|shot.png|small.png|7", back.shortDescription + "|" + back.longDescription + "|"
				+ back.actors + "|" + back.channel + "|" + back.screenshot + "|" + back.preview + "|" + back.schedule.schedule_id);
	}
}
