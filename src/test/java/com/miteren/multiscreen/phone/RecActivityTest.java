package com.miteren.multiscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtetra.player.VideoPlayer;
import com.miteren.manager.RecordingListManager;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.TVConnectDefault;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The recordings list, playing, downloading and deleting a recording, offline. */
@RunWith(RobolectricTestRunner.class)
public class RecActivityTest {

	/** The share of the box stand-in on 127.0.0.1. */
	private static final File SHARE = new File("/tmp/tvconnect-box/share/127.0.0.1");

	/**
	 * Also called in the middle of listDownloadOfflineDelete, right before the launcher is built
	 * again, so the offline screen gets a new manager too.
	 */
	@Before
	public void newProcess() throws Exception {
		// the list manager is a singleton: a new start of the app has none
		Field rlm = RecordingListManager.class.getDeclaredField("rlm");
		// setAccessible(true) lets the reflective write go through whatever access the field
		// declares.
		rlm.setAccessible(true);
		// The null target works because the field is static, and the null value leaves no instance
		// behind.
		rlm.set(null, null);
	}

	/**
	 * Both flags are static, so without this reset one test's screens would leave them set for the
	 * next test in the same process.
	 */
	@After
	public void stop() {
		RecordActivity.run = false;
		TVConnectPhoneActivity.chiuditi = false;
	}

	@Test
	public void listDownloadOfflineDelete() throws Exception {
		List<String> titles = new ArrayList<String>();
		// Only folders with a recording.xml count, and each gives the text of its first item
		// element as a title the list must contain. The recordings folder must exist on the share,
		// or listFiles gives null and the loop throws.
		for (File dir : new File(SHARE, ".system/recordings").listFiles()) {
			File xml = new File(dir, "recording.xml"); // the box writes it last
			if (xml.exists()) {
				titles.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("item").item(0).getTextContent());
			}
		}
		RecActivity rec = fromHome();
		// containsAll rather than equality, since the list may show more rows than the share has
		// folders; the first argument prints the shown names on failure.
		assertTrue(names(rec).toString(), names(rec).containsAll(titles));

		// The last row is tapped, and tap returns the recording the activity selected.
		DTORecording target = tap(rec, names(rec).size() - 1);
		long size = 0;
		// The share folder is the url from .system up to its last slash, so a url ending in
		// .system/recordings/R/00000001.ts gives SHARE/.system/recordings/R; only its .ts chunks
		// add to the expected size.
		for (File chunk : new File(SHARE, target.url.substring(target.url.indexOf(".system"), target.url.lastIndexOf('/'))).listFiles()) {
			size += chunk.getName().endsWith(".ts") ? chunk.length() : 0;
		}
		// Held before any click so downloadBar reads this detail dialog even after other dialogs
		// open.
		Dialog detail = ShadowDialog.getLatestDialog();
		button("scarica").performClick();
		File folder = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.miteren.tvconnect.common/myrec/" + ToolsUtilities.normalizeFileName(target.getIdRecording()));
		// Stops on whichever comes first, the marker file or a bar at 1000 per mille, within two
		// minutes; the next assertion then fails a bar that filled before the file appeared.
		assertTrue(AppTestSupport.waitFor(() -> new File(folder, "dtoRecording.str").exists() || downloadBar(detail) == 1000, 120000));
		assertTrue("the bar is full only once downloaded", new File(folder, "dtoRecording.str").exists());
		// The test expects the chunks joined into one file named after the folder, its length
		// equal to the sum taken above.
		assertEquals(size, new File(folder, folder.getName() + ".ts").length());

		// Exactly one notification is expected, and its text names the recording.
		List<Notification> notified = shadowOf((NotificationManager) rec.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notified.size());
		assertEquals("Il download di " + target.getName() + " registrazione è terminato", shadowOf(notified.get(0)).getContentText().toString());
		// ImageButton1 reloads the list, as in theScheduledTabLoadsAgainAfterAFailedFetch; the
		// wait is for the list to show again.
		rec.findViewById(R.id.ImageButton1).performClick();
		assertTrue(AppTestSupport.waitFor(() -> rec.findViewById(R.id.recordings_list).getVisibility() == View.VISIBLE, 30000));
		int local = 0;
		// Counts cache entries that are local and carry the target's id: a count of one means the
		// download shows once, neither missing nor doubled.
		for (DTORecording shown : rec.rlm.recordingsCache) {
			local += shown.is_recording_local && shown.getIdRecording().equals(target.getIdRecording()) ? 1 : 0;
		}
		assertEquals(1, local);

