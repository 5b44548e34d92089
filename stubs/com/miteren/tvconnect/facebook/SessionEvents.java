// Stand-in for the Facebook sign-in events: the listeners told when a sign-in ends.
package com.miteren.tvconnect.facebook;

import java.util.ArrayList;
import java.util.List;

public class SessionEvents {

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	static synchronized void onLoginSuccess() {
		for (AuthListener l : new ArrayList<AuthListener>(authListeners))
			l.onAuthSucceed();
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}
}
