/*
 * Plays a live channel by having the box's timeshift stream copied into a local file and opening
 * the video player once enough of that file has arrived. onCreate reads the intent extras and,
 * only when the static toStart flag was set, either switches channel through CambiaCanaleTask or
 * calls startPlay directly. startPlay runs playerStarter on a new worker thread, which refreshes
 * channel data and then polls the live file until it reaches the required size. The static run
 * flag and playerLoop are shared by every instance and control that loop; fermaTutto and
 * onBackPressed stop it and delete the live file.
 */
package com.miteren.multiscreen.phone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ixtetra.player.VideoPlayer;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.TVConnectDefault;

import org.apache.commons.io.FileUtils;

import streamjcifs.smb.SmbFile;

/**
 * controller della riproduzione in timeshift da un qualsiavoglia canale. la prima parte
 * del flusso timeshift &egrave; fatta ottenere alla classe di controllo.
 * 
 */
public class LiveActivity extends AbstractActivity {

	// stati di esecuzione. Setare TRUE prima di startare un activity
	public static boolean toStart = false;
	/**
	 * Key of the extra that onCreate reads into src, which startPlay only logs.
	 */
	public static final String KEY_IP = "KEY_IP";

	/**
	 * Counted down once per polling pass while no player intent is held, and the check comes
	 * before the decrement: from 70, the 71st pass leaves it at -1 and the 72nd pass stops with
	 * the livetv_notwork message.
	 */
	protected static final int MAX_GIRI_A_VUOTO = 70;

	// stati di esecuzione che controllano il loop player
	public static volatile boolean run = false;

	/**
	 * Read from the extras: when true, onCreate switches to canaleToGo before playing.
	 */
	boolean changeChannel;

	static final String TAG = "LIVE";

	protected Intent videoPLayerIntent;

	Runnable startDelayed = new Runnable() {
		@Override
		public void run() {
			startPlay();
		}
	};

	String src = null;

	@Override
	protected void onStop() {
		Log.d(TAG, "onstop");
		Thread.yield();
		super.onStop();
	}

	/**
	 * Sets the channel by id off the UI thread, then acts on the status tag found in the reply.
	 */
	public class CambiaCanaleTask extends AsyncTask<Long, Void, String> {
		long dest;

		@Override
		protected String doInBackground(Long... canale) {
			String res = null;
			try {
				Log.d(TAG, "Cambio canale..." + canale[0]);
				dest = canale[0];
				// Any exception is logged and yields null, which onPostExecute treats as channel
				// unavailable.
				res = LocatorDefault.getInstance().getTvConnect().setChannelById(dest);
				Log.d(TAG, "done cambio canale" + res);

			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				// Only a status tag found after the first character counts; codes other than 0, 5
				// and 3 leave the screen as it is.
				if (result != null) {
					Log.d(TAG, result);
					if (result.indexOf("<status code=\"0\"") > 0) {
						startPlay();
					} else if (result.indexOf("<status code=\"5\"") > 0) {
						Toast.makeText(LiveActivity.this, "Una registrazione è in corso", Toast.LENGTH_LONG).show();
						onBackPressed();
					} else if (result.indexOf("<status code=\"3\"") > 0) {
						Toast.makeText(LiveActivity.this, "Canale non disponibile", Toast.LENGTH_LONG).show();
						onBackPressed();
					}
				} else {
					Toast.makeText(LiveActivity.this, "Canale non disponibile", Toast.LENGTH_LONG).show();
					onBackPressed();
				}
			} catch (Throwable exe) {
				Log.d(TAG, "", exe);
			}
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Stops the SMB copy and waits 450 ms before clearing the flag and deleting the live file.
		if (VideoPlayer.isToDelete())
			try {
				SmbFile.stop = true;
				Thread.sleep(450);
				VideoPlayer.setToDelete(false);
				// delete del playerfile
				FileUtils.deleteQuietly(LocatorDefault.getInstance().getTvConnect().getLiveFile());
			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}

		// finish only schedules the close, so the checks below still run.
		if (!ToolsUtilities.isWIFI(this))
			finish();
		// Returns early because the code below uses the connection without further null checks.
		if (LocatorDefault.getInstance().getTvConnect() == null) {
			finish();
			super.onResume();
			return;
		}
		if (LocatorDefault.getInstance().getTvConnect().getLiveFile() != null)
			try {
				Thread.yield();

				Thread.yield();
			} catch (Throwable eee) {

			}

		Thread.yield();

		// A pending close request stops the copy, the loop and the live session, and is reset so
		// it is handled only once.
		if (ToolsUtilities.isCloseRequested()) {
			SmbFile.stop = true;
			run = false;
			LocatorDefault.getInstance().getTvConnect().stopLive();
			ToolsUtilities.resetCloseRequest();
			try {
				FileUtils.deleteQuietly(LocatorDefault.getInstance().getTvConnect().getLiveFile());
			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}
			finish();

		}
		// With the intent cleared, a loop still running opens the player again as soon as the live
		// file is full enough.
		videoPLayerIntent = null;
		if (videoPLayerIntent == null) {
			try {
				LocatorDefault.getInstance().getTvConnect().asyncRefreshCurrentChannel();
			} catch (Throwable tt) {

			}

		}

		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// Paired with stopKeepTimeshift in fermaTutto and onDestroy.
		if (LocatorDefault.getInstance().getTvConnect() != null)
			LocatorDefault.getInstance().getTvConnect().startKeepTimeShift();

		setContentView(R.layout.live_player);
		Thread.yield();

		super.onCreate(savedInstanceState);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.live_player);
		Thread.yield();

