// Stand-in for the Facebook sign-in and wall-post service: signing in always succeeds and lasts for
// the app, across connectors, until logout; each wall post is written to the log and kept in the
// list posts, where a run can read it back.
package com.miteren.tvconnect.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class FacebookConnector {

	private static final String TAG = "FacebookConnector";

	/** Posts made, each as { message, imgUrl, title }. */
	public static final List<String[]> posts = Collections.synchronizedList(new ArrayList<String[]>());

	private final String appId;
	private final String[] permissions;
	private final Facebook facebook = new Facebook();

	public FacebookConnector(String appId, Activity parent, Context ctx, String[] permissions) {
		this.appId = appId;
		this.permissions = permissions;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	public void login() {
		Log.d(TAG, "login " + appId + " " + Arrays.toString(permissions));
		facebook.sessionValid = true;
		SessionEvents.onLoginSuccess();
	}

	public void postMessageOnWall(String message, String imgUrl, String title) {
		if (!facebook.isSessionValid()) throw new IllegalStateException("not signed in");
		Log.i(TAG, "wall post: " + title + " | " + message + " | " + imgUrl);
		posts.add(new String[] { message, imgUrl, title });
	}

	/** The sign-in session: one for the app. */
	public static class Facebook {

		private static volatile boolean sessionValid = false;

		public boolean isSessionValid() {
			return sessionValid;
		}

		public void logout(Context context) {
			sessionValid = false;
		}
	}
}
