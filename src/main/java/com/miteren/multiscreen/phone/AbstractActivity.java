/*
 * Loads the favourite events stored for the selected TV connect into an in-memory table and keeps
 * a companion service bound, so the service can ask this screen to show a reminder dialog; it also
 * provides the navigation helpers shared by the phone screens. On each start, initialize resolves
 * tvcName from HomeMenuActivity.tvConnectSelected, runs PreferitiAsyncTask, and starts and binds
 * ServicePreferiti; when the binding connects, the activity registers its reply messenger with the
 * service. After a successful load the task registers a content observer whose notifications rerun
 * the task, and each successful load while bound sends a force-check message. onStop unbinds,
 * stops the service and unregisters the observer, so the next start repeats the whole sequence.
 */
package com.miteren.multiscreen.phone;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtetra.player.VideoPlayer;
import com.miteren.multiscreen.components.PreferitiReminderDialog;
import com.miteren.tvconnect.common.PreferitiProvider;
import com.miteren.tvconnect.common.ServicePreferiti;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.ng.AbstractTVConnectActivity;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.ShareDialog;
import com.miteren.tvconnect.ng.TVConnectDefault;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;

import streamjcifs.smb.SmbFile;

public class AbstractActivity extends AbstractTVConnectActivity {
	public static final String TAG = "AbstractActivity";
	AlertDialog dialog = null;

	// variable used for dialog identification
	static final int WAIT_DIALOG_ID = 0;
	static final int PROGRAM_DETAIL_DIALOG_ID = 1;
	static final int INFO_DIALOG_ID = 2;

	/**
	 * Set true as soon as bindService is called, before the connection arrives, and false in
	 * onStop; the load task reads it on the UI thread to decide whether to register the observer
	 * and send a force check.
	 */
	private volatile boolean mIsBound;
	/**
	 * Stays null until onServiceConnected runs with a non-null tvcName, and is not cleared on
	 * disconnect; forceCheckService ignores the exception that a send through a null or dead
	 * messenger raises.
	 */
	private Messenger mService;
	/**
	 * Passed as replyTo when registering with the service, so replies reach IncomingHandler; its
	 * Handler takes the looper of the thread constructing the activity and runs handleMessage
	 * there.
	 */
	private Messenger incomingMessenger = new Messenger(new IncomingHandler());

	/**
	 * Non-null only while registered; onPostExecute and onStop test it, so the observer is
	 * registered at most once and is unregistered only if it was registered.
	 */
	protected PreferitiContentObserver pco = null;
	private PreferitiAsyncTask preferitiAT;

	/**
	 * Maps eventid to that event's columns for tvcName. The load task replaces the reference with
	 * a newly built table, or clears the current one when no row matches; volatile makes the new
	 * reference visible to other threads.
	 */
	public volatile Hashtable<String, ContentValues> preferitiTable = null;
	
