// Stand-in for the native MPEG-TS video player: nothing is decoded or drawn. It keeps the state
// VideoPlayer's calls set (play/pause, position, aspect ratio, size) and reads the duration of
// Globals.fileName from the stream's PCR clock.
package com.ixtetra.player;

import java.io.RandomAccessFile;

import android.util.Log;

public class DemoRenderer {

	private static final String TAG = "DemoRenderer";

	/** Step of forward and rewind, in seconds. */
	private static final int PASSO = 10;

	private boolean playing = true;
	private boolean chiuso = false;
	private long position = 0;
	private long duration = -1;
	private int aspectRatio = 0;
	private int width, height;
	private int pcrPid = -1;

	public DemoRenderer(VideoPlayer player) {
	}

	public void nativePlayerPlay() {
		if (!chiuso) playing = true;
		Log.d(TAG, "play");
	}

	public void nativePlayerPause() {
		playing = false;
		Log.d(TAG, "pause");
	}

	/** percent is a position from 0 to 100 of the whole stream. */
	public void nativePlayerSeek(int percent) {
		position = nativePlayerTotalDuration() * Math.max(0, Math.min(100, percent)) / 100;
		Log.d(TAG, "seek " + percent + "% = " + position + " s");
	}

	public void nativePlayerForward() {
		position = Math.min(nativePlayerTotalDuration(), position + PASSO);
		Log.d(TAG, "forward " + position + " s");
	}

	public void nativePlayerRewind() {
		position = Math.max(0, position - PASSO);
		Log.d(TAG, "rewind " + position + " s");
	}

	public void nativePlayerSetAspectRatio(int ratio) {
		aspectRatio = ratio;
		Log.d(TAG, "aspect ratio " + aspectRatio);
	}

	public void nativeResize(int w, int h) {
		width = w;
		height = h;
		Log.d(TAG, "size " + width + "x" + height);
	}

	/** Stops playback for good; VideoPlayer finishes itself afterwards. */
	public void exitApp() {
		playing = false;
		chiuso = true;
		Log.d(TAG, "exit at " + position + " s");
	}

	/**
	 * Seconds between the first PCR in the first MB of the file and the last PCR in its last MB;
	 * 0 when the file cannot be read or holds no PCR.
	 */
	public long nativePlayerTotalDuration() {
		if (duration >= 0) return duration;
		duration = 0;
		try {
			RandomAccessFile f = new RandomAccessFile(Globals.fileName, "r");
			try {
				long len = f.length();
				long primo = pcr(f, 0, Math.min(len, 1 << 20), false);
				long ultimo = pcr(f, Math.max(0, len - (1 << 20)), len, true);
				if (primo >= 0 && ultimo >= 0) duration = ((ultimo - primo + (1L << 33)) % (1L << 33)) / 90000;
			} finally {
				f.close();
			}
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		return duration;
	}

	/**
	 * First (or last) 33-bit PCR base, in 90 kHz ticks, of the 188-byte packets in [da, a), on the
	 * PID that carried the first PCR found.
	 */
	private long pcr(RandomAccessFile f, long da, long a, boolean ultimo) throws java.io.IOException {
		byte[] b = new byte[(int) (a - da)];
		f.seek(da);
		f.readFully(b);
		int s = 0;
		while (s + 188 < b.length && !(b[s] == 0x47 && b[s + 188] == 0x47)) s++;
		long res = -1;
		for (int p = s; p + 188 <= b.length; p += 188) {
			int pid = ((b[p + 1] & 0x1f) << 8) | (b[p + 2] & 0xff);
			if (b[p] != 0x47 || (b[p + 3] & 0x20) == 0 || (b[p + 4] & 0xff) < 7 || (b[p + 5] & 0x10) == 0
					|| (pcrPid >= 0 && pid != pcrPid))
				continue;
			pcrPid = pid;
			res = ((b[p + 6] & 0xffL) << 25) | ((b[p + 7] & 0xffL) << 17) | ((b[p + 8] & 0xffL) << 9)
					| ((b[p + 9] & 0xffL) << 1) | ((b[p + 10] & 0xffL) >> 7);
			if (!ultimo) break;
		}
		return res;
	}
}
