package com.miteren.tvconnect.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.miteren.tvconnect.dto.DTORecording;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Small helpers shared by the app: files on external storage (image cache, XML dumps,
 * recordings, marker files), network state and time arithmetic.
 */
public class ToolsUtilities {

	static final String TAG = "ToolsUtilities";

	/** data folder of the app on external storage */
	static final String PACKAGE_DIR = "/Android/data/com.miteren.tvconnect.common";

	/** prima serata (prime time) starts at 21:00 */
	static final int ORA_PRIMA_SERATA = 21;

	private static String ext() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	private static File iconsDir() {
		return new File(ext() + PACKAGE_DIR + "/icons");
	}

	private static File xmlDir() {
		return new File(ext() + "/TVConnect/xml");
	}

	private static File closeRequestFile() {
		return new File(ext() + "/TVConnect/closeRequest");
	}

	/**
	 * The folder of one recording downloaded on the phone, named after its id, e.g.
	 * "<ext>/Android/data/com.miteren.tvconnect.common/myrec/News_100_200".
	 */
	private static File recordingDir(DTORecording rec) {
		return new File(ext() + PACKAGE_DIR + "/myrec/" + normalizeFileName(rec.getIdRecording()));
	}

	// ==========================================================================
	// streams and files
	// ==========================================================================

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readInputStream(InputStream in) throws IOException {
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Keeps a copy of an XML reply in the XML folder. Failures are only logged.
	 */
	public static void saveDataInFile(String data, String fileName) {
		try {
			File dir = xmlDir();
			dir.mkdirs();
			FileUtils.writeStringToFile(new File(dir, fileName), data, "UTF-8");
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
	}

	/**
	 * Empties the folder of the XML replies.
	 */
	public static void deleteDirectoryXML() {
		removeDirectory(xmlDir());
	}

	/**
	 * Deletes a file or a folder with all its content. Never throws.
	 */
	public static void removeDirectory(File dir) {
		FileUtils.deleteQuietly(dir);
	}

	/**
	 * Replaces every character that is not a letter, a digit, '.', '-' or '_' with '_', e.g.
	 * "Tg 1: sera" gives "Tg_1__sera".
	 */
	public static String normalizeFileName(String name) {
		if (name == null) return null;
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	// ==========================================================================
	// image cache
	// ==========================================================================

	/**
	 * @return the cached image, or null when it is not in the cache
	 */
	public static Drawable getDrawableFromFile(String fileName) {
		if (fileName == null) return null;
		return Drawable.createFromPath(new File(iconsDir(), fileName).getAbsolutePath());
	}

	/**
	 * @return the cached image, or null when it is not in the cache
	 */
	public static Bitmap getBitmapFromFile(String fileName) {
		if (fileName == null) return null;
		File f = new File(iconsDir(), fileName);
		if (!f.exists()) return null;
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	public static Drawable getDrawableFromFullPath(String path) {
		return Drawable.createFromPath(path);
	}

	/**
	 * Downloads an image into the cache. On failure nothing is left in the cache and the error is
	 * only logged.
	 */
	public static void downloadImageFromUrl(String url, String fileName) {
		File f = new File(iconsDir(), fileName);
		try {
			iconsDir().mkdirs();
			FileUtils.copyURLToFile(new URL(url), f, 10000, 10000);
		} catch (Throwable th) {
			Log.e(TAG, "" + url, th);
			FileUtils.deleteQuietly(f);
		}
	}

	// ==========================================================================
	// network
	// ==========================================================================

	/**
	 * @return true when the active network is a connected Wi-Fi one
	 */
	public static boolean isWIFI(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Throwable th) {
			Log.e(TAG, "", th);
			return false;
		}
	}

	/**
	 * Looks the address up in the ARP table of the kernel, whose lines read
	 * "IP address  HW type  Flags  HW address  Mask  Device".
	 *
	 * @return the MAC address of ip, or null when it is not there
	 */
	public static String getMacFromArpCache(String ip) {
		if (ip == null) return null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length >= 4 && ip.equals(fields[0])) {
					String mac = fields[3];
					if (mac.matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}") && !"00:00:00:00:00:00".equals(mac)) {
						return mac;
					}
				}
			}
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		} finally {
			IOUtils.closeQuietly(br);
		}
		return null;
	}

	// ==========================================================================
	// strings and numbers
	// ==========================================================================

	public static boolean isNullOrVoid(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * @return the number in s, or 0 when s holds none
	 */
	public static long asLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Throwable th) {
			return 0L;
		}
	}

	/**
	 * Seconds as hours, minutes and seconds, e.g. 3725 gives "01:02:05".
	 */
	public static String s2HHMMSS(int seconds) {
		return pad2(seconds / 3600) + ":" + pad2((seconds % 3600) / 60) + ":" + pad2(seconds % 60);
	}

	private static String pad2(int n) {
		return n < 10 ? "0" + n : "" + n;
	}

	// ==========================================================================
	// time
	// ==========================================================================

	/**
	 * @return now plus the given minutes
	 */
	public static Date getDateTimeAvantiDi(int minutes) {
		return new Date(System.currentTimeMillis() + minutes * 60000L);
	}

	/**
	 * @return now minus the given hours; with roundToHour the minutes, seconds and milliseconds
	 *         are dropped, e.g. 2 hours before 14:35 gives 12:00
	 */
	public static Date getXHoursAgo(int hours, boolean roundToHour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, -hours);
		if (roundToHour) {
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		return c.getTime();
	}

	public static long getTimeInSecondsForDate(Date date) {
		return date.getTime() / 1000L;
	}

	/**
	 * @return the minutes from the midnight before date, e.g. 18:30 gives 1110
	 */
	public static int getMinutesFromMidnigthOf(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/**
	 * @return the start of prima serata in minutes from midnight: 21:00 gives 1260
	 */
	public static int getMinutesForPrimaSerata() {
		return ORA_PRIMA_SERATA * 60;
	}

	// ==========================================================================
	// recordings kept on the phone
	// ==========================================================================

	/**
	 * Creates the folder of the recording and returns the path of its video in it, e.g.
	 * ".../myrec/News_100_200/News_100_200.ts". The folder also holds dtoRecording.str.
	 */
	public static String getLocalFileNameAndCreateStructureRecording(DTORecording rec) {
		File dir = recordingDir(rec);
		dir.mkdirs();
		return new File(dir, normalizeFileName(rec.getIdRecording()) + ".ts").getAbsolutePath();
	}

	/**
	 * Serializes the recording to dtoRecording.str in its folder, where the recording list reads
	 * it back. Failures are only logged.
	 */
	public static void storeRecording(DTORecording rec) {
		ObjectOutputStream out = null;
		try {
			File dir = recordingDir(rec);
			dir.mkdirs();
			out = new ObjectOutputStream(new FileOutputStream(new File(dir, "dtoRecording.str")));
			out.writeObject(rec);
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Deletes the folder of the recording: video and dtoRecording.str.
	 */
	public static void deleteLocalRec(DTORecording rec) {
		if (rec == null) return;
		removeDirectory(recordingDir(rec));
	}

	/**
	 * @return the file the player reads a recording from, under TVConnect/myrec
	 */
	public static String getTemporaryFileName(DTORecording rec) {
		return ext() + "/TVConnect/myrec/" + normalizeFileName(rec.getIdRecording()) + ".ts";
	}

	// ==========================================================================
	// "user closed the player" flag; the player runs in its own process, so it is a marker file
	// ==========================================================================

	public static void closeRequest() {
		try {
			File f = closeRequestFile();
			f.getParentFile().mkdirs();
			if (!f.exists()) f.createNewFile();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
	}

	public static boolean isCloseRequested() {
		return closeRequestFile().exists();
	}

	public static void resetCloseRequest() {
		FileUtils.deleteQuietly(closeRequestFile());
	}

}
