/*
 * Runs live TV end to end: the home menu opens the live screen, which copies the box's stream into
 * a file under TVConnect/live and starts the video player on it. Tests then drive the player's
 * live bar to record and change channel, reading the box's state back over HTTP GETs parsed with
 * regular expressions. After a change the player ends its process with System.exit, which
 * forbidExit turns into a SecurityException the tests take as success. The static liveActivity
 * controller links each player start to the live screen that launched it, and the @After method
 * stops live and timeshift so the next test starts idle.
 */
package com.miteren.multiscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import com.ixtetra.player.VideoPlayer;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.TVConnectDefault;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Watch live TV from the home menu; record and change channel from the player's live bar. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {

	@After
	public void leaveLive() {
		TVConnectDefault tvc = LocatorDefault.getInstance().getTvConnect();
		// Stops the box's timeshift and live feed and clears the static running flags of both
		// screens, so nothing from this test keeps running into the next.
		tvc.stopKeepTimeshift();
		tvc.stopLive();
		LiveActivity.run = false;
		VideoPlayer.running = false; // its live loop would act on a later test's chiuditi file
		// Removes any security manager, so exits are no longer refused once the test is over.
		System.setSecurityManager(null);
	}

	@Test
	public void liveCopiesTheChunkAndTheBarRecordsTheTunedChannelFromNow() throws Exception {
		Intent intent = liveScreen();
		assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(VideoPlayer.VALUE_MODE_LIVE, intent.getStringExtra(VideoPlayer.KEY_MODE));
		assertEquals("127.0.0.1", intent.getStringExtra(VideoPlayer.KEY_TVC_IP));
		File file = new File(intent.getStringExtra("videofilename"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "TVConnect/live"), file.getParentFile());
		byte[] ts = Files.readAllBytes(file.toPath());
		// The copy must hold at least the buffer the connection requires before playing.
		assertTrue(ts.length >= LocatorDefault.getInstance().getTvConnect().requiredBuffer());
		int sync = 0;
		// Skips to the first 0x47, the MPEG-TS sync byte; from there every 188 bytes, one packet,
		// must start with it.
		while (ts[sync] != 0x47)
			sync++;
		for (int i = sync; i < ts.length; i += 188)
			assertEquals("MPEG-TS packets of the box's chunk", 0x47, ts[i]);

		VideoPlayer player = player(intent);
		long channel = player.tvConnect.getCurrentChannel().id;
		// Waits until no schedule holds the tuner over the next hour, so the new recording can
		// start.
		tunerFree(3600);
		long now = System.currentTimeMillis() / 1000;
		bar().findViewById(R.id.button_registra).performClick();
		long[] mine = new long[1];
		assertTrue("a recording of the tuned channel from now", AppTestSupport.waitFor(() -> schedules().stream()
				.anyMatch(s -> s[0] == channel && Math.abs(s[3] - now) < 10 && (mine[0] = s[1]) > 0), 15000));
		// Each poll taps the video to reopen the bar, so the label is read from a fresh bar until
		// it says "stop".
		assertTrue("the bar offers stop", AppTestSupport.waitFor(() -> player.findViewById(R.id.glsurfaceview).performClick()
				&& "stop".equals(((Button) bar().findViewById(R.id.button_registra)).getText().toString()), 15000));

		bar().findViewById(R.id.button_registra).performClick();
		// Stopping must remove exactly the schedule found above, matched by id.
		assertTrue("stopped", AppTestSupport.waitFor(() -> schedules().stream().noneMatch(s -> s[1] == mine[0]), 15000));
	}

	@Test
	public void thePadPplusAndTheOnAirListTuneTheBox() throws Exception {
		Intent intent = liveScreen();
		VideoPlayer player = player(intent);
		// Picks a number unlike the current one: 4 when the box is on 3, otherwise 3.
		int typed = lcn() == 3 ? 4 : 3;
		tunerFree(0);
		int before = lcn();
		bar().findViewById(R.id.button_cambia).performClick();
		Dialog pad = ShadowDialog.getLatestDialog();
		// Channel 99 is typed; the box has none, so a toast is shown and the tuned channel stays.
		pad.findViewById(R.id.button9).performClick();
		pad.findViewById(R.id.button9).performClick();
		pad.findViewById(R.id.button_ok).performClick();
		assertTrue("no channel 99", AppTestSupport.waitFor(() -> "Canale non disponibile".equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertEquals(before, lcn());

		player.findViewById(R.id.glsurfaceview).performClick();
		bar().findViewById(R.id.button_cambia).performClick();
		pad.findViewById(typed == 3 ? R.id.button3 : R.id.button4).performClick();
		File live = new File(intent.getStringExtra("videofilename"));
		// The copy's length before the change; afterwards the file must be shorter, showing the
		// old channel's bytes were dropped.
		long copied = live.length();
		pad.findViewById(R.id.button_ok).performClick();
		closesAfterTheChange();
		assertTrue("the old channel's copy is dropped", live.length() < copied);
		assertEquals(typed, lcn());

		// After each change the live screen starts a new player, which is built and has its bar
		// opened before the next step.
		player(nextPlayer());
		tunerFree(0);
		bar().findViewById(R.id.P_UP).performClick();
		closesAfterTheChange();
		// P_UP moves one logical channel number up from the typed one.
		assertEquals(typed + 1, lcn());

		player(nextPlayer());
		tunerFree(0);
		bar().findViewById(R.id.btn_inonda).performClick();
		ListView onAir = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.inonda_list);
		// populateItems lays out the list's rows so the first one can be clicked.
		shadowOf(onAir).populateItems();
		shadowOf(onAir).performItemClick(0);
		closesAfterTheChange();
		assertEquals("the first channel of the on-air list", 1, lcn());
	}

	/**
	 * Set by liveScreen and reused by nextPlayer and playerStarted, one live screen per test.
	 */
	private static ActivityController<LiveActivity> liveActivity;

	/** Home LIVE → the live screen, until it starts the player: the player's Intent. */
	private static Intent liveScreen() {
		HomeMenuActivity menu = AppTestSupport.homeMenu().get();
		menu.goLiveActivity(null);
		liveActivity = Robolectric.buildActivity(LiveActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		return playerStarted();
	}

	/** Back on the live screen after a change: it starts a new player once the new channel's buffer is copied. */
	private static Intent nextPlayer() {
		// Pause then resume stands for coming back to the screen once the player has closed.
		liveActivity.pause().resume();
		return playerStarted();
	}

	/** The Intent of the next player the live screen starts. */
	private static Intent playerStarted() {
		Intent[] next = new Intent[1];
		// Up to 60 s, since the buffer must be copied first; getNextStartedActivity consumes the
		// Intent, so a later call waits for a new one.
		assertTrue("player started", AppTestSupport.waitFor(() -> (next[0] = shadowOf(liveActivity.get()).getNextStartedActivity()) != null, 60000));
		return next[0];
	}

	/** The player on the live file, once it knows the tuned channel, with its live bar open (a tap on the video). */
	private static VideoPlayer player(Intent intent) {
		// Installed before the player is built, so any System.exit it calls throws instead of
		// ending the test run.
		AppTestSupport.forbidExit();
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		// A channel id above 0 means the player has learned the box's tuned channel.
		assertTrue(AppTestSupport.waitFor(() -> player.tvConnect.getCurrentChannel() != null && player.tvConnect.getCurrentChannel().id > 0, 15000));
		player.findViewById(R.id.glsurfaceview).performClick();
		return player;
	}

	private static Dialog bar() {
		return ShadowDialog.getLatestDialog();
	}

	/** After a change the box accepts, the player ends its process (System.exit, refused in tests). */
	private static void closesAfterTheChange() {
		try {
			// The condition never holds, so the call ends either by timing out after 20 s or by
			// the SecurityException from the refused exit, which is the expected way out.
			AppTestSupport.waitFor(() -> false, 20000);
		} catch (SecurityException exit) {
			return;
		}
		fail("the player did not close after the change");
	}

	private static int lcn() {
		// Returns -1 when the reply carries no logical_channel_number.
		Matcher m = Pattern.compile("logical_channel_number=\"(\\d+)\"").matcher(box("current_channel"));
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/** The box's schedules: channel, id, end, start. */
	private static List<long[]> schedules() {
		// The pattern needs channel_id, then any attributes, then id, scheduled_end_time and
		// scheduled_start_time side by side; entries laid out otherwise are skipped.
		Matcher m = Pattern.compile("<schedule channel_id=\"(\\d+)\"[^>]* id=\"(\\d+)\" scheduled_end_time=\"(\\d+)\" scheduled_start_time=\"(\\d+)\"")
				.matcher(box("query?source=schedules"));
		List<long[]> all = new ArrayList<long[]>();
		while (m.find())
			all.add(new long[] { Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3)), Long.parseLong(m.group(4)) });
		return all;
	}

	/** Other tests share the box: wait until none of their schedules holds its one tuner now or within the seconds given. */
	private static void tunerFree(long seconds) {
		long now = System.currentTimeMillis() / 1000;
		// A schedule blocks when it starts by now + seconds and ends after now: with now 1000 and
		// 3600 s, one at 4000–5000 blocks and one at 4700–5000 does not. The wait's result is
		// ignored, so after 120 s the test goes on anyway.
		AppTestSupport.waitFor(() -> schedules().stream().noneMatch(s -> s[3] <= now + seconds && s[2] > now), 120000);
	}

	private static String box(String verb) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/" + verb).openConnection();
			// A plain GET; the reply is read whole as UTF-8 text.
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void onALiveFileStillEmptyThePlayerCloses() throws Exception {
		AppTestSupport.homeMenu();
		File empty = new File(Environment.getExternalStorageDirectory(), "TVConnect/live/empty.ts");
		empty.getParentFile().mkdirs();
		// An empty file stands for a live copy that has no bytes yet.
		empty.createNewFile();
		new Thread(() -> { // the copy's first bytes come late: a player still waiting then plays them
			try {
				Thread.sleep(10000);
				// 188 zero bytes, one packet's length, arrive after 10 s; any failure in the
				// thread is ignored.
				Files.write(empty.toPath(), new byte[188]);
			} catch (Exception e) {
			}
		}).start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
				.putExtra("videofilename", empty.getPath()).putExtra(VideoPlayer.KEY_MODE, VideoPlayer.VALUE_MODE_LIVE);
		AppTestSupport.forbidExit();
		try {
			// create alone is enough: the player is expected to give up on the empty file and
			// exit, which is refused as a SecurityException.
			Robolectric.buildActivity(VideoPlayer.class, intent).create();
		} catch (SecurityException exit) {
			return;
		}
		fail("the player did not close");
	}

	@Test
	public void theLiveScreenClosesWhenTheBoxConnectionIsLost() {
		HomeMenuActivity menu = AppTestSupport.homeMenu().get();
		menu.goLiveActivity(null);
		LiveActivity live = Robolectric.buildActivity(LiveActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertTrue("player started", AppTestSupport.waitFor(() -> shadowOf(live).peekNextStartedActivity() != null, 60000));
		TVConnectDefault box = LocatorDefault.getInstance().getTvConnect();
		// Taking the connection out of the locator simulates the lost box; finally puts it back so
		// later tests have it.
		LocatorDefault.getInstance().setTvConnect(null);
		try {
			assertTrue(AppTestSupport.waitFor(live::isFinishing, 15000));
		} finally {
			LocatorDefault.getInstance().setTvConnect(box);
		}
	}
}
