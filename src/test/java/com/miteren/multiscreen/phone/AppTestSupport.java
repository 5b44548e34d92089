package com.miteren.multiscreen.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.Permission;
import java.util.function.BooleanSupplier;

/** What the job tests share: the phone's network, waiting on the app's threads, no System.exit. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Connects the phone to Wi-Fi, or to the mobile network only. */
	public static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** The player ends its process with System.exit: turn that into an exception in tests. */
	@SuppressWarnings("removal")
	public static void forbidExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ") in a test");
			}

			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}
		});
	}
}