	private Intent preferitiServiceIntent;
	protected PreferitiReminderDialog reminderDialog;
	/**
	 * Resolved once per activity instance in initialize; it is the stb value used to filter loads
	 * and deletes, and it is sent to the service on connection.
	 */
	protected String tvcName;

	
	/**
	 * Handler of incoming messages from the service.
	 */
	private class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// Only the show-update-dialog message is acted on; any other code goes to the default
			// Handler handling.
			switch (msg.what) {

			case ServicePreferiti.PREFERITI_SERVICE_SHOW_UPDATE_DIALOG:
				showOrUpdateReminderDialog();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Carica in background la tabella dei preferiti del TVConnect corrente.
	 * 
	 */
	protected class PreferitiAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			Thread.currentThread().setName("PreferitiTask");
			boolean b = false;
			// Returning false makes onPostExecute skip both the observer registration and the
			// force check.
			if (tvcName == null) {
				Log.d("devtrace", "tvcName null su preferitiAT");
				return b;
			}
			// The existing table is kept during the query, so readers see it until the new table
			// is assigned.
			if (preferitiTable == null) {
				preferitiTable = new Hashtable<String, ContentValues>();
			}
			// Selects every column of the rows whose stb equals tvcName.
			Cursor c = getContentResolver().query(PreferitiProvider.CONTENT_URI,
					null, "stb==?", new String[] { tvcName }, null);
			if (c.moveToFirst()) {
				// Rows go into a new table, so other threads keep seeing the complete old table
				// until the assignment below.
				Hashtable<String, ContentValues> preferitiTableTemp = new Hashtable<String, ContentValues>();

				while (!c.isAfterLast()) {
					// Carica i preferiti
					String eventId = c.getString(c
							.getColumnIndex("eventid"));
					String immagine = c.getString(c
							.getColumnIndex("immagine"));
					String nome = c.getString(c
							.getColumnIndex("nome"));
					String descrizione = c.getString(c
							.getColumnIndex("description"));
					String attori = c.getString(c
							.getColumnIndex("attori"));
					String start = c.getString(c
							.getColumnIndex("starttime"));
					String end = c.getString(c
							.getColumnIndex("endtime"));
					String cId = c.getString(c
							.getColumnIndex("channelid"));
					String idToChannel = c.getString(c
							.getColumnIndex("idtochannel"));
					String stb = c.getString(c
							.getColumnIndex("stb"));

					ContentValues preferito = new ContentValues();
					preferito.put("eventid", eventId);
					preferito.put("immagine",
							immagine);
					preferito.put("nome", nome);
					preferito.put("description",
							descrizione);
					preferito.put("attori", attori);
					preferito.put("starttime", start);
					preferito.put("endtime", end);
					preferito.put("channelid", cId);
					preferito.put("idtochannel",
							idToChannel);
					preferito.put("stb", stb);

					// Keyed by eventId, so if two rows for this stb share an event id, only the
					// one read last is kept.
					preferitiTableTemp.put(eventId, preferito);
					c.moveToNext();
				}
				preferitiTable = preferitiTableTemp;
			} else {

				// With no matching rows the current table is emptied in place; for example, once
				// the last favourite for this stb is deleted, the next load finds no row and
				// readers see an empty table.
				preferitiTable.clear();

			}
			c.close();
			b = true;
			return b;
		}

		/**
		 * Runs on the UI thread. The observer is registered only once, and only while the activity
		 * is started (onStop unbinds and unregisters), and it watches descendant URIs too, so any
		 * change under CONTENT_URI triggers a reload.
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			if (result) {
				if (pco == null && mIsBound) {
					pco = new PreferitiContentObserver(new Handler());
					getContentResolver().registerContentObserver(
							PreferitiProvider.CONTENT_URI, true, pco);
				}
				// A force check is sent after every successful load while bound, including reloads
				// started by the observer.
				if (mIsBound) {
					forceCheckService();
				}
			}
		}
	}

	/**
	 * Classe di servizio di implementazione di una ContentObserver sulla
	 * modifica del database dei preferiti.
	 * 
	 */
	private class PreferitiContentObserver extends ContentObserver {
		public PreferitiContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {

			super.onChange(selfChange);
			// Each change notification starts a new, separate load task, and nothing cancels an
			// earlier one; whichever task assigns preferitiTable last wins.
			getTablePreferitiAndRegisterCO();
		}
	}

	private ServiceConnection conn = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Without a tvcName the activity stays bound but never registers with the service, and
			// mService stays null.
			if (tvcName == null) {
				Log.d("devtrace", "tvcName=null  => not bound to service.");
				return;
			}
			mService = new Messenger(service);

			Message msg = Message.obtain(null, ServicePreferiti.PREFERITI_SERVICE_REGISTER_ACTIVITY);

			// replyTo gives the service a channel back to IncomingHandler; the bundle carries
			// tvcName under the key "tvcName".
			msg.replyTo = incomingMessenger;

