package com.miteren.multiscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miteren.multiscreen.components.EventItemButton;
import com.miteren.multiscreen.components.MyRecDetailDialog;
import com.miteren.tvconnect.ng.LocatorDefault;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The guide by day, the programme detail, scheduling a recording, tuning from the guide. */
@RunWith(RobolectricTestRunner.class)
public class EPGActivityTest {

	/** The guide as the user opens it: the home menu's guide sector. */
	static EPGActivity guide() {
		// goEpgActivity only starts the guide; its Intent is taken from the menu's shadow and
		// built into a real activity with setup, so the guide's lifecycle runs up to resume.
		HomeMenuActivity menu = AppTestSupport.homeMenu().get();
		menu.goEpgActivity(null);
		EPGActivity epg = Robolectric.buildActivity(EPGActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// A non-empty row for channel 105, the last one the tests read, is taken as the guide
		// having loaded, with up to 30 s allowed.
		assertTrue("the guide fills", AppTestSupport.waitFor(() -> row(epg, 105).size() > 0, 30000));
		return epg;
	}

	/** The date button, then the day selector's right arrow. */
	static void nextDay(EPGActivity epg) {
		// The selector is only shown after the date button is tapped; the third child of its first
		// child is then clicked.
		epg.findViewById(R.id.dateButton1).performClick();
		((ViewGroup) ((ViewGroup) epg.findViewById(R.id.phoneDaySelector)).getChildAt(0)).getChildAt(2).performClick();
	}

	/** The event buttons of a channel's row. */
	static List<EventItemButton> row(EPGActivity epg, long channel) {
		List<EventItemButton> res = new ArrayList<EventItemButton>();
		// Rows are tagged "EV_" plus the channel id inside the event scroll view, e.g. "EV_103"; a
		// missing row yields an empty list rather than null, so callers can poll its size.
		ViewGroup row = (ViewGroup) epg.findViewById(R.id.epg_hscroll_events).findViewWithTag("EV_" + channel);
		for (int i = 0; row != null && i < row.getChildCount(); i++)
			res.add((EventItemButton) row.getChildAt(i));
		return res;
	}

	/**
	 * Void events fill the gaps of a row and have no counterpart among the box's events, so they
	 * are dropped before names are compared.
	 */
	static List<String> names(List<EventItemButton> row) {
		List<String> res = new ArrayList<String>();
		for (EventItemButton b : row)
			if (!b.event.isVoid)
				res.add(b.event.name);
		return res;
	}

	/**
	 * Returns the button now holding the event id, or null; the guide replaces its buttons when it
	 * redraws, so callers look the button up again rather than keep an old one.
	 */
	static EventItemButton button(EPGActivity epg, long channel, String id) {
		for (EventItemButton b : row(epg, channel))
			if (id.equals(b.event.id))
				return b;
		return null;
	}

	/** The elements of what the box itself answers to a verb with a form body. */
	static List<Element> box(String verb, String form, String tag) {
		try {
			// setDoOutput makes the connection send the form as the request body; the output
			// stream is closed before the reply is read.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/" + verb).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(c.getInputStream().readAllBytes())).getElementsByTagName(tag);
			List<Element> res = new ArrayList<Element>();
			for (int i = 0; i < l.getLength(); i++)
				res.add((Element) l.item(i));
			return res;
		} catch (Exception e) {
			// Any network or parse failure becomes an AssertionError, so the calling test fails
			// with the cause attached.
			throw new AssertionError(e);
		}
	}

	/** The box's events of one channel on the day that holds the given time. */
	static List<Element> boxDay(long channel, long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// Clears the time of day so the window starts at local midnight: 14:30 on some day gives
		// that day's 00:00, and the window runs 86400 s from there.
		c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
		long s = c.getTimeInMillis() / 1000;
		// %3D is the URL-encoded "=", so the filter asks for start_time >= s and stop_time <= s +
		// 86400, and the metadata asks for the fields the tests compare.
		return box("query", "source=epg&metadata=id~name~detailed_description&filter=channel_id-" + channel
				+ "~start_time->%3D" + s + "~stop_time-<%3D" + (s + 86400), "event");
	}

	static List<String> boxNames(long channel, long millis) {
		List<String> res = new ArrayList<String>();
		for (Element e : boxDay(channel, millis))
			res.add(e.getAttribute("name"));
		return res;
	}

	/** The box's schedule for a channel and times, or null. */
	static Element schedule(long channel, long start, long end) {
		// Every schedule on the box is listed and matched on three attributes compared as decimal
		// strings, so the times must be passed in the box's seconds.
		for (Element e : box("query", "source=schedules", "schedule"))
			if (e.getAttribute("channel_id").equals("" + channel) && e.getAttribute("scheduled_start_time").equals("" + start)
					&& e.getAttribute("scheduled_end_time").equals("" + end))
				return e;
		return null;
	}

	/** Taps the event and waits for its detail with the box's full info. */
	static Dialog detail(EventItemButton b) {
		// The dialog is accepted only once its description is non-empty, meaning the box's full
		// event info has arrived and not just the row's data.
		b.performClick();
		assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.text_description_prog) != null
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_description_prog)).length() > 0, 15000));
		return ShadowDialog.getLatestDialog();
	}

	/** The detail's REC button (DialogButtonBar.REC). */
	static Button rec(Dialog detail) {
		return (Button) detail.findViewById(1);
	}

	@Test
	public void theGuideShowsTheBoxEventsOfTodayAndOfTheNextDay() {
		EPGActivity epg = guide();
		for (long ch = 101; ch <= 105; ch++) {
			// The loop variable changes, so a final copy is taken for the lambda.
			long channel = ch;
			assertTrue(AppTestSupport.waitFor(() -> row(epg, channel).size() > 0, 15000));
			// Names are compared in order and exactly, so the row must list the same non-void
			// events as the box's window for today.
			assertEquals(boxNames(ch, System.currentTimeMillis()), names(row(epg, ch)));
		}
		nextDay(epg);
		// Adding 86400000 ms, one day, selects the box's window for tomorrow.
		List<String> tomorrow = boxNames(103, System.currentTimeMillis() + 86400000L);
		assertTrue(AppTestSupport.waitFor(() -> names(row(epg, 103)).equals(tomorrow), 20000));
		// the row goes on with today's last programme (an invisible slot); the first that starts tomorrow opens its detail
		List<Element> today = boxDay(103, System.currentTimeMillis());
		// Index 0 must be the last event the box lists for today, which makes index 1 the first of
		// tomorrow.
		assertEquals(today.get(today.size() - 1).getAttribute("id"), row(epg, 103).get(0).event.id);
		EventItemButton first = row(epg, 103).get(1);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(first.event.name, ((TextView) detail(first).findViewById(R.id.text_title_prog)).getText().toString());
	}

	@Test
	public void aTapOnAnEventShowsTheBoxDetail() {
		EPGActivity epg = guide();
		EventItemButton tapped = null;
		for (EventItemButton b : row(epg, 102))
			if (tapped == null && b.getVisibility() == View.VISIBLE && !b.event.isVoid)
				tapped = b;
		Element expected = null;
		for (Element e : boxDay(102, System.currentTimeMillis()))
			if (e.getAttribute("id").equals(tapped.event.id))
				expected = e;
		Dialog detail = detail(tapped);
		assertEquals(expected.getAttribute("name"), ((TextView) detail.findViewById(R.id.text_title_prog)).getText().toString());
		// Both title and description must equal the box's own values for the event with the tapped
		// id, found among today's events.
		assertEquals(expected.getAttribute("detailed_description"), ((TextView) detail.findViewById(R.id.text_description_prog)).getText().toString());
	}

	@Test
	public void aTapOnALogoTunesTheBoxAndOpensTheLiveScreen() {
		EPGActivity epg = guide();
		// Picks 105 when the box is already on 104 and 104 otherwise, so the tap always asks for a
		// change that the last check can see.
		long channel = "104".equals(box("current_channel", "", "channel").get(0).getAttribute("id")) ? 105 : 104;
		// Logos in the left column are tagged "CH_" plus the channel id.
		epg.findViewById(R.id.include_epg_left_channels).findViewWithTag("CH_" + channel).performClick();
		assertTrue(AppTestSupport.waitFor(() -> shadowOf(epg).peekNextStartedActivity() != null, 15000));
		assertEquals(LiveActivity.class.getName(), shadowOf(epg).getNextStartedActivity().getComponent().getClassName());
		assertEquals("" + channel, box("current_channel", "", "channel").get(0).getAttribute("id"));
	}

	@Test
	public void recOnTheDetailSchedulesAndCancels() {
		EPGActivity epg = guide();
		nextDay(epg);
		// Waits for tomorrow's row: more than two buttons and the first starting after now, in
		// seconds.
		assertTrue(AppTestSupport.waitFor(() -> row(epg, 103).size() > 2
				&& row(epg, 103).get(0).event.scheduled_start_time > System.currentTimeMillis() / 1000, 20000));
		// an event of tomorrow that no schedule on the (shared) box overlaps
		List<Element> taken = box("query", "source=schedules", "schedule");
		EventItemButton free = null;
		for (EventItemButton b : row(epg, 103)) {
			// Hidden and void buttons count as clashes so they are never chosen.
			boolean clash = b.getVisibility() != View.VISIBLE || b.event.isVoid;
			for (Element e : taken)
				clash |= Long.parseLong(e.getAttribute("scheduled_start_time")) < b.event.scheduled_end_time
						&& b.event.scheduled_start_time < Long.parseLong(e.getAttribute("scheduled_end_time"));
			// Keeps the first button without a clash; later free buttons do not replace it.
			free = free == null && !clash ? b : free;
		}
		EventItemButton first = free;
		// Id, name and times are copied now because the button object is replaced each time the
		// guide redraws after a change.
		String id = first.event.id, name = first.event.name;
		long start = first.event.scheduled_start_time, end = first.event.scheduled_end_time;

		Dialog detail = detail(first);
		assertEquals("registra", rec(detail).getText().toString());
		rec(detail).performClick();
		// Waits for a rebuilt button with the same id whose event the app records as scheduled,
		// then confirms the schedule on the box.
		assertTrue(AppTestSupport.waitFor(() -> button(epg, 103, id) != first
				&& LocatorDefault.getInstance().getTvConnect().getEventScheduling(button(epg, 103, id).event) != null, 15000));
		assertNotNull(schedule(103, start, end));

		EventItemButton scheduled = button(epg, 103, id);
		detail = detail(scheduled);
		assertEquals("stop", rec(detail).getText().toString());
		rec(detail).performClick();
		// Same wait after stopping: a rebuilt button whose event has no scheduling, and no
		// matching schedule left on the box.
		assertTrue(AppTestSupport.waitFor(() -> button(epg, 103, id) != scheduled
				&& LocatorDefault.getInstance().getTvConnect().getEventScheduling(button(epg, 103, id).event) == null, 15000));
		assertNull(schedule(103, start, end));

		// scheduled again, then cancelled from the "da registrare" tab of the recordings screen
		rec(detail(button(epg, 103, id))).performClick();
		assertTrue(AppTestSupport.waitFor(() -> schedule(103, start, end) != null, 15000));
		// The box's schedule id is kept to check that the recordings screen opens this very
		// schedule.
		String scheduleId = schedule(103, start, end).getAttribute("id");
		epg.onBackPressed();
		// Back from the guide starts the home menu, whose Intent is built into a new activity to
		// reach the recordings screen.
		HomeMenuActivity menu = Robolectric.buildActivity(HomeMenuActivity.class, shadowOf(epg).getNextStartedActivity()).setup().get();
		menu.goRecActivity(null);
		RecActivity recs = Robolectric.buildActivity(RecActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		recs.findViewById(R.id.rec_tab_button_da_registrare).performClick();
		ListView list = (ListView) recs.findViewById(R.id.recordings_list);
		// A one-element array lets the polling lambda store the index; it ends on the last row
		// whose name matches.
		int[] pos = { -1 };
		assertTrue(AppTestSupport.waitFor(() -> {
			// Rows are inflated through the adapter with no recycled view, so the match does not
			// depend on which rows are on screen.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtName)).getText().toString().equals(name))
					pos[0] = i;
			return pos[0] >= 0;
		}, 20000));
		list.performItemClick(null, pos[0], 0);
		assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyRecDetailDialog, 5000));
		assertEquals(scheduleId, recs.myrecSelected.schedule.schedule_id);
		// The dialog's view tagged 2 is clicked, and the test then waits up to 15 s for the box to
		// drop the schedule.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(2).performClick();
		assertTrue(AppTestSupport.waitFor(() -> schedule(103, start, end) == null, 15000));
	}
}
