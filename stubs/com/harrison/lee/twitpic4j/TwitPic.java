// Stand-in for the twitpic4j picture upload client; the app calls it only from code that never
// runs, so it uploads nothing.
package com.harrison.lee.twitpic4j;

import java.io.File;

public class TwitPic {

	public TwitPic(String user, String password) {
	}

	public TwitPicResponse uploadAndPost(File image, String message) {
		throw new UnsupportedOperationException("no picture upload service");
	}
}
