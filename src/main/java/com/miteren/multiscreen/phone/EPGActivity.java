/*
 * Shows a phone programme guide: channel logos in a left column and each channel's events on a
 * horizontally scrolling timeline at zoom pixels per minute, starting from oraRiferimento. onStart
 * starts and binds ServiceEPG, and on connection sendMessageToService asks for the selected day.
 * IncomingHandler answers with the channel map, which _addChannels turns into hidden views tagged
 * "CH_"/"EV_" plus the channel id. It then receives event batches whose channel ids go into
 * toBeShowed. The AggiornaUI task drains that queue and hands each id back to the UI thread, where
 * _updateEvents builds the row. Taps on events open a detail dialog and taps on logos switch the
 * TV channel.
 */
package com.miteren.multiscreen.phone;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miteren.multiscreen.components.CustomScrollView;
import com.miteren.multiscreen.components.EventItemButton;
import com.miteren.multiscreen.components.HoursMinutesBar;
import com.miteren.multiscreen.components.PhoneDaySelector;
import com.miteren.multiscreen.components.ProgramDetailDialog;
import com.miteren.tvconnect.common.ServiceEPG;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTOScheduledItem;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.ShareDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Phone EPG grid: channel logos on the left and their events on a
 * horizontally scrolling timeline, filled by messages from ServiceEPG.
 */
public class EPGActivity extends AbstractActivity implements IScrollListener {

	static final String		TAG	= "EPGActivity";

	/**
	 * Task that draws queued channels; nulled in onPause, recreated in onResume, and replaced when
	 * a batch for a new day arrives.
	 */
	private AggiornaUI		aggiornaThread;

	Canvas					canvas	= new Canvas();
	/**
	 * Used only by logo-less channel icons to draw name and number; onCreate sets it to red,
	 * filled, 20 px text.
	 */
	Paint					paint	= new Paint();

	/**
	 * Views are found again by tag ("CH_"+id here, "EV_"+id in the row container), so an icon and
	 * its row line up only because _addChannels adds both in the same sorted loop.
	 */
	LinearLayout			epg_left_channels	= null;
	LinearLayout			epg_hscroll_events	= null;

	/**
	 * Pixels per minute of timeline, reset to 4 in onCreate; a full 1440-minute day at zoom 4
	 * gives 5760 px rows.
	 */
	public static int		zoom	= 4;

	/**
	 * Channels keyed by id as sent by the service; stays null until SEND_CHANNELS_LIST arrives.
	 */
	protected Hashtable<Long, DTOChannel>	hChannelsSync	= null;

	protected HoursMinutesBar				hours_minutes_bar		= null;
	/**
	 * Pause after each channel drawn in AggiornaUI's main loop, so after the first burst rows
	 * appear about one per second.
	 */
	private static final long				UI_UPDATE_INTERVAL		= 1000;	// In
																			// milliseconds

	private CustomScrollView	custscroll_hm_bar;
	private CustomScrollView	custscroll_epg_hscroll;

	boolean						mIsBound				= false;

	/**
	 * Left edge of the grid: for today ToolsUtilities.getXHoursAgo(2, true), for another day that
	 * day's midnight; events ending before it are hidden and running ones are clipped to start at
	 * it.
	 */
	public Date					oraRiferimento			= ToolsUtilities.getXHoursAgo(
																2, true);

	/**
	 * Set on the UI thread by ALL_EVENTS_LOADED and read by AggiornaUI's background loop, hence
	 * volatile; cleared again when a batch for a new day arrives.
	 */
	private volatile boolean	loadingDone				= false;

	/**
	 * Row and icon sizes are static and enlarged by onCreate on screens taller than 1000 px (124,
	 * 120x134 instead of 80, 76x96).
	 */
	private static int			rowHeight				= 80;
	private static int			channelIconHeight		= 76;
	private static int			channelIconWidth		= 96;
	/**
	 * Day carried in p[2] of the last event batch; null after onResume, so the first batch never
	 * restarts AggiornaUI.
	 */
	private Date				ultimoGiornoVisualizzato;

	/**
	 * When false, channel logos are shrunk by a factor of 1.5 in _addChannels.
	 */
	boolean						hr 						= false;
	
	/**
	 * Channel ids whose events have arrived but are not drawn yet: IncomingHandler puts,
	 * AggiornaUI polls, and its monitor carries the wait/notify between them.
	 */
	private volatile LinkedBlockingQueue<Long>	toBeShowed;
	