			Bundle data = new Bundle();
			data.putString("tvcName", tvcName);
			msg.setData(data);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};


	protected AlertDialog getDialogShowed() {
		return dialog;
	}

	/**
	 * Builds the info dialog in code: a 300 by 200 pixel ScrollView holds a bold header and a body
	 * read line by line from the info_smartphone raw resource and rendered with Html.fromHtml. The
	 * version name is only logged. Html.fromHtml treats the appended newlines as whitespace, so
	 * visible line breaks in the body must come from HTML tags in the resource.
	 */
	public void showInfoDialog(View view) {

		// init the alert dialog variable
		AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);

		// create a new ScrollView to make it scrollable
		ScrollView scroll = new ScrollView(this);
		// set the layout parameters
		scroll.setLayoutParams(new LinearLayout.LayoutParams(300, 200));

		// create a new vertical LinearLayout to group the info text
		LinearLayout infoLayout = new LinearLayout(this);
		// set the orientation
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		// set the layout parameter
		infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// create the text view to make the string heading to show
		TextView txtHeader = new TextView(this);
		txtHeader.setTextSize(15);
		txtHeader.setPadding(5, 5, 5, 5);

		// create the text view to make the string body to show
		TextView txtBody = new TextView(this);
		txtBody.setTextSize(15);
		txtBody.setPadding(5, 5, 5, 5);

		// getting the package info
		try {

			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			// getting the version name
			String version = packageInfo.versionName;

			Log.d(TAG, "Versione: " + version);

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		// declare a new stream input
		InputStream inputStream = getResources().openRawResource(
				R.raw.info_smartphone);
		// take the input stream information
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		// buffer the input stream
		BufferedReader buffreader = new BufferedReader(inputreader);
		// text variable to take all information
		StringBuilder text = new StringBuilder();
		String line;
		try {

			// loop to read all information in the text string

		    while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			buffreader.close();

		} catch (IOException e) {
			Log.e(TAG, e + "");
		}

		// set the title bold
		txtHeader.setText("Telco Example TvConnect Info - Benvenuti\n");
		// These sizes replace the 15 set when the views were created; the padding of 5 on each
		// side stays.
		txtHeader.setTextSize(13);

		txtHeader.setTypeface(getFont("fonts/HelveticaNeue.ttf",
				getApplicationContext()), Typeface.BOLD);

		// insert the info text
		txtBody.setText(Html.fromHtml(text.toString()));
		txtBody.setTextSize(13);
		txtBody.setTypeface(getFont("fonts/HelveticaNeueLight.ttf",
				getApplicationContext()));

		// add the two text views in the information view
		infoLayout.addView(txtHeader);
		infoLayout.addView(txtBody);

		// set the info layout in the scrollview
		scroll.addView(infoLayout);
		// set the scrollview in the dialog
		infoDialog.setView(scroll);
		// show it
		infoDialog.show();

	}

	/**
	 * Does nothing when already on RecActivity; otherwise resets playback state first, then opens
	 * it.
	 */
	public void goRecActivity(View view) {
		if (this instanceof RecActivity) {
		} else {
			resetActivities();

			Intent intent = new Intent();

			intent.setClass(AbstractActivity.this, RecActivity.class);
			startActivity(intent);

		}

	}

	/**
	 * Needs Wi-Fi and a selected TV connect, otherwise nothing happens. The recordings list
	 * refresh is requested even when already on EPGActivity. The screen opens only if the TV
	 * connect reports an EPG; otherwise a toast asks to enable internet. Any Throwable is printed
	 * and swallowed.
	 */
	public void goEpgActivity(View view) {
		try {

					try {
						if (ToolsUtilities
								.isWIFI(AbstractActivity.this)) {
							if (LocatorDefault.getInstance().getTvConnect() != null) {

								LocatorDefault.getInstance().getTvConnect().asyncRefreshRecordingslist();
								if (!(AbstractActivity.this instanceof EPGActivity)) {
									resetActivities();

									if (LocatorDefault.getInstance().getTvConnect().isEPGAvailable()) {
										Intent intent = new Intent();

										intent.setClass(
												AbstractActivity.this,
												EPGActivity.class);
										
										Log.d(TAG, "Starting with rec "
												+ LocatorDefault.getInstance().getTvConnect().getRecordingsList().size());
										// The size check keeps iterator().next() from throwing
										// NoSuchElementException on an empty list.
										if (LocatorDefault.getInstance().getTvConnect().getRecordingsList().size() > 0) {
											Log.d(TAG, " --> " + LocatorDefault.getInstance().getTvConnect()
													.getRecordingsList().iterator().next());
										}
										startActivity(intent);
									} else {
										Toast.makeText(
												getApplicationContext(),
												"Per vedere la guida TV sul pc occorre "
														+ " attivare la connessione ad internet.",
														Toast.LENGTH_LONG).show();
									}
								}

							}
						}
					} catch (Throwable aTh) {
						aTh.printStackTrace();
					}

		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Runs only with Wi-Fi, a selected TV connect and a different current screen. It clears the
	 * live directory, resets state, stops any live stream and opens LiveActivity with the TV
	 * connect address under KEY_IP. Each cleanup step has its own try, so one failure does not
	 * skip the rest.
	 */
	public void goLiveActivity(View view) {
		try {

					if (ToolsUtilities.isWIFI(AbstractActivity.this)) {
						if (LocatorDefault.getInstance().getTvConnect() != null) {
							if (!(AbstractActivity.this instanceof LiveActivity)) {
								File live = new File(Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/TVConnect/live");
								try {
									FileUtils.deleteDirectory(live);
								} catch (Throwable e1) {
									Log.e(TAG, "", e1);
								}
								try {
									ToolsUtilities.removeDirectory(live);
								} catch (Throwable e1) {
									Log.e(TAG, "", e1);
								}

								resetActivities();
								try {
									LocatorDefault.getInstance().getTvConnect().stopLive();
								} catch (Throwable th) {
									th.printStackTrace();
								}
								Intent intent = new Intent();
								// These flags must be set after resetActivities, which sets
								// LiveActivity.run to false; if they were set earlier they would
								// be overwritten.
								LiveActivity.toStart = true;
								LiveActivity.run = true;
								intent.putExtra("KEY_IP", LocatorDefault.getInstance().getTvConnect().getAddress());
								intent.setClass(AbstractActivity.this, LiveActivity.class);

								startActivity(intent);
							}
						}
					}

		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Falls back to Typeface.DEFAULT when the asset cannot be loaded, so callers never get null.
	 */
	@Override
	public Typeface getLargefont() {
		Typeface tf = null;
		try {
			tf = Typeface.createFromAsset(getAssets(),
					"fonts/HelveticaNeueLight.ttf");
		} catch (Throwable th) {

			tf = null;
		}

		if (tf != null) {
			return tf;
		} else {
			return Typeface.DEFAULT;
		}

	}

	/**
	 * Static so other screens can call it without an instance. It clears playback flags, stops
	 * timeshift and live on the selected TV connect if there is one, resets tune and pause state,
	 * and restarts polling. It then empties the live and myrec directories under external storage
	 * by deleting and recreating them, and deletes the player status. Every step sits in its own
	 * try that logs the Throwable, so a failing step never prevents the ones after it.
	 */
	public static void resetActivities() {
		LiveActivity.run = false;
		RecordActivity.run = false;
		SmbFile.stop = false;
		VideoPlayer.setToDelete(false);
		try {
			if (LocatorDefault.getInstance().getTvConnect() != null) {
				LocatorDefault.getInstance().getTvConnect().stopKeepTimeshift();
			}
		} catch (Throwable th) {

			Log.e(TAG, "", th);
		}
		try {

			if (LocatorDefault.getInstance().getTvConnect() != null) {
				LocatorDefault.getInstance().getTvConnect().stopLive();
			}
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		try {
			TVConnectDefault.resetTuneRequest();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		try {
			TVConnectDefault.resePausePlay();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		try {
			if (LocatorDefault.getInstance().getTvConnect() != null) {
				LocatorDefault.getInstance().getTvConnect().restarttPolling();
			}
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		try {
			if (LocatorDefault.getInstance().getTvConnect() != null) {
				LocatorDefault.getInstance().getTvConnect().restarttPolling();
			}
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		Thread.yield();
		try {

			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/TVConnect/live");
			FileUtils.deleteDirectory(file);
			// mkdirs recreates the directory, so afterwards it exists and is empty.
			file.mkdirs();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/TVConnect/myrec");
			FileUtils.deleteDirectory(file);
			file.mkdirs();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		try {

			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/TVConnect/live");
			FileUtils.deleteDirectory(file);
			file.mkdirs();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/TVConnect/myrec");
			FileUtils.deleteDirectory(file);
			file.mkdirs();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		try {
			VideoPlayer.deleteStatus();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		try {
			TVConnectDefault.resePausePlay();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
	}

	/**
	 * Metodo di wrapper per il salvataggio di un evento nel database dei
	 * preferiti.
	 * 
	 * @param fav
	 *            Array contenente i dati salvati nel database dei preferiti.
	 */
	public void addToFavorites(String[] fav) {

		// fav must hold at least 12 values in this fixed order, from index 0 eventid to index 11
		// stb; a shorter array throws ArrayIndexOutOfBoundsException before anything is inserted.
		// The load task reads back neither abouttostart nor reminderdescarded.
		ContentValues values = new ContentValues();
		values.put("eventid", fav[0]);
		values.put("immagine", fav[1]);
		values.put("nome", fav[2]);
		values.put("description", fav[3]);
		values.put("attori", fav[4]);
		values.put("starttime", fav[5]);
		values.put("endtime", fav[6]);
		values.put("abouttostart", fav[7]);
		values.put("reminderdescarded", fav[8]);
		values.put("channelid", fav[9]);
		values.put("idtochannel", fav[10]);
		values.put("stb", fav[11]);
		this.getContentResolver().insert(PreferitiProvider.CONTENT_URI, values);
	}

	/**
	 * Metodo di wrapper per la rimozione di un evento dai preferiti del
	 * TVConnect corrente.
	 * 
	 * @return Numero di righe eliminate.
	 */
	public int removeFromFavorites(String eventId) {

		// String.valueOf turns a null tvcName or eventId into the text "null", so instead of
		// throwing, the delete then matches only rows holding that text.
		return this.getContentResolver().delete(PreferitiProvider.CONTENT_URI,
				"stb == ? AND eventid == ?",
				new String[] { String.valueOf(tvcName), String.valueOf(eventId) });
	}

	

	/**
	 * Metodo per la visualizzazione del Dialog di promemoria dei preferiti.
	 * 
	 */
	protected void showOrUpdateReminderDialog() {
		try {
			// One dialog instance is created lazily and shown again on each request; any Throwable
			// from show, such as the fragment manager rejecting a show after the state is saved,
			// is only logged.
			if (reminderDialog == null) {
				reminderDialog = new PreferitiReminderDialog();
			}
			reminderDialog.show(getSupportFragmentManager(), null);
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
	}

	/**
	 * The service is started as well as bound, so it keeps running after unbinding until onStop
	 * calls stopService.
	 */
	protected void startAndBindServicePreferiti() {
		preferitiServiceIntent = new Intent(this,
				ServicePreferiti.class);
		startService(preferitiServiceIntent);
		bindService(preferitiServiceIntent, conn, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	private void getTablePreferitiAndRegisterCO() {
		preferitiAT = new PreferitiAsyncTask();
		preferitiAT.execute();
	}

	/**
	 * Any exception, including the NullPointerException when mService is still null, is silently
	 * ignored, so a force check sent before the connection is simply lost.
	 */
	private void forceCheckService() {
		try {
			Message msg = Message.obtain(null, ServicePreferiti.PREFERITI_SERVICE_FORCE_CHECK);
			mService.send(msg);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs initialize on every start; onStop undoes the binding and the observer, so each start
	 * and stop pair sets them up afresh.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		initialize();
	}

	@Override
	protected void onStop() {
		if (mIsBound) {
			unbindService(conn);
			stopService(preferitiServiceIntent);
			mIsBound = false;
		}
		if (pco != null) {
			getContentResolver().unregisterContentObserver(pco);
			pco = null;
		}
		super.onStop();
	}

	/**
	 * Exposes the inherited getShareDialog as a public method.
	 */
	public ShareDialog getShareDialogFromFragment(){
		return this.getShareDialog();
	}

	protected void initialize(){
		// tvcName is set only on the first call. Without a selected TV connect the method returns
		// before loading or binding, so favourites stay unavailable on this screen. A Throwable
		// from starting the load is logged, and binding still proceeds.
		if(tvcName == null){
			if(HomeMenuActivity.tvConnectSelected==null){
				Log.e(TAG,"funzionalità preferiti non disponibili in questa activity.");
				return;
			}
			tvcName = HomeMenuActivity.tvConnectSelected.composeName();
		}
		try{
			getTablePreferitiAndRegisterCO();
		}catch(Throwable th){
			Log.e(TAG, "", th);
		}
		startAndBindServicePreferiti();
	}

	

}
