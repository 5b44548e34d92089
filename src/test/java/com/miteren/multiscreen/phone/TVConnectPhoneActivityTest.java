package com.miteren.multiscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miteren.multiscreen.components.TvButton;
import com.miteren.tvconnect.dto.DTOTVConnect;
import com.miteren.tvconnect.ng.LocatorDefault;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Find the boxes on this machine's network and pick one. */
@RunWith(RobolectricTestRunner.class)
public class TVConnectPhoneActivityTest {

	/** As a new start of the app: nothing closed or selected by an earlier screen. */
	@Before
	public void newStart() {
		TVConnectPhoneActivity.chiuditi = false;
		HomeMenuActivity.tvConnectSelected = null;
		AppTestSupport.hostServices();
	}

	@Test
	public void findsTheTwoBoxesAndTheTapOpensTheMenuOfTheSecond() {
		AppTestSupport.wifi(true);
		// Built with the launcher's MAIN intent and driven step by step, so visible() comes only
		// after the waiting screen is checked.
		ActivityController<TVConnectPhoneActivity> controller = Robolectric.buildActivity(TVConnectPhoneActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// resume() leaves the search's result queued on the main looper: the waiting screen shows
		TVConnectPhoneActivity activity = controller.create().start().postCreate(null).resume().get();
		assertNotNull("waiting screen", activity.findViewById(R.id.home_attesa));
		controller.visible();

		// Up to two minutes for the selection layout to appear with exactly two box entries.
		assertTrue("two boxes found", AppTestSupport.waitFor(() -> activity.findViewById(R.id.home_tv_selection) != null
				&& ((LinearLayout) activity.findViewById(R.id.home_tv_selection)).getChildCount() == 2, 120000));
		LinearLayout selection = (LinearLayout) activity.findViewById(R.id.home_tv_selection);
		View second = selection.getChildAt(1);
		TextView name = (TextView) second.findViewById(R.id.text_num_TV);
		assertTrue(name.getText().toString(), name.getText().length() > 0);

		TvButton button = (TvButton) second.findViewById(R.id.tvButton2);
		button.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeMenuActivity.class.getName(), next.getComponent().getClassName());
		DTOTVConnect box = next.getExtras().getParcelable("tvConnectSelected");
		// lConnectTV is static, and the tapped second entry must be its second box.
		assertEquals(TVConnectPhoneActivity.lConnectTV.get(1).address, box.address);
		// Compared as a set, so which address comes first does not matter.
		assertEquals(new HashSet<>(Arrays.asList("127.0.0.1", "127.0.0.2")),
				new HashSet<>(Arrays.asList(TVConnectPhoneActivity.lConnectTV.get(0).address, box.address)));

		// back on the launcher from the menu (the app not closing): the chosen box's menu opens once
		controller.pause().stop().restart().resume();
		assertEquals(HomeMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void oneBoxOpensItsMenuAndNoBoxTheRecordingsWithNoReturn() {
		AppTestSupport.wifi(true);
		// The property is saved and restored in finally so later tests search their usual
		// addresses.
		String address = System.getProperty("tvconnect.localAddress");
		try {
			System.setProperty("tvconnect.localAddress", "127.0.3.1"); // one box in 127.0.3.x
			Intent next = launchAndWait();
			assertEquals(HomeMenuActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("127.0.3.1", ((DTOTVConnect) next.getExtras().getParcelable("tvConnectSelected")).address);
			// The one box found must also be set in the locator.
			assertEquals("127.0.3.1", LocatorDefault.getInstance().getTvConnect().getAddress());

			System.setProperty("tvconnect.localAddress", "127.0.5.1"); // none in 127.0.5.x
			next = launchAndWait();
			assertEquals(RecActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(next.getBooleanExtra("noreturn", false));
		} finally {
			System.setProperty("tvconnect.localAddress", address);
		}
	}

	private static Intent launchAndWait() {
		TVConnectPhoneActivity activity = Robolectric.buildActivity(TVConnectPhoneActivity.class).setup().get();
		// peekNextStartedActivity leaves the intent in place for the getNextStartedActivity call
		// that returns it.
		assertTrue("search ended", AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 120000));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void withoutWifiTheRecordingsScreenOpensWithNoReturn() {
		AppTestSupport.wifi(false);
		TVConnectPhoneActivity activity = Robolectric.buildActivity(TVConnectPhoneActivity.class).setup().get();
		// No polling: the intent is expected as soon as setup returns.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("noreturn", false));
	}
}