	/**
	 * Index 0 is today; any other index is treated as a whole day starting at midnight.
	 */
	private PhoneDaySelector daySelector;

	
	/**
	 * add events to programs grid
	 */
	private void _updateEvents(Long channel_id) {

		// Runs on the UI thread (from AggiornaUI.onProgressUpdate and updateEventsStatus4Channel):
		// hides the channel when it has no events, otherwise rebuilds its row with one
		// EventItemButton per event in list order and shows it.
		if (hChannelsSync == null)
			return;

		// True until the first multi-day event of a non-today day has been turned into the
		// placeholder below.
		boolean primo = true;
		DTOChannel channel = hChannelsSync.get(channel_id);
		// Channels without online_epg never get views in _addChannels, so they are skipped here as
		// well.
		if (channel== null || !channel.online_epg) return;
		
		LinearLayout ev=null;
		ev = (LinearLayout) epg_hscroll_events.findViewWithTag("EV_" + channel_id);

		
		ImageView ch = (ImageView) epg_left_channels.findViewWithTag("CH_" + channel_id);

		// An empty event list hides both the icon and the row, so the grid shows no blank rows.
		if (channel.levents.size() == 0) {
			if(ch!=null)
				ch.setVisibility(View.GONE);
			
			if(ev!=null){
				ev.setVisibility(View.GONE);
			}
			return;
		} else {
			// Clearing first makes repeated calls replace the row instead of appending to it.
			ev.removeAllViews();
			for (DTOEvent evento : channel.levents) {
				EventItemButton eventButton = null;
				// The placeholder is INVISIBLE, so it still takes its width in the row, has no
				// click listener and skips the schedule check.
				if (daySelector.getIndexSelectedDay() > 0 && primo
						&& (evento.getInitDaySeconds() != evento.getEndDaySeconds())) {
					// primo evento del giorno e nel caso in cui non sia l'ultimo evento, serve per indicare che si sta continuando a vedere un evento che era gia' in onda
					primo = false; // disabilito il ramo per i prossimi eventi
					eventButton = new EventItemButton(EPGActivity.this, evento, channel);
					eventButton.setVisibility(View.INVISIBLE);

					// setto l'evento con lo scheduled_start e lo scheduled_end sovrapposti cosi' i minuti dell'evento in onda riscono ad essere calcolati sempre
					evento.scheduled_start_time = ToolsUtilities.getTimeInSecondsForDate(oraRiferimento);
					ev.addView(eventButton);
					continue;
				}
				
				// channel_id is what FullInfoTask later sends to the service to fetch the event's
				// full information.
				evento.channel_id = channel_id;
				evento.idDtoChannel=channel.id;
				_checkScheduledEvent(evento);
				
				// Event times are seconds since the epoch; the 1000L factor keeps the millisecond
				// product in long.
				Date dStart = new Date(evento.scheduled_start_time * 1000L);
				Date dEnd = new Date(evento.scheduled_end_time * 1000L);
				
				// Three cases: ended at or before the reference gives a GONE button taking no
				// width; running across the reference gets its start rewritten, e.g. reference
				// 10:00 and event 09:30-10:45 leaves 45 minutes; later events are drawn unchanged.
				// The rewrite changes the DTOEvent held in channel.levents, so later redraws see
				// the clipped start.
				if (dEnd.compareTo(oraRiferimento) <= 0) {
					eventButton = new EventItemButton(EPGActivity.this, evento, channel);
					eventButton.setVisibility(View.GONE);
					
				} else if (dStart.compareTo(oraRiferimento) < 0
						&& dEnd.compareTo(oraRiferimento) > 0) {
					// in questa situazione il programma e' appena iniziato e
					// non serve disegnare i minuti trascorsi
					evento.scheduled_start_time = ToolsUtilities
							.getTimeInSecondsForDate(oraRiferimento);// mostrare
																		// i
																		// min
																		// dall'ora
																		// di
																		// rif.
					eventButton = new EventItemButton(EPGActivity.this, evento, channel);
				} else {
					eventButton = new EventItemButton(EPGActivity.this, evento, channel);
				}

				// Every non-placeholder button, GONE ones included, shares the activity-wide
				// listener.
				eventButton.setOnClickListener(eventsListener);
	
				ev.addView(eventButton);

			}//end for
			ch.setVisibility(View.VISIBLE);
			ev.setVisibility(View.VISIBLE);
		}
		// Rows are rescaled after each channel so widths match the current minutes and zoom.
		_updateScaleOnView();
	}

	/**
	 * Refreshes the schedule ids of all the channel's events, then rebuilds its row so the buttons
	 * are recreated from the updated events.
	 */
	public void updateEventsStatus4Channel(Long channel_id) {
		DTOChannel channel = hChannelsSync.get(channel_id);
		if (channel == null || !channel.online_epg)
			return;

		for (DTOEvent evento : channel.levents) {
			_checkScheduledEvent(evento);
		}
		_updateEvents(channel_id);
	}

	/**
	 * copies the schedule id of a recording/reminder onto the event, if any
	 */
	private void _checkScheduledEvent(DTOEvent evento) {
		// Asks the TV connection for a recording or reminder matching the event; when there is
		// none, an existing schedule_id is left as it was.
		DTOScheduledItem scheduled = LocatorDefault.getInstance().getTvConnect().getEventScheduling(evento);
		if (scheduled != null) {
			evento.schedule_id = scheduled.schedule_id;
		}
	}