		// A close request left pending is cleared and the screen closes.
		if (ToolsUtilities.isCloseRequested()) {
			run = false;

			ToolsUtilities.resetCloseRequest();
			finish();
		}

		// No loop may run until startPlay sets run again.
		run = false;

		// Stays 0 when there are no extras.
		long canaleToGo = 0;
		Bundle extras = this.getIntent().getExtras();
		this.src = null;
		if (extras == null) {
			Log.d(TAG, "NO EXTRAS");
		} else {
			changeChannel = extras.getBoolean("changeChannel");
			canaleToGo = extras.getLong("canaleToGo");
			this.src = extras.getString(KEY_IP);

		}

		// The flag is cleared at once, so a later onCreate starts nothing unless a caller sets it
		// again.
		if (LiveActivity.toStart) {
			LiveActivity.toStart = false;
			if (this.changeChannel) {
				new CambiaCanaleTask().execute(canaleToGo);
			} else
				startPlay();
		}
		videoPLayerIntent = null;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Log.d(TAG, "onActivityResult " + data);
			// A null data or extras throws here, and the catch only logs it.
			Log.d(TAG, "CHIUDERE " + data.getExtras().getBoolean("CHIUDERE"));

		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Takes a View, as a layout click handler does, and restarts playback.
	 */
	public void loadStationList(View v) {
		startPlay();
	}

	public static boolean isRun() {
		return run;
	}

	public static void setRun(boolean run) {
		Log.d(TAG, "set run=" + run);
		LiveActivity.run = run;
	}

	long buffSize = 70464303;

	/** The thread of the latest startPlay, on any live screen: the only player loop that goes on. */
	static volatile Thread playerLoop;

	private void startPlay() {
		try {
			Log.d(TAG, "start play " + this.src);
			// run is cleared and set again before the worker thread starts, so the new loop sees
			// run true; a loop started before ends, as it is no longer playerLoop.
			run = false;
			Thread.yield();
			run = true;

			// playerLoop is assigned before start, so the new thread's first check finds itself
			// there.
			Thread loop = new Thread(playerStarter);
			loop.setPriority(Thread.MIN_PRIORITY);
			loop.setDaemon(true);
			playerLoop = loop;
			loop.start();

		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/** fa partire il video */
	Runnable playerStarter = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "Start copy...");
			// Starts copying the stream into the live file; the pause after it gives the copy time
			// to begin.
			LocatorDefault.getInstance().getTvConnect().startLiveCopy();
			Log.d(TAG, "...done");
			try {
				Thread.sleep(1000);
			} catch (Throwable e) {

			}
			int giriAvuoto = MAX_GIRI_A_VUOTO;
			// At -1 no length is below it, so the first pass skips the sleep and reads
			// requiredBuffer.
			long buffersize = -1;
			if (LocatorDefault.getInstance().getTvConnect() != null) {
				// Refreshes channel, EPG, recording and saved state; a failure is logged and
				// polling still begins.
				try {
					Log.d(TAG, "refreshCurrentChannelNOFrills...");
					LocatorDefault.getInstance().getTvConnect().refreshCurrentChannelNOFrills();
					Log.d(TAG, "...refreshCurrentChannelNOFrills");
					Log.d(TAG, "updateEPGForLive...");
					LocatorDefault.getInstance().getTvConnect().updateEPGForLive(5000);
					Log.d(TAG, "...updateEPGForLive");
					Log.d(TAG, "refreshCurrentRecording...");
					LocatorDefault.getInstance().getTvConnect().refreshCurrentRecording();
					Log.d(TAG, "...refreshCurrentRecording");
					Log.d(TAG, "saving...");
					LocatorDefault.getInstance().getTvConnect().freeze();
					Log.d(TAG, "..done saving");

				} catch (Throwable ire) {
					Log.e(TAG, "", ire);
				}
			}
			// fermaTutto clears run before it posts its work to the UI thread, so the loop ends
			// after the pass that called it.
			while (run && playerLoop == Thread.currentThread()) {
				try {
					// Each failed check calls fermaTutto, which clears run, so the loop ends at
					// the next test.
					if (!ToolsUtilities.isWIFI(LiveActivity.this)) {
						fermaTutto(LiveActivity.this.getString(R.string.err_no_connect));
					}
					if (LocatorDefault.getInstance().getTvConnect() == null) {
						fermaTutto(LiveActivity.this.getString(R.string.err_no_connect));
					}
					// controllo storage
					if (!LocatorDefault.getInstance().getTvConnect().checkLive()) {
						fermaTutto(LiveActivity.this.getString(R.string.err_no_storage));
					}
					if (giriAvuoto < 0) {
						fermaTutto(LiveActivity.this.getString(R.string.livetv_notwork));
					}

					// Waits 500 ms between passes while no player is open, 4000 ms once one is.
					if (LocatorDefault.getInstance().getTvConnect().getLiveFile().length() < buffersize) {
						if (videoPLayerIntent == null) {
							Thread.sleep(500);
						} else {
							Thread.sleep(4000);
						}

					}

					// run may have been cleared, or a newer loop started, during the sleep.
					if (run && playerLoop == Thread.currentThread()) {

						// se il player è partito allora significa che è andato
						// avanti
						if (videoPLayerIntent != null) {
							// azzera contatore giri a vuotò
							giriAvuoto = MAX_GIRI_A_VUOTO;

						} else {
							// Example: with requiredBuffer 2,000,000 and a file of 1,500,000
							// bytes, nothing starts and the counter drops; once the file reaches
							// 2,000,000 the player opens and the counter resets on later passes.
							giriAvuoto--;
							if (LocatorDefault.getInstance().getTvConnect().getLiveFile() != null && LocatorDefault.getInstance().getTvConnect().getLiveFile().exists()) {

								buffersize = LocatorDefault.getInstance().getTvConnect().requiredBuffer();

								Log.d(TAG, "buffersize " + buffersize);

								Log.d(TAG, "FileSize " + LocatorDefault.getInstance().getTvConnect().getLiveFile().length() + "/" + buffersize);
								long dim = LocatorDefault.getInstance().getTvConnect().getLiveFile().length();

								long userMaxBuff = buffersize / 2;

								if (LocatorDefault.getInstance().getTvConnect().getLiveFile().length() >= buffersize) {
									Log.d(TAG, "starting : videoPLayerIntent " + videoPLayerIntent);
									if (videoPLayerIntent == null) {
										videoPLayerIntent = startPlayer();
									}
								}
							}
						}
					}
				} catch (Throwable e) {
					Log.e(TAG, "", e);
				}
			}

		}
	};

