/*
 * Plays a recording by copying it into a cache file and starting VideoPlayer on that file while
 * the copy goes on. onCreate takes the DTORecording from the intent into the static src. startPlay
 * then runs two daemon threads: copiafile fills fileToPlay, either from a local file at a paced
 * rate or from SMB chunks located by LiveExplorer, and playerStarter polls the cache and starts
 * the player. The static volatile run flag, which RecActivity also clears, ends both loops. Seek
 * requests from VideoPlayer are read by the copy loop, which restarts the cache at the matching
 * offset or chunk.
 */
package com.miteren.multiscreen.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixtetra.player.VideoPlayer;
import com.miteren.tvconnect.common.Constants;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.TVConnectDefault;
import com.miteren.tvconnect.utils.LiveExplorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class RecordActivity extends AbstractActivity {

	/**
	 * Extra key under which the Parcelable DTORecording to play is passed.
	 */
	public static final String KEY_RECORD = "KEY_RECORD";
	private static final String TAG = "RecordActivity";
	public static boolean videoplayer = false;
	public static volatile boolean run = true;
	/**
	 * Used as the id of a received recording whose own recordId is null or empty; a null here
	 * becomes "".
	 */
	public static String recordId = "";
	/**
	 * Set only by the first player start, when it is zero or less.
	 */
	public static long startTime = -1;
	public static DTORecording src = null;

	public PipedOutputStream readOut;
	public PipedInputStream writeIn;

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// When VideoPlayer reports its delete status, the static stop flag of streamjcifs SmbFile
		// is raised; errors are only logged.
		if (VideoPlayer.isToDelete()) {
			try {
				streamjcifs.smb.SmbFile.stop = true;
			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}

		}
		if (ToolsUtilities.isCloseRequested()) {
			Log.d(TAG, "closing");
			run = false;
			ToolsUtilities.resetCloseRequest();
			finish();
		}

		TVConnectDefault.resetTuneRequest();
		// Back from the player, the intent is cleared so playerStarter may start it again and the
		// remote copy's wait can end.
		videoPLayerIntent = null;
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.live_player);
		VideoPlayer.deleteStatus();
		listenCall();
		Thread.yield();

		super.onCreate(savedInstanceState);
		if (ToolsUtilities.isCloseRequested()) {
			run = false;
			ToolsUtilities.resetCloseRequest();
			finish();
		}

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Bundle extras = getIntent().getExtras();

		// Cleared first so a recording left in the static field by an earlier instance is never
		// replayed.
		src = null;

		if (extras == null) {
			Log.d(TAG, "NO EXTRAS");
		} else {
			src = extras.getParcelable(KEY_RECORD);
			if (src != null && (src.recordId == null || "".equals(src.recordId))) {
				src.recordId = recordId;
				if (src.recordId == null) {
					src.recordId = "";
				}
			}

		}
		Log.d(TAG, "Oncreate " + src);

		if (src != null) {

			startPlay();

			// The extra is removed after playback starts so the stored intent no longer carries
			// the recording.
			getIntent().removeExtra(KEY_RECORD);

		} else {
			// With nothing to play, the threads are told to stop and the activity closes.
			run = false;
			finish();
		}
	}

	/**
	 * Converte un file in una stringa .<br/> Se la stringa del nome file supera
	 * una certa lunghezza, il nome visualizzato viene parzializzato.
	 * 
	 * @param file
	 *            File il file di cui si vuole ottenere la stringa del path.
	 * @return String la stringa che identifica il nome del file.
	 * @throws IOException
	 */
	public static String formatName(final File file) throws IOException {
		// A null file gives null; otherwise the canonical path is shortened by formatName(String).
		String formatName = null;
		if (file == null) {
			formatName = null;
		} else {
			formatName = formatName(file.getCanonicalPath());
		}

		return formatName;
	}

	/**
	 * Converte un file in una stringa .<br/> Se la stringa del nome file supera
	 * una certa lunghezza, il nome visualizzato viene parzializzato.
	 * 
	 * @param file
	 *            SmbFile il file di cui si vuole ottenere la stringa del path.
	 * @return String la stringa che identifica il nome del file.
	 * @throws IOException
	 */
	public static String formatName(final SmbFile file) throws IOException {
		String formatName = null;
		if (file == null) {
			formatName = null;
		} else {
			formatName = formatName(file.getCanonicalPath());
		}

		return formatName;
	}

	/**
	 * Completa il path del file
	 * 
	 * @param nomeCompleto
	 *            String la stringa del path
	 * @return String il path completo parzializzato
	 */
	private static String formatName(final String nomeCompleto) {
		// Paths of up to 20 characters are returned unchanged. Longer ones keep "..." plus the
		// last segment from the last "/", whatever its length, or else the last 20 characters.
		// Example: "/mnt/sdcard/TVConnect/myrec/a.ts" (32 characters) gives ".../a.ts".
		String risultato = "";
		final int lunghezza = 20;

		if (nomeCompleto.length() <= lunghezza) {
			// nomeCompleto già non supera la lunghezza
			risultato = nomeCompleto;
		} else {
			if (nomeCompleto.contains("/")) {
				risultato = ("..." + nomeCompleto.substring(nomeCompleto.lastIndexOf("/")));
			} else {
				risultato = ("..." + nomeCompleto.substring(nomeCompleto.length() - lunghezza));
			}
		}

		return risultato;

	}

	/**
	 * Prepara la directory dove mettere i files da vedere. La
	 * cancella e la ricrea da zero. Serve per far si che lo scan multimediale
	 * non prenda files spuri
	 * 
	 * @return la directory ricreata
	 * 
	 */

	private File cleanDir() {
		File toPlay = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TVConnect/myrec");

		try {
			// A failure to remove the directory is logged, and mkdirs still runs.
			ToolsUtilities.removeDirectory(toPlay);
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		toPlay.mkdirs();
		return toPlay;
	}

	Thread threadStarter;

	private void startPlay() {

		try {
			Log.d(TAG, "START PLAY " + Thread.currentThread());
			// Set before either thread starts, since both loop only while it is true.
			run = true;

			threadStarter = new Thread(playerStarter);
			threadStarter.setDaemon(true);
			threadStarter.setPriority(Thread.MIN_PRIORITY);
			threadStarter.start();

			Thread th = new Thread(copiafile);
			th.setDaemon(true);
			th.setPriority(Thread.MAX_PRIORITY);
			th.start();

		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
	}

	Intent videoPLayerIntent = null;
	int pronto = 1;

	/**
	 * Fills fileToPlay, the file that playerStarter waits on and the player reads.
	 */
	Runnable copiafile = new Runnable() {

		public void run() {
			FileInputStream in = null;
			OutputStream out = null;
			try {
				cleanDir();

				String tempfilename = UUID.randomUUID() + ".ts";

				// A local recording is copied in blocks of one tenth of its bytes per unit of
				// src.duration. Example: 600,000,000 bytes over a duration of 3000 gives 200,000
				// per unit and 20,000-byte blocks.
				if (src.is_recording_local) {
					fileToPlay = new File(ToolsUtilities.getTemporaryFileName(src));
					fileToPlay.deleteOnExit();

					File fileSource = new File(ToolsUtilities.getLocalFileNameAndCreateStructureRecording(src));
					long totalSize = fileSource.length();
					float bytepersec = (float) fileSource.length() / src.duration;

					int bufs = (int) bytepersec / 10;
					Log.d(TAG, "fileSource.length()=" + fileSource.length());
					Log.d(TAG, "src.duration=" + src.duration);
					Log.d(TAG, "BPS=" + bytepersec);
					in = new FileInputStream(fileSource);
					out = new FileOutputStream(fileToPlay);
					byte[] buf = new byte[bufs];
					long readBytes = 0;
					int len;

					while ((len = in.read(buf)) > 0 && run) {
						// Advances by a whole block even on a short read, so the position is kept
						// in steps of bufs.
						readBytes += bufs;
						long prima = System.currentTimeMillis();
						try {
							out.write(buf, 0, len);

						} catch (Throwable th)

						{
							Log.e(TAG, "", th);
						}

						try {
							out.flush();
						} catch (Throwable th) {
							Log.e(TAG, "", th);
						}
						long dopo = System.currentTimeMillis();
						// Once the cache holds at least Constants.BUFFER_SIZE bytes, each block is
						// spaced to at least 70 ms by spinning. Below that size there is no wait,
						// so the first fill runs at full speed.
						while (dopo - prima < 70 && fileToPlay.length() >= Constants.BUFFER_SIZE) {
							Thread.yield();
							dopo = System.currentTimeMillis();
						}
						// An emptied cache restarts the copy: output is reopened truncated and
						// input reopened from the start. A positive seek fraction skips
						// totalSize*seek bytes (600,000,000 × 0.25 = 150,000,000). Otherwise the
						// copy resumes at 65% of readBytes, for example 650,000 when 1,000,000 had
						// been copied.
						if (fileToPlay.length() == 0) {
							System.gc();
							Log.d(TAG, "fileToPlay.length()==0");
							try {
								out.close();
								in.close();
							} catch (Throwable th) {
								Log.e(TAG, "", th);
							}
							out = new FileOutputStream(fileToPlay);
							in = new FileInputStream(fileSource);

							float seek = com.ixtetra.player.VideoPlayer.seekRequested();
							if (seek > 0) {
								long dest = (long) (totalSize * seek);
								Log.d(TAG, "seek " + dest);
								in.skip(dest);
							} else {
								readBytes = (long) (((int) (readBytes * 0.65f)));
								if (readBytes < 0) {
									readBytes = 0;
								}

								in.skip(readBytes);
							}
						}
						// While pause is requested and the cache is full enough, the copy spins
						// without reading.
						while (TVConnectDefault.isPausePlay() && fileToPlay.length() >= Constants.BUFFER_SIZE) {
							Thread.yield();
						}

					}
					// Returning here skips the finish() below, so the end of a local copy leaves
					// the activity open.
					return;

				} else {// FILE REMOTO

					fileToPlay = new File(ToolsUtilities.getTemporaryFileName(src));

					Log.d(TAG, Thread.currentThread() + "Cache su " + fileToPlay);

					SmbFile from = null;

					if (!src.is_recording_local) {
						FileUtils.deleteQuietly(fileToPlay);
						// For a remote recording the old cache is deleted, and -1 asks
						// LiveExplorer for the first chunk.
						from = LiveExplorer.findNextFile(src, -1);

					}
					// If a player is already open, the copy waits in 2-second steps until onResume
					// clears the intent or run drops.
					while (videoPLayerIntent != null && run) {
						try {
							Thread.sleep(2000);
						} catch (Throwable th) {
						}
					}

					File tempfile = null;

					if (LocatorDefault.getInstance().getTvConnect() != null) {
						LocatorDefault.getInstance().getTvConnect().stopSMBActivity();
					}

					boolean primo = true;
					// The estimated total size turns a seek fraction into a byte position, for
					// example 0.5 × 2,000,000,000 = 1,000,000,000.
					long totalSize = LiveExplorer.estimateSize(src);
					while (from != null && run) {

						Log.d(TAG, Thread.currentThread() + " found chunk " + from);
						// The first chunk is copied with false as the second argument. Later
						// chunks pass true after making sure the file exists.
						if (primo) {

							tempfile = fileToPlay;
							Log.d(TAG, Thread.currentThread() + "Copio su" + tempfile + "...");

							streamjcifs.smb.SmbFile cp = new streamjcifs.smb.SmbFile(from.getCanonicalPath());
							cp.connect();
							cp.copyToFile(tempfile, false, false);
							Log.d(TAG, Thread.currentThread() + "...done");
							primo = false;
							if (!run) {
								continue;
							}
						} else {

							Log.d(TAG, Thread.currentThread() + "Copio su" + tempfile + "...");

							streamjcifs.smb.SmbFile cp = new streamjcifs.smb.SmbFile(from.getCanonicalPath());
							cp.connect();
							if (!tempfile.exists() || tempfile.length() == 0) {
								tempfile.createNewFile();
							}
							cp.copyToFile(tempfile, true, false);

							Log.d(TAG, Thread.currentThread() + "...done");

						}
						if (!run) {
							continue;
						}

						Thread.yield();

						if (!tempfile.exists() || tempfile.length() == 0) {
							tempfile.createNewFile();
						}

						// frazione della durata totale
						float seek = com.ixtetra.player.VideoPlayer.seekRequested();
						Log.d(TAG, "seek:" + seek);
						// On a seek the cache is deleted and the chunk holding the target byte is
						// looked up; the seek and tune requests are then cleared so they act only
						// once. Otherwise the next chunk is the one after this chunk's
						// last-modified time. The loop ends when none is found or run drops.
						if (seek > 0) {
							FileUtils.deleteQuietly(tempfile);
							System.gc();

							long dest = (long) (totalSize * seek);
							from = LiveExplorer.findChunkPos(src, dest, false);
							VideoPlayer.resetSeek();
							TVConnectDefault.resetTuneRequest();
						} else {
							Log.d(TAG, "oldFrom:" + from);
							from = LiveExplorer.findNextFile(src, from.getLastModified());

							Log.d(TAG, "newFrom:" + from);
						}

					}
					Log.d(TAG, run ? "FINITO" : "INTERROTTO");

				}

				// Reached only by the remote branch, whether it finished or was interrupted.
				finish();

			} catch (Throwable th) {
				Log.e(TAG, "", th);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}

		}

	};
	/**
	 * Shared by both threads; it stays null until copiafile names the cache, and startPlayer and
	 * playerStarter do nothing while it is null.
	 */
	File fileToPlay = null;

	Runnable playerStarter = new Runnable() {

		public void run() {
			// Counts the passes of one wait for a player; below zero the recording is reported
			// corrupted. Each player started begins the next wait afresh.
			int giriaAvuoto = 6;
			while (run) {
				try {

					// The counter decreases only while no player is running. A failed startPlayer
					// does not reset it, so later passes show the message.
					if (videoPLayerIntent == null && giriaAvuoto-- < 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(RecordActivity.this, R.string.msg_record_corrupted, Toast.LENGTH_LONG).show();
							}
						});
					}
					// Polls every 3 s and starts the player once the cache passes 10066329 bytes, or
					// after six passes without a player.
					Thread.sleep(3000);
					// Checked again after the sleep, because onDestroy or onResume may have
					// cleared run meanwhile.
					if (run) {
						if (videoPLayerIntent == null && fileToPlay != null)

						{
							Log.d(TAG, "Buffer " + fileToPlay.length());
							// The player is started only after the copy has created the cache
							// file.
							if (fileToPlay.exists()) {
								if (fileToPlay.length() <= Constants.BUFFER_SIZE && giriaAvuoto > 0) {
									Log.d(TAG, "file size :" + fileToPlay.length());
								} else if (startPlayer() != null) {
									giriaAvuoto = 6;
								}
							}
						}
					}
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}
			}

		}

	};

	/**
	 * Returns null without acting when a player intent already exists, run is false or there is no
	 * cache file. Otherwise it starts VideoPlayer on the cache with the mode, duration and, if
	 * connected, the TV address. The kept intent blocks a second start until onResume clears it.
	 */
	private Intent startPlayer() throws InterruptedException {
		if (videoPLayerIntent != null) {
			return null;
		}
		if (!run) {
			return null;

		}
		if (fileToPlay == null) {
			return null;
		}

		Log.d(TAG, "START PLAYER " + fileToPlay.length());

		videoPLayerIntent = new Intent(RecordActivity.this, VideoPlayer.class);

		videoPLayerIntent.putExtra("videofilename", fileToPlay.getAbsolutePath());

		if (src.is_recording_local) {
			videoPLayerIntent.putExtra("KEY_MODE", "VALUE_MODE_REC_FROM_LOCAL");
		} else {
			videoPLayerIntent.putExtra("KEY_MODE", "VALUE_MODE_REC");

		}
		int lenght = 0;
		if (src == null) {
			lenght = 0;
		} else {
			lenght = src.duration;
		}

		Log.d(TAG, "Duration " + lenght);
		videoPLayerIntent.putExtra("KEY_DURATION", lenght);
		if (LocatorDefault.getInstance().getTvConnect() != null) {
			videoPLayerIntent.putExtra("KEY_TVC_IP", LocatorDefault.getInstance().getTvConnect().getAddress());
		}
		
		System.gc();
		Thread.yield();
		Thread.sleep(100);
		Thread.yield();
		TVConnectDefault.resetTuneRequest();
		startActivity(videoPLayerIntent);
		
		Thread.yield();

		Log.d(TAG, "PLAYER STARTED " + fileToPlay.length());

		if (startTime <= 0) {
			startTime = System.currentTimeMillis();
		}

		return videoPLayerIntent;

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Ends the copy and player loops, which would otherwise keep running after the activity is
		// gone.
		run = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause");

	}

	@Override
	public void onBackPressed() {

		// Without Wi‑Fi, a locator or a TV connection the activity is finished directly; otherwise
		// the default back handling applies.
		if (!ToolsUtilities.isWIFI(this)) {
			finish();
		} else if (LocatorDefault.getInstance() == null) {
			finish();
		} else if (LocatorDefault.getInstance().getTvConnect() == null) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

}