	protected EventItemButton	selectedEventButton;

	/**
	 * One listener serves both event buttons and channel icons, told apart by the view's type.
	 */
	View.OnClickListener		eventsListener		= new View.OnClickListener() {
														public void onClick(View v) {
															try {
																if (v instanceof EventItemButton) {
																	EventItemButton ib = (EventItemButton) v;
																	selectedEventButton = ib;
																	// Void events only show a "not available" toast and
																	// open no dialog.
																	if (selectedEventButton.event.isVoid) {
																		Toast toast = Toast
																			.makeText(
																				EPGActivity.this,
																				"Programma non disponibile",
																				Toast.LENGTH_SHORT);
																		toast.show();
																	} else {
																		// FullInfoTask fetches the details off the UI thread
																		// and refreshes the dialog when they arrive; the red
																		// highlight stays until its failure path restores
																		// the button.
																		new FullInfoTask().execute();
																		
																		// non posso scrivere tutta questa parte nell'async task perchè lui gestisce l'UI thread
																		ib.setBackgroundColor(Color.RED);
																		showDialog(PROGRAM_DETAIL_DIALOG_ID);	
																	}
	
																} else if (v instanceof ImageView) {
																	ImageView iv = (ImageView) v;
																	// The channel id comes back from the icon's tag,
																	// e.g. "CH_42" gives 42, and the channel's logical
																	// number is sent to the TV by CambiaCanaleTask.
																	Long channel_id = Long.parseLong(((String) iv
																		.getTag()).substring("CH_".length()));
																	DTOChannel channel_selected = hChannelsSync
																		.get(channel_id);// lettura dalla HashTable dei canali
																	if (channel_selected != null) {
																		CambiaCanaleTask task = new CambiaCanaleTask();
																		task.execute(channel_selected.logical_channel_number);
																	}
																}
															} catch (Exception e) {
																Log.e(TAG, "Exception: ", e);
															}
														}

													};

