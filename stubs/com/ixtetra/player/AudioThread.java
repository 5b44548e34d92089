// Stand-in for the native video player's audio output thread: no sound is played.
package com.ixtetra.player;

public class AudioThread {

	public AudioThread(VideoPlayer player) {
	}
}
