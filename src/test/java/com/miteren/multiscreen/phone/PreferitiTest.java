package com.miteren.multiscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miteren.multiscreen.components.EventItemButton;
import com.miteren.multiscreen.components.PreferitiReminderDialog;
import com.miteren.tvconnect.common.PreferitiProvider;
import com.miteren.tvconnect.common.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites and their reminders. */
@RunWith(RobolectricTestRunner.class)
public class PreferitiTest {

	@After
	public void forgetTheBox() {
		HomeMenuActivity.tvConnectSelected = null; // static: later tests start with no box chosen
	}

	/** Home menu, guide, tap on the first programme still to come: returns its button once its detail is shown. */
	static EventItemButton openDetailOfAComingProgramme() {
		HomeMenuActivity menu = AppTestSupport.homeMenu().get();
		menu.goEpgActivity(null);
		EPGActivity epg = Robolectric.buildActivity(EPGActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		EventItemButton[] coming = new EventItemButton[1];
		assertTrue("a programme to come in the guide",
				AppTestSupport.waitFor(() -> (coming[0] = coming(epg.getWindow().getDecorView())) != null, 60000));
		coming[0].performClick();
		assertTrue("detail shown", AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog()
				.findViewById(R.id.program_detail_dialog).getVisibility() == View.VISIBLE, 20000));
		return coming[0];
	}

	/**
	 * Depth-first search in child order; returns the first visible, non-void event starting more
	 * than 60 s from now, or null, so the programme is still to come while the test runs.
	 */
	private static EventItemButton coming(View v) {
		if (v instanceof EventItemButton) {
			EventItemButton b = (EventItemButton) v;
			return b.getVisibility() == View.VISIBLE && !b.event.isVoid
					&& b.event.scheduled_start_time > System.currentTimeMillis() / 1000 + 60 ? b : null;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EventItemButton b = coming(((ViewGroup) v).getChildAt(i));
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	private static String drawn(View v) {
		// Robolectric's shadow bitmap records draw calls as text, so what a view drew, such as a
		// drawable's name, can be checked in its description.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return shadowOf(bitmap).getDescription();
	}

	@Test
	public void preferitiStoresTheProgrammeForThisBoxAndStarsItsGuideButton() {
		EventItemButton programme = openDetailOfAComingProgramme();
		Dialog detail = ShadowDialog.getLatestDialog();
		String box = HomeMenuActivity.tvConnectSelected.composeName();

		detail.findViewById(4).performClick(); // PREFERITI
		// The favourite is stored against this box's composed name and the event id; exactly one
		// such row must exist.
		Cursor c = programme.getContext().getContentResolver().query(PreferitiProvider.CONTENT_URI, null,
				"stb == ? AND eventid == ?", new String[] { box, programme.event.id }, null);
		assertEquals(1, c.getCount());
		c.close();
		// The star shows once the guide button is redrawn; the check polls up to 10 s.
		assertTrue("star", AppTestSupport.waitFor(() -> drawn(programme).contains("drawable/rec_preferiti"), 10000));

		detail.findViewById(4).performClick(); // again: no longer a favourite
		assertTrue("no star", AppTestSupport.waitFor(() -> !drawn(programme).contains("drawable/rec_preferiti"), 10000));
	}

	private static String[] favourite(String id, String name, long start, String box) {
		// Positional values for addToFavorites: id first, name third, start and start plus 60 s in
		// decimal seconds, "103" twice and the box name last.
		return new String[] { id, null, name, "", "", "" + start, "" + (start + 60), "0", "0", "103", "103", box };
	}

	private static String box(String verb, String params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/" + verb).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(params.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static String scheduleOnTheBox(long start) throws Exception {
		// Matches a schedule on channel 103 with exactly this start and takes its id, other
		// attributes allowed in between; returns null when none matches.
		Matcher m = Pattern.compile("<schedule channel_id=\"103\"[^>]* id=\"([^\"]+)\"[^>]* scheduled_start_time=\"" + start + "\"")
				.matcher(box("query", "source=schedules"));
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void aFavouriteStartingWithinTenMinutesIsRemindedRecordedAndNotRemindedAgain() throws Exception {
		HomeMenuActivity menu = AppTestSupport.homeMenu().get();
		String box = HomeMenuActivity.tvConnectSelected.composeName();
		// 540 s is nine minutes ahead, inside the ten-minute window the test name refers to.
		long start = System.currentTimeMillis() / 1000 + 540;
		menu.addToFavorites(favourite("ev1", "Promemoria", start, box));
		assertTrue("reminder", AppTestSupport.waitFor(() -> reminderListing(menu, "Promemoria"), 20000));

		ListView list = (ListView) menu.reminderDialog.getView().findViewById(R.id.preferiti_reminder_dialog_listview);
		// The reminder's first row is the favourite; its record button asks the box to schedule
		// it.
		list.getChildAt(0).findViewById(R.id.preferiti_reminder_dialog_item_registra_button).performClick();
		String[] id = new String[1];
		try {
			boolean held = AppTestSupport.waitFor(() -> {
				try {
					return (id[0] = scheduleOnTheBox(start)) != null;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}, 20000);
			// The message carries the latest toast, to show what the app reported when no schedule
			// appears.
			assertTrue("schedule on the box (app said: " + ShadowToast.getTextOfLatestToast() + ")", held);
		} finally {
			// Runs in finally, so the schedule is removed even when the assertion fails.
			if (id[0] != null) {
				box("delete_record_schedule", "schedule_id=" + id[0]); // the box is shared: do not leave it recording
			}
		}

		menu.reminderDialog.getDialog().onBackPressed();
		// The reminder must be detached before a new one can be added and checked.
		assertTrue(AppTestSupport.waitFor(() -> !menu.reminderDialog.isAdded(), 5000));
		// The second favourite starts 60 s later, still within ten minutes; the list must then
		// hold only "Altro", so "Promemoria" is not reminded again.
		menu.addToFavorites(favourite("ev2", "Altro", start + 60, box));
		assertTrue("only the new reminder", AppTestSupport.waitFor(() -> reminderListing(menu, "Altro"), 20000));
	}

	/** The reminder dialog is up and lists exactly the one programme named. */
	private static boolean reminderListing(AbstractActivity activity, String name) {
		PreferitiReminderDialog reminder = activity.reminderDialog;
		// False until the dialog exists, is attached and has its view, so the poll may start
		// before it opens.
		if (reminder == null || !reminder.isAdded() || reminder.getView() == null) {
			return false;
		}
		ListView list = (ListView) reminder.getView().findViewById(R.id.preferiti_reminder_dialog_listview);
		// Both the adapter count and the laid-out children must be 1, so the named row is the only
		// one listed.
		return list.getCount() == 1 && list.getChildCount() == 1 && name.equals(((TextView) list.getChildAt(0)
				.findViewById(R.id.preferiti_reminder_dialog_item_title)).getText().toString());
	}

	@Test
	public void anUpdatedFavouriteCountsItsRow() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(PreferitiProvider.EVENTID, "ev3");
		// A row with only an event id; the update targets it by that id and must report one row
		// changed.
		resolver.insert(PreferitiProvider.CONTENT_URI, values);
		values.put(PreferitiProvider.ABOUT_TO_START, 1);
		assertEquals(1, resolver.update(PreferitiProvider.CONTENT_URI, values, "eventid == ?", new String[] { "ev3" }));
	}
}
