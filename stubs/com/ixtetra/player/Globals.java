// Stand-in for the native video player's settings: the file to play and the name used for the
// wake lock. There are no native libraries to load.
package com.ixtetra.player;

public class Globals {

	public static String ApplicationName = "VideoPlayer";

	public static String fileName = null;

	public static void setFileName(String name) {
		fileName = name;
	}

	public static void LoadNativeLibraries() {
	}
}
