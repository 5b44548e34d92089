// Stand-in for the twitpic4j upload answer; the app calls it only from code that never runs.
package com.harrison.lee.twitpic4j;

public class TwitPicResponse {

	public String getMediaUrl() {
		return null;
	}

	public void dumpVars() {
	}
}
