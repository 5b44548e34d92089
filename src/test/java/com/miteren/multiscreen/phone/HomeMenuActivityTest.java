/*
 * Checks the home menu under Robolectric: taps on the round menu's sectors, the info dialog's
 * text, and fetching the media manager package from the box at 127.0.0.1. Taps are sent as down/up
 * pairs and the started Intent is read from the activity's shadow, while the centre image's
 * drawable resource shows which sector was selected.
 */
package com.miteren.multiscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home menu; getting the media manager app. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuActivityTest {

	/**
	 * Sends a down and an up 100 ms apart at one point; returns the Intent the menu then started,
	 * or null, taking it off the shadow's queue.
	 */
	private static Intent touch(HomeMenuActivity menu, float x, float y) {
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		return shadowOf(menu).getNextStartedActivity();
	}

	private static int shown(HomeMenuActivity menu) {
		// Robolectric keeps the resource id a drawable was loaded from, so the selected sector is
		// checked by that id.
		return shadowOf(((ImageView) menu.findViewById(R.id.imageMenuCentro)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void touchesOnTheSectorsOpenTheGuideAndTheRecordingsAndInfoShowsTheHtml() {
		HomeMenuActivity menu = AppTestSupport.homeMenu().get();
		Display display = menu.getWindowManager().getDefaultDisplay();
		// the sectors lie between 80 px from the centre and the rim (half the width minus 10)
		float cx = display.getWidth() / 2, cy = display.getHeight() / 2, mid = (cx - 10 + 80) / 2;

		Intent next = touch(menu, cx, cy + mid); // below the centre: the guide
		assertEquals(R.drawable.home_menu_epg_selected, shown(menu));
		assertEquals(EPGActivity.class.getName(), next.getComponent().getClassName());

		next = touch(menu, cx - mid, cy); // left: the recordings
		assertEquals(R.drawable.home_menu_rec_selected, shown(menu));
		assertEquals(RecActivity.class.getName(), next.getComponent().getClassName());

		menu.findViewById(R.id.infoButton).performClick();
		ViewGroup scroll = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The body is the second child of the first child inside the dialog's scroll view.
		String body = ((TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(1)).getText().toString();
		assertTrue(body, body.startsWith("Questa applicazione") && body.contains("Live: guarda"));
	}

	@Test
	public void withoutTheAppTheMediaManagerButtonDownloadsItFromTheBoxAndOpensTheInstaller() throws Exception {
		HomeMenuActivity menu = AppTestSupport.homeMenu().get();
		menu.findViewById(R.id.btn_downloadMM).performClick();
		AlertDialog asking = ShadowAlertDialog.getLatestAlertDialog();
		// The question dialog must be up before the download finishes.
		assertTrue(asking.isShowing() && shadowOf(asking).getMessage().toString().startsWith("Download"));

		// The download runs in the background; up to 30 s is allowed for the installer Intent, and
		// by then the question dialog must be gone.
		assertTrue("installer started", AppTestSupport.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null, 30000));
		Intent install = shadowOf(menu).getNextStartedActivity();
		assertFalse(asking.isShowing());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must have as many bytes as the box serves at the URL held in the mmURL
		// string resource.
		HttpURLConnection box = (HttpURLConnection) new URL(menu.getString(R.string.mmURL)).openConnection();
		try (InputStream in = box.getInputStream()) {
			assertEquals(in.readAllBytes().length, new File(install.getData().getPath()).length());
		}
	}

	@Test
	public void aMediaManagerThatCannotBeSavedIsReportedAndNotInstalled() throws Exception {
		HomeMenuActivity menu = AppTestSupport.homeMenu().get();
		File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.miteren.tvconnect.common");
		FileUtils.deleteDirectory(data);
		data.createNewFile(); // a file where the app's folder goes: the package cannot be written
		menu.findViewById(R.id.btn_downloadMM).performClick();
		// Waits up to 30 s for the failure toast; getNextStartedActivity must then return null, so
		// no installer was launched.
		assertTrue(AppTestSupport.waitFor(() -> "Problemi durante il download...".equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertNull("no installer", shadowOf(menu).getNextStartedActivity());
	}
}
