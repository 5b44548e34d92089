/*
 * Lists recordings in two tabs: completed ones when displayRegistrati is true, scheduled ones when
 * it is false. refresh() loads the selected list from RecordingListManager on a background thread
 * under a wake lock and passes it to displayRecordings on the UI thread, which shows the spinner,
 * the "no recordings" label or the list. Tapping a row stores it in myrecSelected and opens the
 * detail dialog through onCreateDialog and onPrepareDialog. With no TV connection or Wi‑Fi and an
 * empty list, a thread waits up to five seconds on waitOnNoWifi and then closes the activity; a
 * back press wakes it early.
 */
package com.miteren.multiscreen.phone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miteren.manager.RecordingListManager;
import com.miteren.multiscreen.components.ListViewAdapter;
import com.miteren.multiscreen.components.MyRecDetailDialog;
import com.miteren.task.Update4DownloadEnded;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.TVConnectDefault;

import java.util.List;

/**
 * Activity registrazioni
 */

public class RecActivity extends AbstractActivity implements
		Update4DownloadEnded {

	static List<DTORecording> lRecordings = null;

	RecordingListManager rlm = null;
	/**
	 * Selects the tab. refresh() reads it when it starts, and displayRecordings compares it with
	 * the value captured then, so a list loaded for a tab that is no longer selected is not shown.
	 */
	public boolean displayRegistrati = true;
	ListView lView;
	ListViewAdapter lViewAdapter;
	Button registratiBtn, daRegistrareBtn;
	private TextView label_no_rec;
	private LinearLayout rec_menu;
	private LinearLayout progress_bar_rec;

	/**
	 * Set by the row click listener before showDialog, then read by onCreateDialog and
	 * onPrepareDialog to fill the detail dialog.
	 */
	protected DTORecording myrecSelected;
	private boolean noReturn = false;
	// Notificato all'uscita per interrompere l'attesa prima della chiusura senza connessione
	private Object waitOnNoWifi = new Object();

	/**
	 * Handling per differenti dialog
	 */
	static final int MYREC_DETAIL_DIALOG = 0;
	static final String TAG = "RecActivity";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		setContentView(R.layout.rec_menu);

		registratiBtn = (Button) findViewById(R.id.rec_tab_button_registrati);
		daRegistrareBtn = (Button) findViewById(R.id.rec_tab_button_da_registrare);
		registratiBtn.setBackgroundColor(getResources().getColor(
				R.color.recs_tab_btn_color_selected));

		rec_menu = (LinearLayout) findViewById(R.id.rec_menu);

		// Built in code rather than in the layout and appended to rec_menu hidden; it becomes
		// visible only when a loaded list is empty.
		label_no_rec = new TextView(this);
		label_no_rec.setText(R.string.warning_recording_assenti);
		label_no_rec.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		label_no_rec.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		label_no_rec.setVisibility(View.GONE);
		rec_menu.addView(label_no_rec);

		progress_bar_rec = (LinearLayout) rec_menu
				.findViewById(R.id.progress_bar_rec);
		lView = (ListView) findViewById(R.id.recordings_list);

		rlm = RecordingListManager.getInstance(getApplicationContext());

		// The "noreturn" extra makes a back press also set TVConnectPhoneActivity.chiuditi.
		if (getIntent().getBooleanExtra("noreturn", false)) {
			noReturn = true;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

		// Clearing this static flag ends the copy and player loops of any RecordActivity still
		// running.
		RecordActivity.run = false;

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "OnPause ");
		if (myrecDlg != null) {
			myrecDlg.hide();
		}

	}

	@Override
	protected void onResume() {
		RecordActivity.run = false;
		super.onResume();
		// Clears the pending tune and pause requests in TVConnectDefault, so the next playback
		// starts from a clean state.
		TVConnectDefault.resetTuneRequest();
		TVConnectDefault.resePausePlay();
		if (myrecDlg != null) {
			myrecDlg.hide();
		}
		// Each resume reloads whichever tab is selected.
		refresh();

	}

	@Override
	public void onBackPressed() {

		if (noReturn) {
			TVConnectPhoneActivity.chiuditi = true;
		}
		synchronized (waitOnNoWifi) {
			// Wakes the no-connection thread in displayRecordings so it finishes at once instead
			// of after its five-second wait.
			waitOnNoWifi.notifyAll();
		}
		super.onBackPressed();

	}

	/**
	 * Per-tab busy flags. A refresh that finds its tab's flag set returns without loading or
	 * touching the UI; each flag is cleared in a finally block once its load returns.
	 */
	private volatile boolean refreshRegistratiRunning;
	private volatile boolean refreshFuturiRunning;

	public void displayRecordings(final List<DTORecording> rec,
			final boolean now) {

		// Without a TV connection or Wi‑Fi, a null or empty result schedules the activity to
		// close. The list may still be drawn below when it is non-null.
		if (LocatorDefault.getInstance().getTvConnect() == null
				|| !ToolsUtilities.isWIFI(this)) {

			if (rec == null || rec.size() == 0) {

				Runnable r = new Runnable() {

					public void run() {

						try {
							synchronized (waitOnNoWifi) {
								waitOnNoWifi.wait(5000);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						TVConnectPhoneActivity.chiuditi = true;
						finish();
					}

				};

				Thread th = new Thread(r);
				th.setPriority(Thread.MIN_PRIORITY);
				th.start();
				Toast.makeText(getApplicationContext(),
						getString(R.string.err_no_connect), Toast.LENGTH_LONG)
						.show();
				Toast.makeText(getApplicationContext(),
						getString(R.string.err_no_connect), Toast.LENGTH_LONG)
						.show();

			}
		}

		// A null list leaves the screen as it was, spinner included. An empty list shows the label
		// whichever tab it was loaded for. A non-empty one is drawn only if its tab is still
		// selected.
		if (rec != null) {

			if (rec.size() == 0) {

				progress_bar_rec.setVisibility(View.GONE);
				label_no_rec.setVisibility(View.VISIBLE);
				rec_menu.findViewById(R.id.recordings_list).setVisibility(
						View.GONE);

			} else if (now == this.displayRegistrati) {

				label_no_rec.setVisibility(View.GONE);
				progress_bar_rec.setVisibility(View.GONE);

				// ListViewAdapter takes an array, so the list is copied in order; row pos
				// therefore matches rec.get(pos) in the click listener.
				final DTORecording[] ar = new DTORecording[rec.size()];

				for (int i = 0; i < ar.length; i++) {
					ar[i] = rec.get(i);
				}
				lViewAdapter = new ListViewAdapter(this, ar);
				lView.setAdapter(lViewAdapter);

				lView.setVisibility(View.VISIBLE);

				AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {

						myrecSelected = rec.get(pos);
						Log.d(TAG, "showDialog MYREC DETAIL");
						showDialog(MYREC_DETAIL_DIALOG);
					}
				};
				lView.setOnItemClickListener(listener);

			}
		}

	}

	/**
	 * Creazione dialog per dettaglio recording
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only MYREC_DETAIL_DIALOG is handled; any other id yields a null dialog.
		Dialog dialog = null;
		switch (id) {
		case MYREC_DETAIL_DIALOG:
			dialog = new MyRecDetailDialog(this, R.style.ThemeCustomDialog,
					myrecSelected);
			break;
		}
		return dialog;
	}

	MyRecDetailDialog myrecDlg = null;

	/**
	 * Aggiornamento del dialog per dettaglio recording
	 */

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case MYREC_DETAIL_DIALOG:
			// Android creates a managed dialog once per id and reuses it. updateDialog loads the
			// newly selected recording on each showing. The kept reference lets onPause and
			// onResume hide the dialog.
			myrecDlg = (MyRecDetailDialog) dialog;
			myrecDlg.updateDialog(myrecSelected);

		}

	}

	// LISTENER per TabButton
	public void showDaRegistrare(View v) {

		// The scheduled tab opens only with Wi‑Fi and a TV connection; otherwise the tap does
		// nothing. The completed tab (showRegistrati) has no such check.
		if (ToolsUtilities.isWIFI(this)) {
			if (LocatorDefault.getInstance().getTvConnect() != null) {
				showWheel();

				registratiBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.recs_tab_button_bg));
				daRegistrareBtn.setBackgroundColor(getResources().getColor(
						R.color.recs_tab_btn_color_selected));
				displayRegistrati = false;
				refresh();
			}
		}

	}

	public void showRegistrati(View v) {

		showWheel();
		this.daRegistrareBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.recs_tab_button_bg));
		this.registratiBtn.setBackgroundColor(getResources().getColor(
				R.color.recs_tab_btn_color_selected));
		displayRegistrati = true;
		refresh();
	}

	/**
	 * Empties and hides the list and shows the progress bar until displayRecordings replaces them.
	 */
	private void showWheel() {
		lView.setAdapter(null);
		lView.setVisibility(View.GONE);
		progress_bar_rec.setVisibility(View.VISIBLE);
	}

	public void refresh() {
		new Thread(new Runnable() {

			public void run() {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A screen-dim wake lock is held for the whole load and released in finally; any
				// error from release is ignored.
				PowerManager.WakeLock wl = pm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK, "TVSolution");
				wl.acquire();
				try {
					final List<DTORecording> listDef;
					final boolean now = displayRegistrati;
					if (displayRegistrati) {
						if (refreshRegistratiRunning) {
							return;
						}
						refreshRegistratiRunning = true;
						try {
							// For the completed tab, remote recordings are refreshed first. A
							// failure there is only logged, and the manager's current list is read
							// anyway.
							rlm._updateRemoteRecordings();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							listDef = rlm.getAllRecordings();
						} finally {
							refreshRegistratiRunning = false;
						}
					} else {
						if (refreshFuturiRunning) {
							Log.d("marco", "refreshFuturiRunning true");
							return;
						}
						Log.d("marco", "getFuturi");
						refreshFuturiRunning = true;
						try {
							listDef = rlm.getFutureRecordings();
						} finally {
							refreshFuturiRunning = false;
						}
					}

					// Views may only be touched on the UI thread, so the result is posted there
					// together with the tab it was loaded for.
					runOnUiThread(new Runnable() {

						public void run() {
							displayRecordings(listDef, now);
						}
					});
				} catch (Throwable th) {

					// Any failure is logged and nothing is posted, so the spinner stays visible.
					Log.e(TAG, "", th);

				} finally {
					try {
						wl.release();
					} catch (Throwable th) {

					}
				}

			}
		}).start();
	}

	/**
	 * Required by Update4DownloadEnded; a finished download changes nothing on this screen.
	 */
	@Override
	public void notifyDownloadEnded(DTORecording result) {

	}

	public void onRefreshButtonClick(View v) {
		showWheel();
		refresh();
	}
}