	/**
	 * go back
	 */
	@Override
	public void onBackPressed() {
		// Halts the SMB copy and asks for a tune before the 450 ms wait; the stop flag is cleared
		// again afterwards so later copies can run.
		SmbFile.stop = true;
		TVConnectDefault.tuneRequest();
		try {
			Thread.sleep(450);
		} catch (Throwable e) {

		}

		// Passing null shows no message.
		fermaTutto(null);

		resetActivities();
		SmbFile.stop = false;
		super.onBackPressed();
	}

	/**
	 * ferma la riproduzione e chiude l'activity, mostrando l'eventuale errore
	 */
	private void fermaTutto(final String err) {
		// Cleared on the calling thread, so the worker loop ends without waiting for the UI work.
		run = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (LocatorDefault.getInstance().getTvConnect() != null)
					LocatorDefault.getInstance().getTvConnect().stopKeepTimeshift();
				try {

					// A message is shown only when err holds more than blanks.
					if (err != null && err.trim().length() > 0) {
						Toast.makeText(getApplicationContext(), err, 2).show();
					}

					run = false;
					VideoPlayer.chiuditi();

					// delete del playerfile
					try {
						FileUtils.deleteQuietly(LocatorDefault.getInstance().getTvConnect().getLiveFile());
					} catch (Throwable t) {
						Log.e(TAG, "", t);
					}
					resetActivities();

					finish();

				} catch (Throwable tr) {

					Log.e(TAG, "", tr);
				}
			}
		});
	}

	/**
	 * Returns null without launching when a player intent is already held, run is false or there
	 * is no live file; otherwise opens VideoPlayer in live mode with the file path and box
	 * address, and the caller keeps the intent so no second player opens.
	 */
	private Intent startPlayer() throws InterruptedException {
		Intent nIntent = null;
		if (videoPLayerIntent != null)
			return nIntent;
		else if (!run)
			return nIntent;
		else if (LocatorDefault.getInstance().getTvConnect().getLiveFile() == null)
			return nIntent;
		else {
			Log.d(TAG, "START PLAYER " + LocatorDefault.getInstance().getTvConnect().getLiveFile().length());
			nIntent = new Intent(this, VideoPlayer.class);
			nIntent.putExtra("videofilename", LocatorDefault.getInstance().getTvConnect().getLiveFile().getAbsolutePath());
			nIntent.putExtra("KEY_MODE", "VALUE_MODE_LIVE");
			nIntent.putExtra("KEY_TVC_IP", LocatorDefault.getInstance().getTvConnect().getAddress());
			startActivity(nIntent);
			Thread.sleep(100);
			Thread.yield();
			Log.d(TAG, "PLAYER STARTED " + LocatorDefault.getInstance().getTvConnect().getLiveFile().length());
		}
		return nIntent;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");

		super.onDestroy();
		// Ends any polling loop and releases the timeshift kept since onCreate.
		run = false;
		if (LocatorDefault.getInstance().getTvConnect() != null)
			LocatorDefault.getInstance().getTvConnect().stopKeepTimeshift();
	}
}
