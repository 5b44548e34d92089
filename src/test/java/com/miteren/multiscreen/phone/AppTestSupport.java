package com.miteren.multiscreen.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.miteren.tvconnect.common.ServiceEPG;
import com.miteren.tvconnect.common.ServicePreferiti;
import com.miteren.tvconnect.dto.DTOTVConnect;
import com.miteren.tvconnect.ng.LocatorDefault;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the tests share: the phone's network, waiting on the app's threads, no System.exit. */
public final class AppTestSupport {

	private static final Map<String, Service> services = new HashMap<String, Service>();

	private AppTestSupport() {
	}

	/**
	 * Does for the app's services what Android does and Robolectric leaves out: creates each one,
	 * hands its binder to bindService, and (in waitFor) passes it the intents of startService.
	 */
	public static void hostServices() {
		Application app = RuntimeEnvironment.getApplication();
		services.clear();
		for (Class<? extends Service> cls : java.util.List.of(ServicePreferiti.class, ServiceEPG.class)) {
			Service service = Robolectric.buildService(cls).create().get();
			ComponentName name = new ComponentName(app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), name, service.onBind(new Intent(app, cls)));
			services.put(cls.getName(), service);
		}
	}

	private static void deliverServiceStarts() {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Service service = services.get(started.getComponent().getClassName());
			if (service != null) {
				service.onStartCommand(started, 0, 1);
			}
		}
	}

	/** Connects the phone to Wi-Fi, or to the mobile network only. */
	public static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Does what the launcher does on Wi-Fi with the box stand-in on 127.0.0.1: searches, selects the
	 * box and starts the home menu with it as the extra tvConnectSelected.
	 */
	public static ActivityController<HomeMenuActivity> homeMenu() {
		wifi(true);
		hostServices();
		DTOTVConnect box = null;
		for (DTOTVConnect found : LocatorDefault.getInstance().locateTVC()) {
			if ("127.0.0.1".equals(found.address)) {
				box = found;
			}
		}
		if (box == null) {
			throw new AssertionError("the box stand-in on 127.0.0.1 was not found: start stubs/box/start.sh");
		}
		LocatorDefault.getInstance().selectTVC(box.address);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeMenuActivity.class);
		intent.putExtra("tvConnectSelected", box);
		return Robolectric.buildActivity(HomeMenuActivity.class, intent).setup();
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			deliverServiceStarts();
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
