/*
 * Tests sharing a programme from its detail dialog. Facebook is expected to post the text
 * confirmed in an editable alert, recorded in the static FacebookConnector.posts. Twitter is
 * expected to open a browser URL while no app handles ACTION_SEND, and the Twitter client once one
 * is registered in the shadow package manager. A second programme, picked from a new guide on the
 * same channel, must add exactly one post of its own.
 */
package com.miteren.multiscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import com.miteren.multiscreen.components.EventItemButton;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.facebook.FacebookConnector;
import com.miteren.tvconnect.ng.ShareDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Share a programme from its detail. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

	@After
	public void forgetTheBox() {
		HomeMenuActivity.tvConnectSelected = null; // static: later tests start with no box chosen
	}

	/**
	 * Clicks the view with id 2 in the detail and takes the latest dialog as the share dialog; the
	 * cast throws if no share dialog opened.
	 */
	private static ShareDialog condividi(Dialog detail) {
		detail.findViewById(2).performClick(); // condividi
		return (ShareDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Polls for up to five seconds; the array lets the lambda keep the intent, which
	 * getNextStartedActivity removes once it has returned it.
	 */
	private static Intent started(Activity activity) {
		Intent[] next = new Intent[1];
		assertTrue(AppTestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000));
		return next[0];
	}

	@Test
	public void facebookPostsTheConfirmedTextAndTwitterGoesToTheClientOrTheBrowser() throws Exception {
		// posts is static, so it is cleared to make the final list hold only this test's posts.
		FacebookConnector.posts.clear();
		EventItemButton programme = PreferitiTest.openDetailOfAComingProgramme();
		Activity epg = (Activity) programme.getContext();
		Dialog detail = ShadowDialog.getLatestDialog();
		String message = "Mi piace " + programme.event.name + ", tramite Today TV";

		condividi(detail).findViewById(R.id.btn_facebook).performClick();
		AlertDialog facebook = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, ((EditText) shadowOf(facebook).getView()).getText().toString());
		((EditText) shadowOf(facebook).getView()).setText("Da non perdere!");
		facebook.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A post holds, in order, the text, the thumbnail and the programme name.
		String[] post = { "Da non perdere!", programme.event.thumbnail, programme.event.name };
		assertTrue("posted", AppTestSupport.waitFor(() -> FacebookConnector.posts.stream().anyMatch(p -> Arrays.equals(p, post)), 5000));

		condividi(detail).findViewById(R.id.btn_twitter).performClick();
		// No Twitter client is known yet, so a browser view is expected, with the message as its
		// status parameter.
		Intent browser = started(epg);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(message, browser.getData().getQueryParameter("status"));

		ComponentName client = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
		ShadowPackageManager packages = shadowOf(epg.getPackageManager());
		// The client needs a filter for ACTION_SEND with the DEFAULT category and text/plain for
		// the share intent to resolve to it.
		packages.addActivityIfNotPresent(client);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		packages.addIntentFilterForActivity(client, send);
		condividi(detail).findViewById(R.id.btn_twitter).performClick();
		Intent tweet = started(epg);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals(message, tweet.getStringExtra(Intent.EXTRA_TEXT));

		// another programme, from the share dialog of a new guide: still signed in, so exactly one more post, its own
		EPGActivity guide = EPGActivityTest.guide();
		EventItemButton other = null;
		for (EventItemButton b : EPGActivityTest.row(guide, programme.event.channel_id))
			other = other == null && !b.event.id.equals(programme.event.id) && b.getVisibility() == View.VISIBLE && !b.event.isVoid ? b : other;
		Dialog otherDetail = EPGActivityTest.detail(other);
		String[] second = { "Mi piace " + other.event.name + ", tramite Today TV", other.event.thumbnail, other.event.name };
		condividi(otherDetail).findViewById(R.id.btn_facebook).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait for a third post runs out when none comes, and its result is ignored; the next
		// line then checks for exactly two posts, in order.
		AppTestSupport.waitFor(() -> FacebookConnector.posts.size() > 2, 3000);
		// The arrays become lists because List.equals would compare arrays by identity.
		assertEquals(List.of(Arrays.asList(post), Arrays.asList(second)), FacebookConnector.posts.stream().map(Arrays::asList).toList());
	}
}