	/** Handler of incoming messages from the service. */
	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Messages come from ServiceEPG via the replyTo messenger set in sendMessageToService.
			switch (msg.what) { 
			case ServiceEPG.ADD_EVENTS_TO_CHANNEL:
				// events of a channel loaded
				Object p[] = (Object[])msg.obj;
				Long channel_id = (Long)p[0];
				@SuppressWarnings("unchecked")
				List<DTOEvent> levents = (List<DTOEvent>)p[1];

				// take first gathered items and render screen
			
				if (hChannelsSync == null) {
					// it seems the service is populating the ui before the
					// channel list is available..
				} else {
					// corretto per evitare NPE se canale è null
					DTOChannel channel = hChannelsSync.get(channel_id);
					// FIXME: dividere la richiesta degli eventi per ogni singolo canale e quindi fare un thread per ogni singolo caricamento eventi
					
					if(channel== null || !channel.online_epg){
						// Batches for unknown or non-EPG channels are dropped.
						return;
					}
					
					if (channel != null)
						channel.levents = levents;
					try {
						// A batch for a different day than the previous one empties the queue,
						// clears loadingDone and starts a fresh AggiornaUI, which begins with its
						// initial burst again.
						if(ultimoGiornoVisualizzato!=null && !ultimoGiornoVisualizzato.equals((Date)p[2])){
							toBeShowed.clear();
							loadingDone=false;
							aggiornaThread=new AggiornaUI(true);
							aggiornaThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						ultimoGiornoVisualizzato = (Date)p[2];
						
						// put plus notifyAll under the queue's monitor wakes an AggiornaUI waiting
						// for its first channel.
						synchronized(toBeShowed){
							toBeShowed.put(channel_id); // mi salvo i canali da visualizzare e li tolgo dalla coda a tempo
							toBeShowed.notifyAll();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case ServiceEPG.SEND_CHANNELS_LIST:
				// channel list loaded
				hChannelsSync = (Hashtable<Long, DTOChannel>) msg.obj;
				// Builds hidden views for every EPG channel not yet on screen.
				_addChannels();
				break;
				
			case ServiceEPG.ALL_EVENTS_LOADED:
				// loading done
				loadingDone =true;
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The request for the selected day is sent as soon as the service is reachable.
			serviceEPG = new Messenger(binder);
			sendMessageToService(null);
		}

		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With serviceEPG null, both send methods do nothing.
			serviceEPG = null;
		}
	};

	private Messenger	serviceEPG			= null;
	/**
	 * Receives the service's replies; dropped in onPause and recreated in onResume.
	 */
	private Messenger	mMessenger			= new Messenger(new IncomingHandler());

	private ProgramDetailDialog pdd;

	/**
	 * Imposta a mezzanotte la data passata 
	 * @param newDate data di inizio giornata
	 * @return oraRiferimento la nuova data con orario impostato a 00:00:00
	 */
	public Date getNewOraRiferimento(Date newDate){
		// Works in the device's default time zone; a day at 14:37:12.250 becomes the same day at
		// 00:00:00.000.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(newDate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTime();
		
	}
	
	public void resetOraRiferimento(){
		// Back to today's starting point, the same value used when the activity is created.
		oraRiferimento=ToolsUtilities.getXHoursAgo(2, true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epg_programs);

		// screen computing
		Resources mRes = getResources();
		float screenD = mRes.getDisplayMetrics().density;
		
		// The second setContentView replaces the first before any view is looked up, so tall
		// screens use the _ls layout with the larger sizes.
		if (mRes.getDisplayMetrics().heightPixels > 1000) {
			rowHeight = 124; // scale it !
			channelIconHeight = 120; //scale it !
			channelIconWidth = 134;
			
			setContentView(R.layout.epg_programs_ls);
			
			hr = true; //hr is true for high resolution
		}

		
		Button butt = ((Button)findViewById(R.id.dateButton1));
		// The same font and 15 sp size go on the date button and on the two jump buttons.
		Typeface font = getFont("fonts/HelveticaNeueLight.ttf");
		butt.setTypeface(font);
		butt.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
		
		
		
		Button buttonOra= ((Button)findViewById(R.id.buttonora));
		buttonOra.setTypeface(font);
		buttonOra.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
		
		
		
		Button buttonSerata= ((Button)findViewById(R.id.buttonserata));
		buttonSerata.setTypeface(font);
		buttonSerata.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
		
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		// text size in pixels
		paint.setTextSize(20);



		custscroll_hm_bar = (CustomScrollView) findViewById(R.id.custscroll_hm_bar);
		custscroll_epg_hscroll = (CustomScrollView) findViewById(R.id.custscroll_epg_hscroll);

		epg_left_channels = (LinearLayout) findViewById(R.id.include_epg_left_channels);
		epg_hscroll_events = (LinearLayout) findViewById(R.id.epg_hscroll_events);

		// The activity listens to both scroll views so onScrollChanged can keep them aligned.
		custscroll_hm_bar.setScrollViewListener(this);
		custscroll_epg_hscroll.setScrollViewListener(this);
		
		// default pixels for a minute starts with 4
		zoom = 4;
		// The queue must exist before AggiornaUI starts, since the task waits on its monitor.
		toBeShowed = new LinkedBlockingQueue<Long>();
		
		
		daySelector= (PhoneDaySelector)findViewById(R.id.phoneDaySelector);

		// The task starts now and blocks until the first channel is queued or it is stopped.
		aggiornaThread = new AggiornaUI(true);
		aggiornaThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	
	

	@Override
	public void onStart() {

		super.onStart();

		Intent serviceIntent = new Intent(this, ServiceEPG.class);

		// Starting the service as well as binding keeps it alive beyond the binding made in
		// doBindService.
		startService(serviceIntent);

		doBindService();

	}

	@Override
	protected void onStop() {
		// Pairs with the bind made in each onStart.
		unbindService(mConnection);

		super.onStop();
	}

	public void changeDay(Date newDate){
		// Stops the running task, asks the service for the selected day (which also clears the
		// rows), then moves the reference: null means today's default, anything else that day's
		// midnight.
		if(aggiornaThread!=null){			
			aggiornaThread.stop();
		}
		
		sendMessageToService(null);

		if (newDate == null) {
			oraRiferimento = ToolsUtilities.getXHoursAgo(2, true);
		} else {
			oraRiferimento = getNewOraRiferimento(newDate);
		}
	}
	
	public void showPhoneDaySelector(View v) {
		LinearLayout lyt_date_selector= (LinearLayout)findViewById(R.id.include_day_selector);
		
		// Toggles the day selector panel between shown and gone.
		if(lyt_date_selector.getVisibility()==LinearLayout.GONE){
			lyt_date_selector.setVisibility(LinearLayout.VISIBLE);
		}
		else{
			lyt_date_selector.setVisibility(LinearLayout.GONE);
		}
	}
	
	
	
	@Override
	protected void onPause() {
		// Stops drawing and loading while paused; onResume recreates the task and the messenger.
		if (!aggiornaThread.isStopped())
			aggiornaThread.stop();
		sendMessageToServiceStopLoading();
		aggiornaThread = null;
		mMessenger = null;
		super.onPause();
	}

	
	@Override
	protected void onResume() {

		super.onResume();
		
		resetActivities();
		
		mMessenger = new Messenger(new IncomingHandler());

		hours_minutes_bar = (HoursMinutesBar) findViewById(R.id.hours_minutes_bar);


		// Resizes to the current reference and scrolls today's grid to its usual position before
		// redrawing starts.
		_updateScaleOnView();
				
		_allineaOraInOnda();
		// Cleared so the first batch after resuming does not restart the freshly created task.
		ultimoGiornoVisualizzato=null;

		toBeShowed.clear();
		if (aggiornaThread == null) {
			aggiornaThread = new AggiornaUI(true);
			aggiornaThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		// An open detail dialog is refreshed with the selected event.
		if(pdd!=null && pdd.isShowing()){
			pdd.updateDialog(selectedEventButton);
		}
	}

	/**
	 * reset all channels
	 */
	private void _cleanAllChannel() {
		// Hides and empties every EPG row before a new request; the views stay for reuse by
		// _addChannels and _updateEvents.
		if (hChannelsSync != null)
			for (DTOChannel channel : hChannelsSync.values()) {
				if (channel!= null && channel.online_epg) {
					ImageView ch = (ImageView) epg_left_channels
							.findViewWithTag("CH_" + channel.id);
					LinearLayout ev = (LinearLayout) epg_hscroll_events
							.findViewWithTag("EV_" + channel.id);
					ch.setVisibility(View.GONE);
					
					ev.setVisibility(View.GONE);
					ev.removeAllViews();
				}
			}
				
	}

	private int _calcolaMinutiDaVisualizzare(){
		// Another day shows all 1440 minutes; today shows only from the reference to midnight,
		// e.g. a 10:00 reference gives 1440 - 600 = 840 minutes, a 3360 px row at zoom 4.
		int minuti_da_visualizzare=1440;
		
		if((daySelector!=null) && (daySelector.getIndexSelectedDay()==0)){
			minuti_da_visualizzare=1440-ToolsUtilities.getMinutesFromMidnigthOf(oraRiferimento);
		}
		
		return minuti_da_visualizzare;
	}
	
	private void _addChannels() {

		// Channels are sorted by DTOChannel's natural order; views are created only for ids
		// without one, so a repeated list reuses them.
		List<DTOChannel> canali_orderati = new ArrayList<DTOChannel>(hChannelsSync.values());
		
		Collections.sort(canali_orderati); // order and add to ui
		
		for (DTOChannel channel : canali_orderati) {
			if(channel!=null && channel.online_epg) {
				// left side
				// ###########
				ImageView ch = null;
				// A logo with a '/' loads the file named after the last slash; otherwise a custom
				// view draws the channel's name and number.
				int slash = channel.logo.lastIndexOf('/');

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						channelIconWidth, channelIconHeight);
				lp.setMargins(2, 2, 2, 2);

				ImageView existingCh = (ImageView) epg_left_channels.findViewWithTag("CH_"+ channel.id);
				if( existingCh == null){
					if (slash != -1) { // simple bitmap
						ch = new ImageView(this);
						ch.setBackgroundColor(Color.WHITE);
						ch.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						
						BitmapDrawable bmpd = (BitmapDrawable) ToolsUtilities.getDrawableFromFile(slash != -1?channel.logo.substring(slash + 1):null);
				
						Bitmap b= bmpd.getBitmap();
						
						if(!hr){ //if it isn't high resolution
							// On normal screens the logo is shrunk by 1.5, e.g. 150x90 becomes
							// 100x60.
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int)(bmpd.getIntrinsicWidth()/1.5), (int)(bmpd.getIntrinsicHeight()/1.5), true);
							bmpd = new BitmapDrawable(scaledBitmap);
						}
						bmpd.setBounds(5,5,5,5);
						ch.setImageDrawable(bmpd);
	
					} else {
						ch = new ImageView(this) { // custom with
													// margins
							public void onDraw(Canvas localCanvas) {
								setScaleType(ImageView.ScaleType.CENTER_CROP);
								super.onDraw(localCanvas);
								// Text goes at x 5, y 45 for the name and y 70 for the logical
								// number, in the red paint set up in onCreate.
								localCanvas.drawText(channel.name, 5, 45,
										paint);
								localCanvas.drawText(channel.logical_channel_number + "", 5, 70, paint);
							}
						};
					}
	
					ch.setBackgroundColor(Color.WHITE);
	
					ch.setLayoutParams(lp);
					
					ch.setTag("CH_" + channel.id);
					// Icons and rows start hidden and are shown by _updateEvents once the channel
					// has events.
					ch.setVisibility(View.GONE);
	
					ch.setOnClickListener(eventsListener);
					epg_left_channels.addView(ch);
				}
				
			
				// right side
				// ###########
				
				// in order to align to the left side the two onscroll
				// listeners need to be attached
				LinearLayout events = (LinearLayout) epg_hscroll_events
						.findViewWithTag("EV_" + channel.id);
	
				if (events == null) {
					events = new LinearLayout(this);
					events.setOrientation(LinearLayout.HORIZONTAL);
					events.setTag("EV_" + channel.id);
					// Width is minutes shown times zoom, height rowHeight, and the weight is the
					// minute count.
					events.setLayoutParams(new LinearLayout.LayoutParams(_calcolaMinutiDaVisualizzare() * zoom, rowHeight,	_calcolaMinutiDaVisualizzare()));
					events.setVisibility(View.GONE);
	
					epg_hscroll_events.addView(events);
				}
			}

		}
		
	}



	/**
	 * Publishes the channels queued by the service to the grid, one at a
	 * time, until the loading is done or the task is stopped.
	 */
	private class AggiornaUI extends AsyncTask<Void, Long, Void> {

		private volatile boolean	primo	= true;
		private volatile boolean	stopped	= false;
		/**
		 * Enables the initial burst that draws several channels at once before the one-per-second
		 * pace.
		 */
		private boolean displayAll;

		public AggiornaUI(boolean displayAll) {
			Thread.currentThread().setName("AggiornaUI");
			this.displayAll=displayAll;
		}

		/**
		 * Runs on the UI thread, which lets _updateEvents touch views.
		 */
		protected void onProgressUpdate(Long... canale) {
			_updateEvents(canale[0]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Blocks until IncomingHandler queues its first channel or stop() is called, both
			// calling notifyAll on this same queue (unless that happened before it got here), and
			// returns without drawing anything if interrupted.
			synchronized (toBeShowed) {
				try {
					if (toBeShowed.isEmpty() && !stopped)
						toBeShowed.wait();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					return null;
				}
			}
			// After 100 ms, if more than two channels are queued, up to seven are published with
			// no pause: 5 queued gives 5, 12 gives 7 with 5 left for the loop; two or fewer are
			// left to the loop.
			if(displayAll){
				try {
					Thread.sleep(100); // pauso per lasciar caricare bene anche la lista dei canali
					int size=toBeShowed.size();
				
					if (!stopped && size > 2){
						for (int i=0;i<7 && i<size;i++){
							publishProgress(toBeShowed.poll());
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
		
			// Scrolling is posted 250 ms later on the UI thread so it happens after the first rows
			// are laid out.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() 
					{
					    public void run()
					    {
					    	_allineaOraInOnda();
					    }
					}, 250);
				}
				
			});

			// Runs until stopped, or until loading is done and the queue is empty; poll returns
			// null at once on an empty queue, so the loop rechecks without sleeping until an id
			// arrives.
			while (!stopped && (!loadingDone || !toBeShowed.isEmpty())) {

				Long canale = toBeShowed.poll();

				if (canale != null) {
					publishProgress(canale);
					try {
						Thread.sleep(UI_UPDATE_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Log.e("", "fine run aggiornaThread"); 

			// Marks a naturally finished task as stopped so isStopped reports it.
			stopped = true;
			return null;
		}

		public void stop() {
			// The flag ends the loop and the notifyAll wakes a task still waiting for its first
			// channel, which then returns without drawing.
			stopped = true;
			synchronized (toBeShowed) {
				toBeShowed.notifyAll();
			}
		}

		public boolean isStopped() {
			return stopped;
		}
	}
	
	

	public class CambiaCanaleTask extends AsyncTask<Integer, Void, String> {

		int dest;

		@Override
		protected String doInBackground(Integer... canale) {

			String res=null;
			try {
				// The logical channel number is sent to the TV; any failure is logged and leaves
				// res null.
				dest = canale[0];

				res = LocatorDefault.getInstance().getTvConnect().setChannel(dest);
			} catch (Throwable t) {
				Log.e(TAG, "", t);
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null) {
					// Response checked for status substrings: code 0 opens the live screen, 5 and
					// 3 show a message, a null response shows channel not available, and other
					// codes give no feedback; indexOf > 0 means a match at the very start is not
					// counted.
					if (result.indexOf("<status code=\"0\"") > 0) {
						goLiveActivity(null);
					} else if (result.indexOf("<status code=\"5\"") > 0) {
						Toast.makeText(getApplicationContext(), "Una registrazione è in corso", Toast.LENGTH_LONG).show();
					} else if (result.indexOf("<status code=\"3\"") > 0) {
						Toast.makeText(getApplicationContext(), "Canale non disponibile", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Canale non disponibile", Toast.LENGTH_LONG).show();
				}
			} catch (Throwable e) {
			}
		}	
	}

	private class FullInfoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			try {
				// Highlights the tapped event and shows the detail dialog before the lookup
				// starts.
				selectedEventButton.setBackgroundColor(Color.RED);
				showDialog(PROGRAM_DETAIL_DIALOG_ID);
			} catch (Throwable t) {
				Log.e("FULLINFOEPGActivity", "", t);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Thread.yield();
			
			boolean toBeUpdated=false;
			DTOEvent ev = null;
			try {
				// Details are fetched only while the event has no summary; a valid answer replaces
				// the button's event and returns true so onPostExecute refreshes the dialog.
				if (selectedEventButton.event.summary == null) {
					ev = LocatorDefault.getInstance().getTvConnect().getService().getEventFullInfo(selectedEventButton.event.channel_id,	
							selectedEventButton.event.id, selectedEventButton.event.scheduled_start_time, selectedEventButton.event.scheduled_end_time);
					
					if (ev != null && !ev.isVoid && ev.name != null) {
						selectedEventButton.event = ev;
						toBeUpdated =true;
					} 							
				}
				// A void or nameless answer shows a toast and, on the UI thread, closes the dialog
				// and restores the button's background.
				if ((ev != null) &&(ev.isVoid || ev.name == null)){
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							Toast toast = Toast.makeText(EPGActivity.this,"Programma non disponibile", Toast.LENGTH_SHORT);
							toast.show();
		
							if(pdd!=null && pdd.isShowing()){
								pdd.dismiss();
								selectedEventButton.setDefaultBackground();
							}
						}						
					});
				}
				
			} catch (Throwable t) {
				Log.e(TAG, "", t);
			}
			return toBeUpdated;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result && pdd!=null && pdd.isShowing()){
				try {
					pdd.updateDialog(selectedEventButton);
				} catch (Throwable t) {
					Log.e(TAG, "", t);
				}
			}
		}

	}

	private void doBindService() {
		
		// mIsBound turns true as soon as binding is requested, while serviceEPG stays null until
		// onServiceConnected; the send methods check both.
		bindService( new Intent(this, ServiceEPG.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}


	/**
	 * Stops any previous loading, clears the rows and sends READY_TO_LOAD_CHANNELS with [selected
	 * day, HomeMenuActivity.tvConnectSelected]; the service's answers come to mMessenger.
	 */
	public void sendMessageToService(View view) {
		//blocco eventuale caricamento precedente
		sendMessageToServiceStopLoading();
		
		PhoneDaySelector daySelector = (PhoneDaySelector)findViewById(R.id.phoneDaySelector);
		Date giornoSelezionato= daySelector.getSelectedDay();
		
		if (mIsBound && serviceEPG != null) {
			try {

				// if any
				_cleanAllChannel();

				Object params[] =  new Object[]{giornoSelezionato,HomeMenuActivity.tvConnectSelected};
				// request the epg of the selected day
				Message msg = Message.obtain(null,
						ServiceEPG.READY_TO_LOAD_CHANNELS, params);
				msg.replyTo = mMessenger;
				
				serviceEPG.send(msg);

			} catch (RemoteException e) {
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Managed dialogs are built once per id here and refreshed on each show by
		// onPrepareDialog.
		switch (id) {
		case SHARE_DIALOG:

			try {
				dialog = getShareDialog();
				ShareDialog sd = (ShareDialog) dialog;
				
				sd.setParentActivity(this);
				sd.setEvent(selectedEventButton.event);
			} catch (Exception e) {
			}

			break;
		
		case PROGRAM_DETAIL_DIALOG_ID:
			try {
				dialog = getProgramDetailDialog();

				WindowManager.LayoutParams lp = dialog.getWindow()
					.getAttributes();
				// The program dialog dims what is behind it to half.
				lp.dimAmount = 0.5f;
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.getWindow().setAttributes(lp);

			} catch (Exception e) {
			}
			break;
		}

		return dialog;
	}

	protected Dialog getProgramDetailDialog() {
		Display display = getWindowManager().getDefaultDisplay();
		// The dialog is sized from the display width, and the instance is kept in pdd for later
		// updates.
		int width = display.getWidth();
		pdd = new ProgramDetailDialog(this, selectedEventButton, width);
		return pdd;
	}

	/**
	 * update dialog prior each open (important !!) onPrepare is the new onCreate
	 * 
	 * @param id
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case SHARE_DIALOG: // refresh data (epg title:start time)
			ShareDialog sd = (ShareDialog) dialog;
			sd.setParentActivity(this);
			// The share dialog is pointed at the currently selected event each time it opens.
			sd.setEvent(selectedEventButton.event);
			break;
		case PROGRAM_DETAIL_DIALOG_ID: 
			// pdd is the dialog built in getProgramDetailDialog by onCreateDialog case
			// PROGRAM_DETAIL_DIALOG_ID, so it is refreshed here each time it is shown again.
			pdd.updateDialog(selectedEventButton);
			break;
		default:
			break;
		}

	}

	/**
	 * Keeps the hours bar and the events grid scrolled together: whenever one
	 * of them is moved the other follows.
	 */
	@Override
	public void onScrollChanged(CustomScrollView v, int l, int t, int oldl, int oldt) {
		if (v == custscroll_hm_bar) {
			// scrollTo on the other view calls back here with the same position, which produces no
			// further change, so the two views do not bounce.
			custscroll_epg_hscroll.scrollTo(l, t);
		} else if (v == custscroll_epg_hscroll) {
			custscroll_hm_bar.scrollTo(l, t);
		}
	}

	
	public void scroll2OraInOnda(View view){
		PhoneDaySelector phoneDaySelector= (PhoneDaySelector)findViewById(R.id.phoneDaySelector);
		LinearLayout ln = (LinearLayout)findViewById(R.id.include_day_selector);
		// Jumping to now also closes the day selector panel.
		ln.setVisibility(LinearLayout.GONE);
		
		if(phoneDaySelector.getIndexSelectedDay()!=0){
			phoneDaySelector.setDayOfWeek(0);
			// metto un ritardo perche' altrimenti il _allineaOraInOnda() non lavorava con le due barre allineate
			new Handler().postDelayed(new Runnable() 
			{
			    public void run()
			    {
			    	_allineaOraInOnda();
			    }
			}, 500);
		}
		else{
			_allineaOraInOnda();
		}		
	}
	
	public void _allineaOraInOnda(){
		PhoneDaySelector phoneDaySelector= (PhoneDaySelector)findViewById(R.id.phoneDaySelector);
		// Only today is aligned: both views scroll to 120 minutes past the grid's start, 480 px at
		// zoom 4.
		if(phoneDaySelector.getIndexSelectedDay()==0){
			custscroll_epg_hscroll.scrollTo(zoom * 120, 0);
			custscroll_hm_bar.scrollTo(zoom * 120, 0);
		}
	}
	
	public void scroll2PrimaSerata(View view){
		PhoneDaySelector phoneDaySelector= (PhoneDaySelector)findViewById(R.id.phoneDaySelector);
		
		int minutiGiaTrascorsi=0;
		if(phoneDaySelector.getIndexSelectedDay()==0){ //e' oggi quindi devo considerare anche i minuti gia' trascorsi
			minutiGiaTrascorsi = ToolsUtilities.getMinutesFromMidnigthOf(oraRiferimento);
		}
		
		
		// x = (prime-time minutes - minutes from midnight to the reference) x zoom; with 1260 and
		// a 10:00 reference that is (1260 - 600) x 4 = 2640 px, and on other days nothing is
		// subtracted.
		int x = (ToolsUtilities.getMinutesForPrimaSerata()-minutiGiaTrascorsi)*zoom; 
		custscroll_epg_hscroll.scrollTo(x, 0);
		custscroll_hm_bar.scrollTo(x, 0);
		

	}
	
	
	 
	/**
	 * Resizes the hours bar and the event rows to the minutes shown at the
	 * current zoom (zoom pixels per minute).
	 */
	private void _updateScaleOnView() {
		
		// Applies minutes x zoom to the hours bar and every existing row; the bar starts at the
		// reference hour today and at 0 on other days.
		PhoneDaySelector _daySelector= (PhoneDaySelector)findViewById(R.id.phoneDaySelector);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				_calcolaMinutiDaVisualizzare() * zoom, LinearLayout.LayoutParams.WRAP_CONTENT,_calcolaMinutiDaVisualizzare());
		
		if (_daySelector != null) {
			hours_minutes_bar.setLayoutParams(lp);
			if(_daySelector.getIndexSelectedDay()==0)
				hours_minutes_bar.updateHoursBar(oraRiferimento.getHours());
			else
				hours_minutes_bar.updateHoursBar(0);
		}

		lp = new LinearLayout.LayoutParams(_calcolaMinutiDaVisualizzare() * zoom, rowHeight,_calcolaMinutiDaVisualizzare());
		if(hChannelsSync!=null){
			for (Long channel_id : hChannelsSync.keySet()) {
				LinearLayout row = (LinearLayout) epg_hscroll_events.findViewWithTag("EV_" + channel_id);
				if (row != null) {
					row.setLayoutParams(lp);
				}
			}
		}
	}

	/**
	 * asks the service to stop the current loading
	 */
	private void sendMessageToServiceStopLoading() {
		// Does nothing until the service is bound and connected.
		if (mIsBound && serviceEPG != null) {
			Message msg = Message.obtain(null,
					ServiceEPG.STOP_LOADING_CHANNELS);
			msg.replyTo = mMessenger;
			try {
				serviceEPG.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}
	
	public void _refreshIndicatoriItemButton(String eventId) {
		// eid=dvb:0.95.0.0,4001?event_id=14442&search_source=list_channels
		String id = eventId.substring(eventId.lastIndexOf("/") + 1);

		// The tag is the text after the last '/', or the whole string when there is none, and the
		// matching view is redrawn.
		View v = getWindow().getDecorView().findViewWithTag(id);

		if (v != null) {
			// update all
			v.invalidate();
		}
	}//end _refreshIndicatoriItemButton

	
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		
		// Returns to HomeMenuActivity with the current TV connection as "tvConnectSelected"; super
		// is not called, so this activity is not finished here.
		Bundle extras = new Bundle();
		try{
			extras.putParcelable("tvConnectSelected", LocatorDefault.getInstance().getTvConnect().getTvConnect()); 
		} catch (Throwable t) {
			Log.e(TAG, "" , t);
		}
		
		
		Intent intent = new Intent();
		intent.setClass(this, HomeMenuActivity.class);
		intent.putExtras(extras);
		startActivity(intent);

	}

	
	
}
