/*
 * Builds the action bar of the program detail dialog from the static state in ProgramDetailDialog,
 * meaning its current event item button and its parent activity. _addComponents compares the
 * event's start and end seconds with now to choose the buttons: record/stop, share, watch live and
 * favourites. imageOnClick dispatches on the view ids below. A record click starts a background
 * task that calls the TV connect service, then shows a toast and refreshes the channel's event
 * status. The favourites button swaps between two listeners so that each tap alternates between
 * adding and removing the event.
 */
package com.miteren.multiscreen.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miteren.multiscreen.phone.AbstractActivity;
import com.miteren.multiscreen.phone.HomeMenuActivity;
import com.miteren.multiscreen.phone.LiveActivity;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTOScheduledItem;
import com.miteren.tvconnect.ng.AbstractTVConnectActivity;
import com.miteren.tvconnect.ng.LocatorDefault;

public class DialogButtonBar extends LinearLayout {
	private static final String TAG = "DialogButtonBar";

	private Button btnRegistra = null;
	private Button btnPreferiti = null;
	private Button btnShare;
	/**
	 * Set through setPdd and dismissed after a record click; if it was never set, the dismiss
	 * fails and only an error is logged.
	 */
	private ProgramDetailDialog pdd;
	
	/**
	 * View ids that imageOnClick switches on; none of the buttons created here uses BOOKMARK.
	 */
	static final int BOOKMARK = 0;
	static final int REC = 1;
	static final int SHARE = 2;
	static final int LIVE = 3;
	static final int PREFERITI = 4;
	private View.OnClickListener imageOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "onClick " + v);
			// Read at click time, so it reflects whatever ProgramDetailDialog holds at that
			// moment.
			EventItemButton eventItemButton = ProgramDetailDialog.getEventItemButton();
			switch (v.getId()) {
			case BOOKMARK:
				Toast.makeText(getContext(), "BOOKMARK", Toast.LENGTH_SHORT)
						.show();
				break;
			case REC:
				// Times are in seconds. With an end of 2000, a click at now 1999 or 2000 proceeds,
				// but at 2001 it does nothing.
				if (eventItemButton.event.scheduled_end_time >= System.currentTimeMillis() / 1000) {
					try {
						// An empty or null schedule_id means the event is not scheduled yet, so
						// this schedules it; otherwise it cancels the existing recording.
						if (ToolsUtilities.isNullOrVoid(eventItemButton.event.schedule_id)) {
							new ProgrammaRegistrazioneTask().execute(eventItemButton);
						} else {
							new CancellaRegistrazioneTask().execute(eventItemButton);
						}
						// The task runs asynchronously, so this background reset happens before
						// the service has answered.
						ProgramDetailDialog.getEventItemButton().setDefaultBackground();
					} catch (Throwable th) {
					}
					try {
						pdd.dismiss();
					} catch (Exception e) {
						Log.e(TAG, "errore dismiss pdd.");
					}
				}
				break;
			case SHARE:
				Log.d(TAG, "SHARE " + v);
				ProgramDetailDialog.parentActivity.showDialog(AbstractTVConnectActivity.SHARE_DIALOG);
				break;
			case LIVE:
				// Checked first because the intent below reads the selected box's address.
				if (HomeMenuActivity.tvConnectSelected == null) {
					Toast.makeText(getContext(), "NESSUNA TVC SELEZIONATA",
							Toast.LENGTH_SHORT).show();
					break;
				}
				// Only warns here; the code goes on to build and start the live intent.
				if (ProgramDetailDialog.getEventItemButton().event == null)
					Toast.makeText(getContext(), "Programma non disponibile",
							Toast.LENGTH_SHORT).show();
				// The static LiveActivity flags are set before startActivity so the new activity
				// sees them when it starts.
				AbstractActivity.resetActivities();
				Intent intent = new Intent();
				LiveActivity.toStart=true;
				LiveActivity.run=true;
				intent.putExtra("KEY_IP",
						HomeMenuActivity.tvConnectSelected.address);
				intent.putExtra("changeChannel", true);
				intent.putExtra("canaleToGo", ProgramDetailDialog.getEventItemButton().channel.id);
				intent.setClass(getContext(), LiveActivity.class);
				getContext().startActivity(intent);				
				break;
			case PREFERITI:
				// Favourite record with fixed positions: 0 id, 1 thumbnail, 2 name, 3 description,
				// 4 actors, 5 start, 6 end, 7 and 8 constant "0", 9 channel id, 10 DTO channel id,
				// 11 composed box name. Numbers are turned into strings by concatenation.
				String[] datiDaSalvare = new String[12];
				DTOEvent data = eventItemButton.event;
				
				datiDaSalvare[0] = data.id + "";
				datiDaSalvare[1] = data.thumbnail;
				datiDaSalvare[2] = data.name;
				datiDaSalvare[3] = data.detailed_description;
				datiDaSalvare[4] = data.getFullActorsCommaSeparated();
				datiDaSalvare[5] = data.scheduled_start_time + "";
				datiDaSalvare[6] = data.scheduled_end_time + "";
				datiDaSalvare[7] = "0";
				datiDaSalvare[8] = "0";
				datiDaSalvare[9] = data.channel_id + "";
				datiDaSalvare[10] = data.idDtoChannel + "";
				datiDaSalvare[11] = "" + HomeMenuActivity.tvConnectSelected.composeName();
				
				ProgramDetailDialog.parentActivity.addToFavorites(datiDaSalvare);
				
				// Switches to the "added" drawable and the remove listener, so the next tap on
				// this button removes the favourite.
				v.setBackgroundDrawable(ProgramDetailDialog.parentActivity.getResources().getDrawable(R.drawable.preferiti_no_text));
				v.setOnClickListener(onRemovePreferitiListener);
				ProgramDetailDialog.parentActivity._refreshIndicatoriItemButton(datiDaSalvare[0]);
				break;

			default:
				break;
			}

		}
	};
	
	private View.OnClickListener onRemovePreferitiListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A result above 0 counts as removed; only then does the button go back to the normal
			// drawable and imageOnClick, otherwise it stays unchanged.
			if (ProgramDetailDialog.parentActivity.removeFromFavorites(ProgramDetailDialog.eventItemButton.event.id)>0) {
				ProgramDetailDialog.parentActivity._refreshIndicatoriItemButton(ProgramDetailDialog.eventItemButton.event.id);
			v.setBackgroundDrawable(ProgramDetailDialog.parentActivity.getResources().getDrawable(R.drawable.preferiti_no_text_normale));
			v.setOnClickListener(imageOnClick);				
			}
		}
	};
	

	public void setPdd(ProgramDetailDialog pd) {
		this.pdd = pd;
	}
	
	/**
	 * Both constructors build the buttons at once, so ProgramDetailDialog's static item must
	 * already be set when this view is created.
	 */
	public DialogButtonBar(Context context) {
		super(context);
		_addComponents(context);
	}

	public DialogButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_addComponents(context);
	}

	private void _addComponents(Context context) {
		DTOEvent event = null;
		// Any failure reading the static item leaves event null, and then no record, share or live
		// button is added.
		try {
			if (ProgramDetailDialog.getEventItemButton()!=null) {
				event = ProgramDetailDialog.getEventItemButton().event;
			}
		} catch ( Throwable th ) {}

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		ll.setGravity(Gravity.CENTER);
		btnRegistra = new Button(context);
		btnRegistra.setId(REC);
		btnRegistra.setBackgroundResource(R.drawable.start_rec_no_text);
		btnRegistra.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		btnRegistra.setOnClickListener(imageOnClick);
		btnRegistra.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeue.ttf", context));
		btnRegistra.setTextColor(Color.WHITE);
		btnRegistra.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		// With no known schedule id, the box is asked inline whether the event is scheduled, and
		// the answer is stored on the event so the next check can switch the button to stop.
		if (event != null && ToolsUtilities.isNullOrVoid(event.schedule_id)) {
			Log.d(TAG, "event.getKey()" + event.getKey());
			DTOScheduledItem item = LocatorDefault.getInstance().getTvConnect().getEventScheduling(event);
			event.schedule_id = (item==null) ? null : item.schedule_id;
			btnRegistra.setBackgroundDrawable(getResources().getDrawable(R.drawable.start_rec_no_text));
			btnRegistra.setText("registra");
		}
		// Runs after the lookup above, so an id found there turns the button into stop.
		if (event != null && !ToolsUtilities.isNullOrVoid(event.schedule_id)) {
			btnRegistra.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop_rec_no_text));
			btnRegistra.setText("stop");
		}
		
		btnShare = new Button(context);
		btnShare.setId(SHARE);
		btnShare.setBackgroundResource(R.drawable.share_no_text);
		btnShare.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		btnShare.setOnClickListener(imageOnClick);
		btnShare.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeue.ttf", context));
		btnShare.setTextColor(Color.WHITE);
		btnShare.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		btnShare.setText("condividi");

		Button imgbutton_live = new Button(context);
		imgbutton_live.setId(LIVE);
		imgbutton_live.setBackgroundResource(R.drawable.guarda_no_text);
		imgbutton_live.setText("guarda");
		imgbutton_live.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeue.ttf", context));
		imgbutton_live.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		imgbutton_live.setTextColor(Color.WHITE);
		imgbutton_live.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		imgbutton_live.setOnClickListener(imageOnClick);		
		
		
		// aggiunge il bottone Registra se il programma non è ancora iniziato
		// aggiunge il bottone REC/STOP se il programma è in esecuzione
		// aggiunge il bottone Condividi se il programma è finito 
		long now = System.currentTimeMillis()/1000;
		if (event!=null) {
		// Both bounds are strict. With start 1000 and end 2000, now at exactly 1000 or 2000
		// matches no branch, so no action button is added.
		if (event.scheduled_start_time < now && now < event.scheduled_end_time) {
			ll.addView(btnRegistra);
			ll.addView(btnShare);
			ll.addView(imgbutton_live);
		} else if (now < ProgramDetailDialog.getEventItemButton().event.scheduled_start_time ) {
			ll.addView(btnRegistra);
			ll.addView(btnShare);
		} else if ( now > ProgramDetailDialog.getEventItemButton().event.scheduled_end_time) {
			ll.addView(btnShare);
		}
		}
		
		btnPreferiti = new Button(context);
		btnPreferiti.setId(PREFERITI);
		btnPreferiti.setBackgroundResource(R.drawable.preferiti_no_text_normale);
		btnPreferiti.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		btnPreferiti.setOnClickListener(imageOnClick);
		btnPreferiti.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeue.ttf", context));
		btnPreferiti.setTextColor(Color.WHITE);		
		btnPreferiti.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		btnPreferiti.setText("preferiti");
		
		// Aggiunge il bottone preferiti solo se l'evento non è già iniziato
		if (event!=null) {
			// Favourites are offered only before the event starts; otherwise the button is GONE
			// but still added to the layout.
			if (now < event.scheduled_start_time) {
				boolean isPreferito = false;
				
				// A null table counts as not a favourite; otherwise the lookup is by event id.
				if (ProgramDetailDialog.parentActivity.preferitiTable!=null) {
					if (ProgramDetailDialog.parentActivity.preferitiTable.get(event.id) != null) isPreferito = true; else isPreferito = false;
				}
				btnPreferiti.setVisibility(VISIBLE);
				if ( isPreferito ) 	{
					btnPreferiti.setBackgroundDrawable(ProgramDetailDialog.parentActivity.getResources().getDrawable(R.drawable.preferiti_no_text));
					btnPreferiti.setOnClickListener(onRemovePreferitiListener);
				} else { 
					btnPreferiti.setBackgroundDrawable(ProgramDetailDialog.parentActivity.getResources().getDrawable(R.drawable.preferiti_no_text_normale));
					btnPreferiti.setOnClickListener(imageOnClick);
					}
			} else 
				btnPreferiti.setVisibility(GONE);
		}
		
		ll.addView(btnPreferiti);

		addView(ll);
	}

	/**
	 * Schedules a recording. onPreExecute runs on the UI thread and captures the channel and item,
	 * doInBackground calls the service, and onPostExecute reports the status code and refreshes
	 * that channel's events.
	 */
	public class ProgrammaRegistrazioneTask extends
			AsyncTask<EventItemButton, Void, DTOScheduledItem> {

		private long chId;
		private EventItemButton itemBtn;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Captured before the background work, so later changes to the static item do not
			// change which channel gets refreshed.
			chId = ProgramDetailDialog.eventItemButton.event.idDtoChannel;
			itemBtn = ProgramDetailDialog.eventItemButton;
		}

		@Override
		protected DTOScheduledItem doInBackground(EventItemButton... params) {
			DTOScheduledItem res = null;
			try {
				res = LocatorDefault.getInstance().getTvConnect().scheduleRecording( params[0].event );
				// Stores the new schedule id on the captured item, so a later record click on it
				// will cancel instead of schedule.
				itemBtn.event.schedule_id = res.schedule_id;
			} catch (Throwable e) {
				// Any failure is logged and the task returns whatever res holds, null if the call
				// itself failed.
				Log.e(TAG,"",e);
			}
			return res;
		}

		@Override
		protected void onPostExecute(final DTOScheduledItem result) {
			try {
				if (result == null) {
					Toast.makeText(getContext(), "Errore di collegamento",
							Toast.LENGTH_SHORT).show();
				}
				// Status "0" means the recording was set and "4" means it clashes with another
				// recording.
				if ("0".equals(result.status_code)) {
					Toast.makeText(getContext(),
							"Registrazione impostata correttamente",
							Toast.LENGTH_SHORT).show();
				}
				if ("4".equals(result.status_code))
					Toast.makeText(getContext(),
							"Conflitto con un'altra registrazione",
							Toast.LENGTH_SHORT).show();
			} catch (Throwable th) {
			}
			// Runs whatever the outcome, including after failures swallowed above.
			btnRegistra.setEnabled(true);
			btnRegistra.refreshDrawableState();
			ProgramDetailDialog.parentActivity.updateEventsStatus4Channel(chId);
		}
	}

	/**
	 * Cancels a scheduled recording, following the same steps as ProgrammaRegistrazioneTask.
	 */
	public class CancellaRegistrazioneTask extends
			AsyncTask<EventItemButton, Void, DTOScheduledItem> {

		private long chId;
		private EventItemButton itemBtn;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			chId = ProgramDetailDialog.eventItemButton.event.idDtoChannel;
			itemBtn = ProgramDetailDialog.eventItemButton;
		}

		@Override
		protected DTOScheduledItem doInBackground(EventItemButton... params) {
			DTOScheduledItem res = null;
			try {
				res = LocatorDefault.getInstance().getTvConnect().deleteScheduledRecording( params[0].event );
				// Cleared only when the box confirms the cancellation ("0" or "2"). Errors here
				// are swallowed without logging.
				if ("0".equals(res.status_code) || "2".equals(res.status_code))
					itemBtn.event.schedule_id = null;
			} catch (Throwable e) {}
			return res;
		}

		@Override
		protected void onPostExecute(final DTOScheduledItem result) {			
			try {
				if (result == null) {
					Toast.makeText(getContext(), "Errore di collegamento",
							Toast.LENGTH_SHORT).show();
				}
				// Statuses "0" and "2" both show the success message; "4" reports that the
				// recording is already in progress.
				if ("0".equals(result.status_code))
					Toast.makeText(
							getContext(),
							"la cancellazione della registrazione è  avvenuta correttamente",
							Toast.LENGTH_SHORT).show();

				if ("2".equals(result.status_code))
					Toast.makeText(
							getContext(),
							"la cancellazione della registrazione è  avvenuta correttamente",
							Toast.LENGTH_SHORT).show();

				if ("4".equals(result.status_code))
					Toast.makeText(getContext(), "Registrazione in corso",
							Toast.LENGTH_SHORT).show();
			} catch ( Throwable th ) {}

			btnRegistra.setEnabled(true);
			btnRegistra.refreshDrawableState();
			// Refreshes the channel captured in onPreExecute so its events show the new recording
			// state.
			ProgramDetailDialog.parentActivity.updateEventsStatus4Channel(chId);
		}
	}
}
