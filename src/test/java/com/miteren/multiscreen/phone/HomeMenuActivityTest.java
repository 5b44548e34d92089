package com.miteren.multiscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the home menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuActivityTest {

	@Test
	public void smoke() {
		HomeMenuActivity menu = AppTestSupport.homeMenu().get();
		menu.goRecActivity(null);
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(RecActivity.class.getName(), next.getComponent().getClassName());
	}
}