		// a new start without Wi-Fi (no box chosen): the launcher opens the recordings, only the phone's one
		AppTestSupport.wifi(false);
		// With no box in the locator, the launcher cannot reuse the earlier connection.
		LocatorDefault.getInstance().setTvConnect(null);
		newProcess();
		TVConnectPhoneActivity launcher = Robolectric.buildActivity(TVConnectPhoneActivity.class).setup().get();
		RecActivity offline = open(shadowOf(launcher).getNextStartedActivity());
		// Offline, the list must hold exactly the downloaded recording's name.
		assertEquals(List.of(target.name), names(offline));
		assertTrue(tap(offline, 0).is_recording_local);
		button("cancella").performClick();
		// Confirms the deletion in the alert that cancella opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.waitFor(() -> !folder.exists(), 5000));
		// nothing left and no connection: the screen closes
		assertTrue(AppTestSupport.waitFor(offline::isFinishing, 10000));
	}

	@Test
	public void guardaCopiesPastTheBufferAndStartsThePlayer() {
		RecActivity rec = fromHome();
		DTORecording target = tap(rec, names(rec).size() - 1);
		button("guarda").performClick();
		// RecordActivity is built from the intent RecActivity started, since Robolectric records
		// started activities instead of launching them.
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class, shadowOf(rec).getNextStartedActivity()).setup().get();
		// A one-element array holds the intent because the lambda can capture only effectively
		// final locals.
		Intent[] player = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the intent is kept from the
		// call that found it.
		assertTrue(AppTestSupport.waitFor(() -> (player[0] = shadowOf(record).getNextStartedActivity()) != null, 120000));
		assertEquals(VideoPlayer.class.getName(), player[0].getComponent().getClassName());
		assertEquals("VALUE_MODE_REC", player[0].getStringExtra("KEY_MODE"));
		assertEquals(target.duration, player[0].getIntExtra("KEY_DURATION", -1));
		assertTrue(new File(player[0].getStringExtra("videofilename")).length() > 10066329L);
	}

	@Test
	public void theScheduledTabLoadsAgainAfterAFailedFetch() {
		RecActivity rec = fromHome();
		View wheel = rec.findViewById(R.id.progress_bar_rec);
		rec.findViewById(R.id.rec_tab_button_da_registrare).performClick();
		// The first load of the tab must end within 30 s, hiding the wheel; isShown also turns
		// false if a parent is hidden.
		assertTrue(AppTestSupport.waitFor(() -> !wheel.isShown(), 30000));
		TVConnectDefault box = LocatorDefault.getInstance().getTvConnect();
		LocatorDefault.getInstance().setTvConnect(null); // the box lost: the refresh fails
		rec.findViewById(R.id.ImageButton1).performClick();
		// A condition that never holds simply lets a second pass, so the failed refresh can end
		// before the box is restored; the false result is ignored.
		AppTestSupport.waitFor(() -> false, 1000);
		LocatorDefault.getInstance().setTvConnect(box);
		rec.findViewById(R.id.ImageButton1).performClick();
		assertTrue("the tab loads again", AppTestSupport.waitFor(() -> !wheel.isShown(), 30000));
	}

	private static RecActivity fromHome() {
		HomeMenuActivity menu = AppTestSupport.homeMenu().get();
		// Passes null where a click handler would get the clicked view.
		menu.goRecActivity(null);
		return open(shadowOf(menu).getNextStartedActivity());
	}

	private static RecActivity open(Intent intent) {
		assertEquals(RecActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible; the list then has up to a
		// minute to show.
		RecActivity rec = Robolectric.buildActivity(RecActivity.class, intent).setup().get();
		assertTrue(AppTestSupport.waitFor(() -> rec.findViewById(R.id.recordings_list).getVisibility() == View.VISIBLE, 60000));
		return rec;
	}

	private static List<String> names(RecActivity rec) {
		ListView list = (ListView) rec.findViewById(R.id.recordings_list);
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with a null convertView builds each row anew, so rows outside the screen are
			// read too.
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.txtName)).getText().toString());
		}
		return names;
	}

	/** Taps a row and returns the recording its detail dialog shows. */
	private static DTORecording tap(RecActivity rec, int pos) {
		ListView list = (ListView) rec.findViewById(R.id.recordings_list);
		// The freshly built row view and id 0 go to the item click handling, which the test
		// expects to set myrecSelected.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		return rec.myrecSelected;
	}

	/** The detail dialog's download bar, per mille; -1 without one. */
	private static int downloadBar(Dialog detail) {
		ViewGroup channel = (ViewGroup) detail.findViewById(R.id.myrec_channel);
		// The last child of myrec_channel holds the bar only if it is a group; the bar must then
		// be that group's last child, or the cast throws.
		View last = channel.getChildAt(channel.getChildCount() - 1);
		return last instanceof ViewGroup ? ((ProgressBar) ((ViewGroup) last).getChildAt(((ViewGroup) last).getChildCount() - 1)).getProgress() : -1;
	}

	/** The button of the open detail dialog that reads text. */
	private static Button button(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case;
		// views that are not buttons are dropped, and exactly one button must remain, with the
		// text as the failure message.
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.removeIf(v -> !(v instanceof Button));
		assertEquals(text, 1, found.size());
		return (Button) found.get(0);
	}
}
