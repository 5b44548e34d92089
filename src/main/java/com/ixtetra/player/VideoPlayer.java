/*
 * Full-screen Android activity that plays a video file through a native renderer (DemoRenderer on
 * a GLSurfaceView_SDL) in one of three modes taken from the launching intent: live, recording, or
 * recording from local. onCreate resolves the file to play, briefly waits for it to have content,
 * then initSDL wires the renderer and a low-priority timeUpdater thread counts elapsed seconds.
 * Taps on the surface open either a live bar (channel change, share, record, channel list) or a
 * record bar (pause, stop, seek) as managed dialogs, and network work against a TVConnectDefault
 * runs in AsyncTasks. State is shared across launches and processes through files under the
 * external-storage TVConnect directory: a close flag, a seek request, saved playback status and a
 * busy marker. Several exit paths call finish() and then System.exit(0), so the process ends
 * together with the activity.
 */
package com.ixtetra.player;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miteren.multiscreen.components.InOndaListAdapter;
import com.miteren.multiscreen.components.PreferitiReminderDialog;
import com.miteren.multiscreen.phone.AbstractActivity;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOScheduledItem;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.ShareDialog;
import com.miteren.tvconnect.ng.TVConnectDefault;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class VideoPlayer extends AbstractActivity{

	/**
	 * Intent extra keys and mode values read in onCreate; when the KEY_MODE extra is absent the
	 * mode falls back to VALUE_MODE_LIVE.
	 */
	public static final String KEY_DURATION="KEY_DURATION";
	public static final String KEY_MODE="KEY_MODE";
	public static final String KEY_TVC_IP="KEY_TVC_IP";
	public static final String VALUE_MODE_LIVE="VALUE_MODE_LIVE";
	public static final String VALUE_MODE_REC="VALUE_MODE_REC";
	public static final String VALUE_MODE_REC_FROM_LOCAL="VALUE_MODE_REC_FROM_LOCAL";
	/**
	 * Client used by every channel and recording task; built from the KEY_TVC_IP extra when
	 * present, otherwise taken from LocatorDefault.
	 */
	public TVConnectDefault tvConnect=null;
	String mode=VALUE_MODE_LIVE;
	DTOScheduledItem item = null;
	static final String TAG="VIDEOPLAYER";
	/**
	 * Static loop flag for timeUpdater: set true in onCreate and cleared by onStop, the channel
	 * tasks and the seek listener, which stops the updater within about one tick.
	 */
	public static boolean running=false;
	/**
	 * Static handle to the most recently created instance, set in onCreate and not cleared
	 * anywhere in this class.
	 */
	public static VideoPlayer runningInstance=null;

	private static boolean paused=false;

	/**
	 * Static state for imgAspectRatioTouchListener, cycling 1, 2, 3 and back to 1 on each release.
	 */
	private static int current_aspect_ratio_type = 1;

	/**
	 * When set before launch, this file takes precedence over the videofilename extra and the
	 * intent data path, and cancellaFile deletes it.
	 */
	public static File fileToPlay=null;

	TableLayout controlPanel;

	public DTOChannel currentChannel;

	/**
	 * Native player bridge; it stays null until initSDL runs, which is why the callers check it or
	 * wrap calls in try.
	 */
	DemoRenderer demoRenderer;

	SeekBar mSeekBar;
	TextView currentTime;
	View imgPlay;
	View imgForward;
	View imgBackward;
	View imgAspectRatio;
	View mHideContainer;
	TextView totalTime;

	/**
	 * The UI thread captured in onCreate; here it is only used to set that thread's priority to 4.
	 */
	Thread mainThread=null;

	/**
	 * Read from the native player at the end of initSDL.
	 */
	long totalDuration;

	/**
	 * Wall-clock values are in milliseconds, while duration is in seconds, matching the seek bar
	 * range and the elapsed counter. pauseLenght accumulates the total time spent paused.
	 * startTime, duration, pauseStart and pauseLenght are written by saveStatus.
	 */
	long startTime=0;
	int duration=0;
	long pauseStart=0;
	long pauseStop=0;
	long pauseLenght=0;

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Sends a tune request and waits 100 ms before the shared shutdown, which repeats the same
	 * request and wait and then also sends the close request.
	 */
	@Override
	public void onBackPressed() {
		TVConnectDefault.tuneRequest();
		Thread
				.yield();
		try {Thread
			.sleep(100);} catch (InterruptedException e) {
			e.printStackTrace();
		}
		terminatePlay(true);
	}

	/**
	 * Shuts playback down and always ends the process. sendCloseRequest controls whether the close
	 * request is sent. Each native call has its own try, so one failure still lets the next call run.
	 */
	private void terminatePlay(boolean sendCloseRequest) {
		TVConnectDefault.tuneRequest();
		Thread
				.yield();
		try {Thread
			.sleep(100);} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (sendCloseRequest)
			ToolsUtilities.closeRequest();
		// Play, seek to 99 and exitApp run in that order, each in its own try; all three are
		// skipped when initSDL never created the renderer.
		if(demoRenderer!=null){

			try{demoRenderer.nativePlayerPlay();}catch (Throwable th) {Log.e(TAG, "", th);}
			try{
				demoRenderer.nativePlayerSeek(99);}catch (Throwable th) {Log.e(TAG, "", th);}

			try{demoRenderer.exitApp();}catch (Throwable th) {Log.e(TAG, "", th);}
		}

		try {Thread.yield();
			// Unless the file is a local recording, this waits for the file size to stop changing
			// before raising the busy marker. It samples the length every 550 ms at most 5 times,
			// so the wait is capped near 2.75 s. Example: first read 1000, second read 1000 gives
			// one 550 ms sleep. A zero-length file skips the wait, because both sizes start at 0.
			if(!VALUE_MODE_REC_FROM_LOCAL.equals(mode)){
				long oldSize=0;
				long newSize=toDelete.length();
				int conta=5;
				while(newSize!=oldSize && conta > 0){
					Log.d(TAG, newSize+"!="+oldSize);
					Thread.sleep(550);
					oldSize=newSize;
					newSize=toDelete.length();
					conta--;
				}
				Log.d(TAG, newSize+"=="+oldSize);
				setToDelete(true);}} catch (Throwable th) {Log.e(TAG, "", th);}

		// System.exit(0) right after finish() ends the process, so nothing queued after this call
		// runs.
		finish();
		System.exit(0);
	}

	/**
	 * Releases the wake lock, stops timeUpdater and deletes the played files unless the mode is a
	 * local recording, then ends the process. Any deletion error is swallowed.
	 */
	protected void onStop() {
		super.onStop();
		if(wakeLock!=null){
			wakeLock.release();
			wakeLock=null;
		}

		running=false;

		if(toDelete!=null)
			try{if(!VALUE_MODE_REC_FROM_LOCAL.equals(mode)){
				cancellaFile();
			}}catch (Throwable th) {
				}

		try {
			Thread.yield();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		System.exit(0);
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clears the close flag and any pending seek request left by an earlier session before
		// anything reads them; otherwise timeUpdater would find a stale chiuditi file and end a
		// live session on its first tick.
		resetChiuditi();
		resetSeek();
		runningInstance=this;
		// The two flags are distinct single bits, so adding them gives the same value as a bitwise
		// OR.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN+
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		running=true;
		// requestWindowFeature has to come before setContentView, which is why the layout is set
		// after the window flags.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.video_player);
		intent=getIntent();

		// The encoded path of a data URI becomes the last-resort file name, used only when neither
		// fileToPlay nor the videofilename extra supplies one.
		if(intent!=null){
			Uri uri=intent.getData();
			if(uri!=null)
				openfileFromBrowser=uri.getEncodedPath();
		}

		// deleteOnExit only acts on normal JVM termination; it is skipped for local recordings so
		// that those files are kept.
		if(fileToPlay!=null){
			if(!VALUE_MODE_REC_FROM_LOCAL.equals(intent.getStringExtra(KEY_MODE)))
				fileToPlay.deleteOnExit();
		}

		// File name precedence: the static fileToPlay, then the videofilename extra, then the
		// intent's data path.
		String tmpFileName=null;
		if(fileToPlay!=null)
			tmpFileName=fileToPlay.getAbsolutePath();
		Bundle extras=intent.getExtras();
		if(extras==null)
			extras=new Bundle();
		if(tmpFileName==null)
			tmpFileName=extras.getString("videofilename", openfileFromBrowser);
		mode=extras.getString(KEY_MODE);
		if(mode==null)
			mode=VALUE_MODE_LIVE;
		// With an explicit address a new TVConnectDefault is created for it and its SMB activity
		// is stopped, and failures there are only logged.
		String ip=extras.getString(KEY_TVC_IP);
		if(ip!=null){
			tvConnect=new TVConnectDefault(ip,false);
			try{tvConnect.stopSMBActivity();}catch (Throwable th) {Log.e(TAG, "", th);}
		}else
			tvConnect=LocatorDefault.getInstance().getTvConnect();
		// Duration in seconds. getInt yields 0 for a missing extra, and in that case timeUpdater
		// ends non-live playback as soon as elapsed exceeds 0.
		duration=extras.getInt(KEY_DURATION);
		Globals.setFileName(tmpFileName);

		// toDelete names the same file Globals now holds; terminatePlay watches it for growth and
		// cancellaFile deletes it.
		toDelete=new File(Globals.fileName);
		if(toDelete!=null){
			if(!VALUE_MODE_REC_FROM_LOCAL.equals(mode))
				toDelete.deleteOnExit();
		}
		// Polls the length up to 11 times (conta 10 down to 0) with only a yield between checks,
		// so this is a short spin rather than a timed wait. If the file is still empty afterwards,
		// a toast is shown and playback ends without a close request.
		int conta=10;
		while(new File(Globals.fileName).length()<=0 && conta >= 0){
			try {Thread.yield();} catch (Throwable th) {Log.e(TAG, "", th);}
			conta--;
		}
		if(new File(Globals.fileName).length()<=0){
			Toast.makeText(this, "Nessun segnale", Toast.LENGTH_LONG).show();
			terminatePlay(false);
		}


		// Timing restarts here; for recorded modes, onResume runs after onCreate and loadStatus
		// can overwrite these values.
		try {
			startTime=System.currentTimeMillis();
			pauseStart=0;
			pauseStop=0;
			pauseLenght=0;
			mainThread=Thread
			.currentThread();
			mainThread.setPriority(4);
			initSDL();
			// The updater runs at minimum priority and keeps looping while running is true.
			Thread th=new Thread(new timeUpdater());
			th.setPriority(Thread.MIN_PRIORITY);
			th.start();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}



	}

	/**
	 * Acquired in initSDL and released in onStop.
	 */
	private PowerManager.WakeLock wakeLock=null;
	String openfileFromBrowser="";

	/**
	 * onCreate reassigns this from getIntent() before it reads any extras.
	 */
	Intent intent=getIntent();
	/**
	 * Must run after setContentView, because it looks up the GL surface view in the layout. It
	 * acquires a dim wake lock (failures ignored), loads the native libraries, starts audio,
	 * installs the click listener and the renderer, and sizes the native side to the display.
	 */
	public void initSDL() {
			
			try {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, Globals.ApplicationName);
				wakeLock.acquire();
			} catch (Exception e) {
			}

			// The libraries load before the renderer is constructed and before nativeResize or
			// nativePlayerTotalDuration is called.
			Globals.LoadNativeLibraries();

		GLSurfaceView_SDL surfaceView=(GLSurfaceView_SDL) findViewById(R.id.glsurfaceview);

		try {
			// The AudioThread is constructed for its side effects, and the instance is not kept.
			new AudioThread(this);
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}

		surfaceView.setOnClickListener(onClickListener);
		surfaceView.setOnTouchListener(onTouchListener);
		DemoRenderer demoRenderer_=new DemoRenderer(this) ;
		demoRenderer = demoRenderer_;
		surfaceView.setRenderer(demoRenderer_);
		SurfaceHolder holder= surfaceView.getHolder();
		holder.addCallback(surfaceView);
		try{demoRenderer_.nativeResize(getWindowManager().getDefaultDisplay().getWidth(),
				getWindowManager().getDefaultDisplay().getHeight());}catch (Throwable th) {}
		
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		surfaceView.setFocusable(true);
		surfaceView.requestFocus();
		// Unlike the native calls above, this one is not wrapped, so a failure reaches onCreate's
		// catch, which only logs it.
		totalDuration=demoRenderer.nativePlayerTotalDuration();

	}

	/**
	 * Returning false leaves the touch unconsumed, so the view still delivers the click to
	 * onClickListener.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			return false;
		}
	};

	/**
	 * In live mode this shows the live bar and wires its buttons. In every other mode it shows the
	 * record bar with a play or pause icon, the total time, and a seek bar whose range is the
	 * duration in seconds.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if(VALUE_MODE_LIVE.equals(mode))
				try {
					// showDialog calls onCreateDialog only the first time for an id and reuses the
					// dialog afterwards, so liveBar is already set when the lookups below run.
					showDialog(DIALOG_LIVE_BAR);

					coloraPulsanteRegistra();
					
					liveBar.findViewById(R.id.ll_buttons);
					
					liveBar.findViewById(R.id.button_cambia).setOnClickListener(onButtonClickListener);
					liveBar.findViewById(R.id.button_condividi).setOnClickListener(onButtonClickListener);
					((Button)liveBar.findViewById(R.id.button_condividi)).setTypeface(getFont("fonts/HelveticaNeue.ttf"));
					((Button)liveBar.findViewById(R.id.button_cambia)).setTypeface(getFont("fonts/HelveticaNeue.ttf"));
					liveBar.findViewById(R.id.btn_inonda).setOnClickListener(onButtonClickListener);
					((Button)liveBar.findViewById(R.id.btn_inonda)).setTypeface(getFont("fonts/HelveticaNeue.ttf"));

					((Button)liveBar.findViewById(R.id.P_UP)).setOnClickListener(onButtonClickListener);
					((Button)liveBar.findViewById(R.id.P_UP)).setTypeface(getLargefont());
					((Button)liveBar.findViewById(R.id.P_DOWN)).setOnClickListener(onButtonClickListener);
					((Button)liveBar.findViewById(R.id.P_DOWN)).setTypeface(getLargefont());
					// The record button gets a listener only when no recording task is pending, so
					// a tap cannot start a second task while one is still running.
					liveBar.findViewById(R.id.button_registra).setOnClickListener(null);
					try{if(runningtask==null || runningtask.getStatus().equals(AsyncTask.Status.FINISHED))
					liveBar.findViewById(R.id.button_registra).setOnClickListener(onButtonClickListener);}catch (Throwable th) {}
										
					tvConnect.getCurrentChannel();
					// Shows the current channel's logical number, or 00 when no channel is known.
					try{((TextView)liveBar.findViewById(R.id.program_numero)).setTypeface(getFont("fonts/HelveticaNeueUltraLight.ttf"));((TextView)liveBar.findViewById(R.id.program_numero)).setText(tvConnect.getCurrentChannel()==null?"00":String.valueOf(tvConnect.getCurrentChannel().logical_channel_number));}catch (Throwable th) {
						Log.e(TAG, "", th);
					}
					coloraPulsanteRegistra();
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}
			else
				try {
					showDialog(DIALOG_RECORD);
					
					recordBarDialog.findViewById(R.id.btn_stop).setOnClickListener(onButtonClickListener);
					recordBarDialog.findViewById(R.id.btn_pause).setOnClickListener(onButtonClickListener);
					// Shows the play icon while the shared pause flag is set and the pause icon
					// otherwise.
					if(isPaused())
						((ImageButton)recordBarDialog.findViewById(R.id.btn_pause)).setImageResource(R.drawable.play);
					else
						((ImageButton)recordBarDialog.findViewById(R.id.btn_pause)).setImageResource(R.drawable.pausa);
					try{
						((TextView)recordBarDialog.findViewById(R.id.textViewTotal)).setText(ToolsUtilities.s2HHMMSS(duration));
					} catch (Throwable th) {
						Log.e(TAG, "", th);
					}

					// Progress is in seconds, the same unit aggiornaBarra writes from elapsed.
					try{SeekBar seekBar=(SeekBar)recordBarDialog.findViewById(R.id.progressBar1);
					seekBar.setMax(duration);
					seekBar.setOnSeekBarChangeListener(seekListenre);}catch (Throwable th) {
						Log.e(TAG, "", th);
					}
					aggiornaBarra();

				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}

		}

	};

	/**
	 * Builds each managed dialog once and stores it in the matching field that the click handlers
	 * use afterwards. An unknown id, or SHARE_DIALOG without a current event, returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch(id) {
		case SHARE_DIALOG:
			// Sharing needs a current channel that has a current event; otherwise no dialog is
			// built.
			if(tvConnect == null || tvConnect.getCurrentChannel() == null || tvConnect.getCurrentChannel().getEventNow() == null)
				dialog = null;
			else{
				Log.d(TAG, "tvConnect.getCurrentChannel().getEventNow(): " + tvConnect.getCurrentChannel().getEventNow());
				Log.d(TAG, "tvConnect.getCurrentChannel().getEventNow().thumbnail: " + tvConnect.getCurrentChannel().getEventNow().thumbnail);
	
				ShareDialog sd=getShareDialog();
				sd.setMsg(ShareDialog.MSG_STO_GUARDANDO);
	
				if(tvConnect.getCurrentChannel()!=null && tvConnect.getCurrentChannel().getEventNow()!=null)
				sd.setEvent(tvConnect.getCurrentChannel().getEventNow());
	
				// The channel logo is used as the image when the event's thumbnail is null or only
				// whitespace.
				if(tvConnect.getCurrentChannel().getEventNow().thumbnail == null || tvConnect.getCurrentChannel().getEventNow().thumbnail.trim().length() == 0)
					sd.setImage(tvConnect.getCurrentChannel().logo);
	
				dialog = sd;
				WindowManager.LayoutParams att = sd.getWindow().getAttributes();
				att.gravity = Gravity.CENTER_VERTICAL;
				sd.getWindow().setAttributes(att);
			}

			break;
		case DIALOG_REMOTE:
			dialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.remote_control_dialog);
			
			setTypeFaceGlobal(dialog.getWindow().getDecorView(),getFont("fonts/HelveticaNeueLight.ttf"));
			TextView tv=(TextView)dialog.findViewById(R.id.textViewSelectedChannel);
			
			tv.setTypeface(getFont("fonts/HelveticaNeueLight.ttf"));
			dialog.setTitle("Remote Controller");
			remoteDialog=dialog;
			break;
		case DIALOG_RECORD:
			dialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.record_toolbar);

			recordBarDialog = dialog;
			break;
		case DIALOG_LIVE_BAR:
			dialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.live_program_bar);

			liveBar = dialog;
			break;		
		case DIALOG_IN_ONDA:
			Log.d(TAG, "onCreateDialog - dialog IN ONDA");
			dialog=new Dialog(this,R.style.ThemeCustomDialog);

			// Chooses the high-resolution layout when either screen dimension exceeds 1000 pixels;
			// for example, 1280x720 gets inonda_dialog_hr, while 960x540 gets inonda_dialog.
			Resources res = getResources();
			float density  = res.getDisplayMetrics().density; 
			int h = res.getDisplayMetrics().heightPixels;
			int w = res.getDisplayMetrics().widthPixels;

			if(h<=1000 && w <=1000)
				dialog.setContentView(R.layout.inonda_dialog);
			else		
				dialog.setContentView(R.layout.inonda_dialog_hr);

			dialog.getWindow().setGravity(Gravity.TOP+Gravity.LEFT);
			
			DTOChannel[] channels=null;
			List<DTOChannel> channelList=null;

			try {
				channelList=tvConnect.getChannelsList();
			} catch (Throwable th) {
				th.printStackTrace();
			}



			// The list is copied into an array because InOndaListAdapter takes DTOChannel[].
			channels = new DTOChannel[channelList.size()];
			for(int i=0;i<channels.length;i++)			
				channels[i]=channelList.get(i);

			ListView lv_inonda= (ListView) dialog.findViewById(R.id.inonda_list);

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			InOndaListAdapter lAdapter=new InOndaListAdapter(this, channels);

			lv_inonda.setAdapter(lAdapter);
			// Tapping a row changes channel through mCurrenEventListener.
			lv_inonda.setOnItemClickListener(mCurrenEventListener);

			inondaDialog=dialog;
			break;
		}
		return dialog;
	}

	View.OnClickListener mGoneListener = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};

	View.OnClickListener mVisibleListener = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};

	/**
	 * Acts only on ACTION_UP. State 1 sends 3 and moves to 2, state 2 sends 2 and moves to 3, and
	 * state 3 sends 0 and moves back to 1. Returning true consumes every event, including
	 * ACTION_DOWN, which keeps the following UP coming to this view.
	 */
	View.OnTouchListener imgAspectRatioTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN)
				if(event.getAction()==MotionEvent.ACTION_UP){

					if (current_aspect_ratio_type==3){
						demoRenderer.nativePlayerSetAspectRatio(0);
						current_aspect_ratio_type = 1;
					}
					else if (current_aspect_ratio_type==1){
						demoRenderer.nativePlayerSetAspectRatio(3);
						current_aspect_ratio_type = 2;
					}
					else if (current_aspect_ratio_type==2){
						demoRenderer.nativePlayerSetAspectRatio(2);
						current_aspect_ratio_type = 3;
					}

				}
			return true;
		}

	};

	/**
	 * On ACTION_UP it calls nativePlayerPause when the shared flag says paused and
	 * nativePlayerPlay otherwise; unlike btn_pause, it leaves the flag and the pause timing
	 * unchanged.
	 */
	View.OnTouchListener imgPlayTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				isPaused();
			}
			else if(event.getAction()==MotionEvent.ACTION_UP){
				if (isPaused()){
					demoRenderer.nativePlayerPause();
				}
				else{
					demoRenderer.nativePlayerPlay();
				}
			}
			return true;
		}

	};

	View.OnTouchListener imgForwardTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// The condition holds only for ACTION_UP, so one tap moves the player once.
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()==MotionEvent.ACTION_UP){
				demoRenderer.nativePlayerForward();
			}
			return true;
		}

	};

	View.OnTouchListener imgBackwardTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()==MotionEvent.ACTION_UP){
				demoRenderer.nativePlayerRewind();
			}
			return true;
		}

	};

	/**
	 * Seeks the native player when the user releases the thumb, passing the raw progress value.
	 */
	SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
		public void onStopTrackingTouch(SeekBar seekBar) {
			demoRenderer.nativePlayerSeek(seekBar.getProgress());
			isPaused();
		}
	};

	/**
	 * Reads the channel number from the tag of the row's image container by dropping its first
	 * three characters; a tag such as xyz42 yields 42, which CambiaCanaleTask then tunes to. A tag
	 * shorter than three characters, or with non-digits after them, throws, and the error is only
	 * logged.
	 */
	AdapterView.OnItemClickListener mCurrenEventListener = new AdapterView.OnItemClickListener() { 
		public void  	onItemClick(AdapterView<?> l, View v, int position, long id) {
			try {
				LinearLayout fl=(LinearLayout)v.findViewById(R.id.layout_imgchannel);
				int canale= (Integer.parseInt((fl).getTag().toString().substring(3)));

				new CambiaCanaleTask().execute(canale);			
			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}
		}        

	};

	/**
	 * One handler for every button in the live bar, record bar and remote dialog, dispatched by
	 * view id. The checks are separate ifs, so after any button the digit logic at the end also
	 * runs; for non-digit ids its switch matches nothing and the remote text is written back
	 * unchanged.
	 */
	View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		public void onClick(View btn) { 
			try {
				Log.d(TAG, "CLICK "+btn);
				// When paused, it calls nativePlayerPause, clears the flag and adds the pause span
				// to pauseLenght; when playing, it calls nativePlayerPlay, sets the flag and
				// records pauseStart. Example: pausing at 10000 ms and resuming at 13500 ms adds
				// 3500.
				if(R.id.btn_pause==btn.getId()){
				try {	
					if(demoRenderer != null){
						if(isPaused()){
							demoRenderer.nativePlayerPause();
							setPaused(false);
							pauseStop=System.currentTimeMillis();
							pauseLenght+=(pauseStop-pauseStart);
						}
						else {
							demoRenderer.nativePlayerPlay();
							setPaused(true);
							pauseStart=System.currentTimeMillis();
						}
						recordBarDialog.hide();
					}
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}
				}
				if(R.id.button_cancel==btn.getId()){
					((TextView)remoteDialog.findViewById(R.id.textViewSelectedChannel)).setText("");
					remoteDialog.hide();
				}
				// trim drops the single space written when the keypad opens. An empty or
				// non-numeric entry throws before shutdown is called, so the failure is only
				// logged and nothing else happens.
				if(R.id.button_ok==btn.getId()){				
					try {
						Log.d(TAG, "button_ok");
						String scanale=((TextView)remoteDialog.findViewById(R.id.textViewSelectedChannel)).getText().toString();
						int canale=(Integer.parseInt(scanale.trim()));
						tvConnect.shutdown();
							new CambiaCanaleTask().execute(canale);
						if(liveBar!=null)
							liveBar.hide();
						Thread
						.yield();						
					} catch (Throwable th) {
						Log.e(TAG, "", th);
					}
				}

				// The client is shut down before the task starts, and the task's result decides
				// whether the player ends.
				if(R.id.P_UP==btn.getId()){
					try {
						tvConnect.shutdown();
						new CanaleAvantiTask().execute();

						if(liveBar!=null)
							liveBar.hide();
						Thread
						.yield();						

					} catch (Throwable th) {
						Log.e(TAG, "", th);
					}
				}

				if(R.id.P_DOWN==btn.getId()){
					try {
						tvConnect.shutdown();
						new CanaleIndietroTask().execute();					
						if(liveBar!=null)
							liveBar.hide();
						Thread
						.yield();						
					} catch (Throwable th) {
						Log.e(TAG, "", th);
					}
				}

				// Returns early while a start or stop task is pending, which also skips
				// liveBar.hide(). Otherwise it stops a recording in progress or starts a new one,
				// keeps the task in runningtask so the button's colour and listener follow it, and
				// disables the button.
				if(R.id.button_registra==btn.getId()){
					try{
						if(runningtask!=null && !runningtask.getStatus().equals(AsyncTask.Status.FINISHED))
							return;
						
						if(tvConnect.isRecordingInProgress()){
							StopRegistrazioneTask task=new StopRegistrazioneTask();
							task.execute();						
							runningtask=task;
						}else {
							AvviaRegistrazioneTask task=new AvviaRegistrazioneTask();
							task.execute();
							runningtask=task;
							}
						
						Button btn_rec = ((Button)findViewById(R.id.button_registra));
						
						if(btn_rec != null)
							btn_rec.setEnabled(false);							
					} catch (Throwable th) {
						Log.e(TAG, "", th);
					}
					liveBar.hide();

				}
				if(R.id.btn_stop==btn.getId()){

					terminatePlay(true);
				}
				
			// Opens the dialog only for a non-empty channel list, then rebuilds the adapter from a
			// fresh list on every tap, because onCreateDialog builds the list only the first time.
			if(R.id.btn_inonda==btn.getId()){
				try {					
					List<DTOChannel> channelList = tvConnect.getChannelsList();
					if(channelList!=null && channelList.size()!=0){
					
						showDialog(DIALOG_IN_ONDA);

					try {channelList = tvConnect.getChannelsList();} catch (Throwable e) { e.printStackTrace();}

					DTOChannel[] channels = new DTOChannel[channelList.size()];
					for(int i=0;i<channels.length;i++)			
						channels[i]=channelList.get(i);


					ListView lv_inonda= (ListView) inondaDialog.findViewById(R.id.inonda_list);

					InOndaListAdapter lAdapter=new InOndaListAdapter(VideoPlayer.this, channels);


					lv_inonda.setAdapter(lAdapter);
					lv_inonda.setOnItemClickListener(mCurrenEventListener);
					}else Toast.makeText(VideoPlayer.this.getApplicationContext(), "Lista canali non disponibile", Toast.LENGTH_SHORT).show();
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}

			}
			
			// When onCreateDialog returns null for lack of event data, no dialog appears.
			if(R.id.button_condividi==btn.getId()){
				try{
					showDialog(SHARE_DIALOG);
				}catch(Exception e){
					Log.e(TAG, e.getMessage());
				}
			}
			
				// Opens the remote keypad with a 0.7 dim behind it, routes every key back to this
				// handler, and resets the entry to a single space.
				if(R.id.button_cambia==btn.getId()){					

					showDialog(DIALOG_REMOTE);
					WindowManager.LayoutParams lp = remoteDialog.getWindow().getAttributes();
					lp.dimAmount= 0.7f;
					remoteDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					remoteDialog.getWindow().setAttributes(lp);
					remoteDialog.findViewById(R.id.button0).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button1).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button2).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button3).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button4).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button5).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button6).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button7).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button8).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button9).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button_ok).setOnClickListener(onButtonClickListener);
					remoteDialog.findViewById(R.id.button_cancel).setOnClickListener(onButtonClickListener);
					((TextView)remoteDialog.findViewById(R.id.textViewSelectedChannel)).setText(" ");
				}

				String s="";
				TextView tv=null;
				if(remoteDialog!=null){
					tv=((TextView)remoteDialog.findViewById(R.id.textViewSelectedChannel));
					if(tv.getText()!=null)
						s=tv.getText().toString();
				}
				// Caps the entry: once the text is longer than 4 characters, further digits are
				// ignored. Starting from the single space, taps give " 1", " 12", " 123", " 1234",
				// and a fifth digit is dropped, so at most four digits can be entered.
				if(s.length()>4)
					Log.d(TAG, "s.length()>4 ");
				else {
					switch(btn.getId()) {
					case R.id.button1:
						s+="1";
						break;
					case R.id.button2:
						s+="2";
						break;
					case R.id.button3:
						s+="3";
						break;
					case R.id.button4:
						s+="4";
						break;
					case R.id.button5:
						s+="5";
						break;
					case R.id.button6:
						s+="6";
						break;
					case R.id.button7:
						s+="7";
						break;
					case R.id.button8:
						s+="8";
						break;
					case R.id.button9:
						s+="9";
						break;
					case R.id.button0:
						s+="0";
						break;
						}
					if(tv!=null)
						tv.setText(s);
				}

			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}
		}

	};
	/**
	 * Tracks pauses made through pause(), separately from the shared TVConnectDefault flag;
	 * restart() resumes only when pause() set it.
	 */
	boolean inpause=false;

	public void pause() {
		try {
			demoRenderer.nativePlayerPause();
			inpause=true;
		} catch (Throwable th) {}
	}
	public void restart(){

		if(inpause)
			try {
				demoRenderer.nativePlayerPlay();
				inpause=false;
			} catch (Throwable th) {}
	}
	/**
	 * Runs the renderer seek and exitApp steps of terminatePlay without the initial play call, and
	 * leaves the activity and the process running.
	 */
	public void closePlayer(){
		if(demoRenderer!=null){

			try{
			demoRenderer.nativePlayerSeek(99);}catch (Throwable th) {Log.e(TAG, "", th);}
		}
		if(demoRenderer!=null)
			try{demoRenderer.exitApp();}catch (Throwable th) {Log.e(TAG, "", th);}
	}

	/**
	 * Seconds of playback counted by timeUpdater. It is -1 until the counter or loadStatus sets
	 * it, and the seek listener overwrites it with the chosen position before saving.
	 */
	long elapsed=-1;
	/**
	 * The latest start or stop recording task; any status other than FINISHED blocks new recording
	 * taps and greys the record button.
	 */
	AsyncTask runningtask=null;

	/**
	 * Starts a recording off the UI thread. onPostExecute shows a toast for a null result and for
	 * status codes 0 and 4, and any exception while showing them is dropped.
	 */
	public class AvviaRegistrazioneTask extends AsyncTask<Void, Void, DTOScheduledItem> {
		protected DTOScheduledItem doInBackground(Void... params) {
			DTOScheduledItem res=null;
			try {
				res= tvConnect.startRecording();
			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}
			return res;
		}

		protected void onPostExecute(DTOScheduledItem result) {
			try {
				if(result==null)
					Toast.makeText(getApplicationContext(), "Errore di collegamento", Toast.LENGTH_SHORT).show();
				if("0".equals(result.status_code))
					Toast.makeText(getApplicationContext(), "Registrazione impostata correttamente", Toast.LENGTH_SHORT).show();
				if("4".equals(result.status_code))
					Toast.makeText(getApplicationContext(), "Conflitto con un'altra registrazione", Toast.LENGTH_SHORT).show();


			} catch (Throwable th) {}

		}

	}
	/**
	 * Hides the dialogs and clears running before tuning, so timeUpdater stops whether or not the
	 * change succeeds. A response containing status code 0 ends the player without a close
	 * request. Codes 5 and 3 show toasts and leave the player open, and a null response shows the
	 * same toast as code 3. A tag only counts when indexOf finds it after the first character.
	 */
	public class CambiaCanaleTask extends AsyncTask<Integer, Void, String> {
		protected String doInBackground(Integer... canale) {
			String res=null;
			try {
				closeDialogs();
				running=false;
				res=tvConnect.setChannel(canale[0]);
			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}
			return res;
		}
		protected void onPostExecute(String result) {
			if(result!=null){
				if(result.indexOf("<status code=\"0\"")>0){
					terminatePlay(false);
				}else
					if(result.indexOf("<status code=\"5\"")>0)
						Toast.makeText(getApplicationContext(), "Una registrazione è in corso", Toast.LENGTH_LONG).show();
					else if(result.indexOf("<status code=\"3\"")>0)
						Toast.makeText(getApplicationContext(), "Canale non disponibile", Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(getApplicationContext(), "Canale non disponibile", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same flow and result handling as CambiaCanaleTask, but it asks the client for the next
	 * channel.
	 */
	public class CanaleAvantiTask extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... params) {
			String res=null;
			try {
				closeDialogs();
				running=false;
				res=tvConnect.channelUp();
			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}
			return res;
		}
		protected void onPostExecute(String result) {
			if(result!=null){
				if(result.indexOf("<status code=\"0\"")>0){
					terminatePlay(false);
				}else
					if(result.indexOf("<status code=\"5\"")>0)
						Toast.makeText(getApplicationContext(), "Una registrazione è in corso", Toast.LENGTH_LONG).show();
					else if(result.indexOf("<status code=\"3\"")>0)
						Toast.makeText(getApplicationContext(), "Canale non disponibile", Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(getApplicationContext(), "Canale non disponibile", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same flow and result handling as CambiaCanaleTask, but it asks the client for the previous
	 * channel.
	 */
	public class CanaleIndietroTask extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... params) {
			String res=null;
			try {
				closeDialogs();
				running=false;
				res=tvConnect.channelDown();
			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}
			return res;
		}
		protected void onPostExecute(String result) {
			if(result!=null){
				if(result.indexOf("<status code=\"0\"")>0){
					terminatePlay(false);
				}else
					if(result.indexOf("<status code=\"5\"")>0)
						Toast.makeText(getApplicationContext(), "Una registrazione è in corso", Toast.LENGTH_LONG).show();
					else if(result.indexOf("<status code=\"3\"")>0)
						Toast.makeText(getApplicationContext(), "Canale non disponibile", Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(getApplicationContext(), "Canale non disponibile", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Tunes by channel id. Unlike the other channel tasks, it calls shutdown itself, leaves
	 * running and the dialogs alone, and wraps its result handling in a catch; cambiaCanaleById
	 * starts it.
	 */
	public class CambiaCanaleByIdTask extends AsyncTask<Long, Void, String> {
		protected String doInBackground(Long... canale) {
			String res=null;
			try {
				tvConnect.shutdown();
				res=tvConnect.setChannelById(canale[0]);
			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}
			return res;
		}
		protected void onPostExecute(String result) {
			try {
				if(result!=null){
					if(result.indexOf("<status code=\"0\"")>0){
						terminatePlay(false);
					}else
						if(result.indexOf("<status code=\"5\"")>0)
							Toast.makeText(getApplicationContext(), "Una registrazione è in corso", Toast.LENGTH_LONG).show();
						else if(result.indexOf("<status code=\"3\"")>0)
							Toast.makeText(getApplicationContext(), "Canale non disponibile", Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(getApplicationContext(), "Canale non disponibile", Toast.LENGTH_LONG).show();
			} catch (Throwable th) {}

		}
	}

	/** Called from the channel-change tasks' threads: the dialogs are hidden on the UI thread. */
	void closeDialogs(){
		runOnUiThread(new Runnable() {
			public void run() {
				// Each hide has its own catch, so a failure on one dialog does not keep the others
				// open.
				try {
					if(remoteDialog!=null)
						remoteDialog.hide();
				} catch (Throwable th) {}

				try {
					if(recordBarDialog!=null)
						recordBarDialog.hide();
				} catch (Throwable th) {}
				try {
					if(inondaDialog!=null)
						inondaDialog.hide();
				} catch (Throwable th) {}
			}
		});
	}

	/**
	 * The result stays null because stopRecording's return value is not kept, and the toast
	 * appears whatever the outcome.
	 */
	public class StopRegistrazioneTask extends AsyncTask<Void, Void, DTOScheduledItem> {
		protected DTOScheduledItem doInBackground(Void... params) {
			DTOScheduledItem res=null;
			try {
				tvConnect.stopRecording();
			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}
			return res;
		}

		protected void onPostExecute(DTOScheduledItem result) {
			try {
				Toast.makeText(getApplicationContext(), "Stop", Toast.LENGTH_SHORT).show();
			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}

		}

	}

	/**
	 * Ticks about once per second while running is true. In live mode the chiuditi file ends
	 * playback. In the other modes, while not paused, it adds whole seconds since the previous
	 * tick to elapsed, ends playback through onBackPressed once elapsed exceeds duration, and
	 * refreshes the record bar. Because of integer division, ticks 1000 ms apart add 1, and a 1999
	 * ms gap also adds 1.
	 */
	private class timeUpdater implements Runnable{

		public void run() {
			long now=0;
			long lastEl=-1;
			while(running){
				try {
					

					// now is sampled before the one-second sleep, so each step measures the gap
					// between two earlier samples rather than the sleep just taken.
					now=System.currentTimeMillis();
					
					if(VALUE_MODE_LIVE.equals(mode)){
						if(isChiuditi())
							terminatePlay(false);
					}
					
					Thread.sleep(1000);


					if(!running)
						break;

					if((!isPaused() && !VALUE_MODE_LIVE.equals(mode))){
						// The first counted tick only records lastEl, so elapsed starts moving on
						// the second one.
						if(lastEl>0)
							elapsed=elapsed+((now-lastEl)/1000);
						lastEl=now;

						if(!running)
							break;
						if(elapsed>duration){
							onBackPressed();
							continue;
						}
						if(recordBarDialog==null)
							continue;

							if(!running)
								break;
							aggiornaBarra();
					}
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}}
		}}

	/**
	 * Posts to the UI thread and updates the elapsed label through s2HHMMSS and the seek bar
	 * position, each in its own try. The long elapsed is cast to int for both.
	 */
	private void aggiornaBarra(){
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					
					if(recordBarDialog!=null){

						TextView tv=(TextView)recordBarDialog.findViewById(R.id.textViewElapsed);
						if(tv!=null)
							tv.setText(ToolsUtilities.s2HHMMSS((int)elapsed));
					}
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}
				try {
					if(recordBarDialog!=null){
						SeekBar seekBar=(SeekBar)recordBarDialog.findViewById(R.id.progressBar1);
						if(seekBar!=null)
							seekBar.setProgress((int)elapsed);
					}
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}
			}});

	}
	/**
	 * On release, progress becomes a fraction of duration (300 of 1200 gives 0.25) and is written
	 * to the seek file rather than applied to the renderer. The listener then stops the updater,
	 * sends a tune request, deletes the played files, saves status with elapsed set to the chosen
	 * second, and finishes. With a duration of 0, the float division gives NaN for progress 0, and
	 * that is what gets written.
	 */
	SeekBar.OnSeekBarChangeListener seekListenre = new SeekBar.OnSeekBarChangeListener(){

		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress=seekBar.getProgress();

			float pos=((float)progress/duration);
			running=false;
			Log.d(TAG,"pos "+pos);
			requestSeek(pos);
			TVConnectDefault.tuneRequest();
			cancellaFile();
			elapsed=progress;
			saveStatus();
			finish();
		}
	};

	/**
	 * Ends the process once the normal destroy callbacks have run.
	 */
	protected void onDestroy() {
		super.onDestroy();
		System.exit(0);
	}

	/**
	 * Each field is set by onCreateDialog the first time its id is shown and is null until then,
	 * so the users either check for null or catch.
	 */
	private Dialog remoteDialog=null;
	private Dialog recordBarDialog=null;
	private Dialog inondaDialog=null;
	private Dialog liveBar=null;
	/**
	 * Ids passed to showDialog; SHARE_DIALOG is inherited from a superclass.
	 */
	private final static int DIALOG_REMOTE=1;
	private final static int DIALOG_RECORD=2;
	private final static int DIALOG_LIVE_BAR=3;
	private final static int DIALOG_IN_ONDA=4;

	/**
	 * In the recorded modes it deletes the played files, and local recordings also save their
	 * position. Every mode then finishes, so leaving the screen ends the player.
	 */
	protected void onPause() {
		super.onPause();
		Log.d(TAG,"onPause");
		if(VALUE_MODE_REC.equals(mode) || VALUE_MODE_REC_FROM_LOCAL.equals(mode))
			cancellaFile();
		if(VALUE_MODE_REC_FROM_LOCAL.equals(mode))
			saveStatus();
		finish();
	}

	/**
	 * Clears the busy marker and asks the client to refresh the current channel. For non-live
	 * modes it restores the saved status and syncs the native player: when the shared flag says
	 * paused, it calls nativePlayerPlay after 6 s on a background thread; otherwise it calls
	 * nativePlayerPause at once.
	 */
	protected void onResume() {
		Log.d(TAG,"onResume");
		
		super.onResume();
		
		setToDelete(false);

		try {
			tvConnect.asyncRefreshCurrentChannel();
		} catch (Throwable e) {}
		
		System.gc();
		Thread.yield();

		Log.d(TAG,"onResume");
		if(!VALUE_MODE_LIVE.equals(mode)){
			try {
				Thread.sleep(100);
			} catch (Throwable e) {}
			if(VALUE_MODE_REC_FROM_LOCAL.equals(mode) || VALUE_MODE_REC.equals(mode)){
				loadStatus();
			}

			if(recordBarDialog!=null)
			recordBarDialog.hide();
				if(isPaused()){
					// pauseStart is reset to now, so the next resume measures the pause from this
					// point.
					pauseStart=System.currentTimeMillis();
					Runnable r=new Runnable() {
						public void run() {
							try {
								Thread.sleep(6000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							demoRenderer.nativePlayerPlay();									
						}};
					Thread th=new Thread(r);
					th.setPriority(Thread.MIN_PRIORITY);
					th.start();

				}else{
					
					demoRenderer.nativePlayerPause();
					

				}
		}
	}

	/**
	 * Status file in TVConnect/tmp on external storage. The directory is created if it is missing,
	 * and null is returned only if that setup throws.
	 */
	static File getStatusFile() {
		File res = null;
		try {
			File dir = new File(
					Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/TVConnect/tmp");
			dir.mkdirs();
			dir.mkdir();
			res = new File(dir, "vps.tvc");
		} catch (Throwable th) {
		}
		return res;
	}


	/**
	 * Reads the fields in exactly the order saveStatus writes them: elapsed, duration, save time
	 * (discarded), startTime, pauseStart, pauseLenght, so changing either method alone breaks the
	 * format. It returns quietly when the file is absent or unreadable, and a truncated file
	 * leaves only the fields read so far updated.
	 */
	void loadStatus(){

		File f=getStatusFile();
		if(!(f.exists() && f.canRead()))
			return;
		FileInputStream fileIn = null;
		ObjectInputStream objIn = null;

		try{

			Log.d(TAG,"loadStatus "+f);

			fileIn = new FileInputStream (f);
			objIn = new ObjectInputStream (fileIn);

			elapsed = objIn.readLong();
			duration = objIn.readInt();
			objIn.readLong(); // the save time
			startTime= objIn.readLong();
			
			Log.d(TAG,"elapsed "+elapsed);

			// A negative saved value, such as the initial -1, is clamped to 0.
			if(elapsed<0)
				elapsed=0;

			pauseStart = objIn.readLong();
			pauseLenght = objIn.readLong();

			// When not paused, saveStatus stored the save time in the pauseStart slot, so the span
			// added here is the time between saving and loading; saved at 50000 ms and loaded at
			// 58000 ms adds 8000.
			if(!isPaused()){
				pauseStop=System.currentTimeMillis();
				pauseLenght+=(pauseStop-pauseStart);				
			}

		}catch(Throwable t){
			Log.e(TAG, "", t);
		}finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Throwable t) {}
			}
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (Throwable t) {}
			}

		}

	}
	/**
	 * Overwrites the status file; the write order must match what loadStatus reads.
	 */
	void saveStatus(){
		FileOutputStream fileOut = null;
		ObjectOutputStream objOut = null;
		File f=getStatusFile();

		try{

			Log.d(TAG,"Saving "+f);

			fileOut = new FileOutputStream (f);
			objOut = new ObjectOutputStream (fileOut);

			Log.d(TAG,"elapsed "+elapsed);

			objOut.writeLong(elapsed);
			objOut.writeInt(duration);
			objOut.writeLong(System.currentTimeMillis());
			objOut.writeLong(startTime);
			// While playing, the current time goes into the pauseStart slot so that loadStatus can
			// measure the time away.
			if(isPaused())
				objOut.writeLong(pauseStart);
			else
				objOut.writeLong(System.currentTimeMillis());

			objOut.writeLong(pauseLenght);

		}catch(Throwable t){
			Log.e(TAG, "", t);
		}finally {
			if (objOut != null) {
				try {
					objOut.close();
				} catch (Throwable t) {}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (Throwable t) {}
			}

		}
	}

	/**
	 * Removes the saved status; deleteQuietly reports no error when the file is missing.
	 */
	public static void deleteStatus() {
		FileUtils.deleteQuietly(getStatusFile());
	}

	/**
	 * Creates the flag file that timeUpdater polls in live mode, so a live player ends within
	 * about a second of it appearing. Because it is static and file based, it works without a
	 * reference to the running instance.
	 */
	public static void chiuditi(){
		try {
			File f=new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/TVConnect/chiuditi");
			if(!f.exists())
				f.createNewFile();
		} catch (Throwable th) {Log.e(TAG, "", th);}
	}

	/**
	 * onCreate calls this first, so a flag left from earlier does not close the new session.
	 */
	public static void resetChiuditi(){
		try {
			File f=new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/TVConnect/chiuditi");
			FileUtils.deleteQuietly(f);

		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
	}
	
	/**
	 * Returns false when the file is absent and also on any error.
	 */
	public static boolean isChiuditi(){
		boolean res=false;
		try {
			res=new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/TVConnect/chiuditi").exists();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		return res;
	}
	
	/**
	 * Three looks for the record button: a pending task shows the disabled icon with "...", a
	 * recording in progress shows stop, and otherwise it shows registra. Errors, including a
	 * liveBar that has not been created yet, are swallowed.
	 */
	private void coloraPulsanteRegistra(){
		try{			
			if(runningtask!=null && !runningtask.getStatus().equals(AsyncTask.Status.FINISHED)){
				((Button)liveBar.findViewById(R.id.button_registra)).setBackgroundResource(R.drawable.icn_start_rec_diabled);
				((Button)liveBar.findViewById(R.id.button_registra)).setTextColor(Color.GRAY);
				((Button)liveBar.findViewById(R.id.button_registra)).setText("...");
			}
			else
			if(tvConnect.isRecordingInProgress()){
				((Button)liveBar.findViewById(R.id.button_registra)).setBackgroundResource(R.drawable.icn_stop_rec);
				((Button)liveBar.findViewById(R.id.button_registra)).setTextColor(Color.WHITE);
				((Button)liveBar.findViewById(R.id.button_registra)).setText("stop");
			}else{
				((Button)liveBar.findViewById(R.id.button_registra)).setBackgroundResource(R.drawable.icn_start_rec);
				((Button)liveBar.findViewById(R.id.button_registra)).setTextColor(Color.WHITE);
				((Button)liveBar.findViewById(R.id.button_registra)).setText("registra");
			}
		}catch (Throwable th) {}
	}

	/**
	 * The pause state lives in TVConnectDefault rather than in this class, so every reader of that
	 * static flag sees the same value.
	 */
	private static boolean isPaused() {
		return TVConnectDefault.isPausePlay();
	}

	private static void setPaused(boolean paused) {
		if(paused)
			TVConnectDefault.pausePlay();
		else
			TVConnectDefault.resePausePlay();
	}

	/**
	 * Creates the reminder dialog lazily with tvcName, which initialize fills in on a worker
	 * thread, then defers to the parent.
	 */
	@Override
	protected void showOrUpdateReminderDialog() {
		if(reminderDialog==null)
			reminderDialog = new PreferitiReminderDialog(tvcName,tvConnect,this);

		super.showOrUpdateReminderDialog();
	}

	/**
	 * Fetches the name on a worker thread and then runs the parent initialize on the UI thread, so
	 * the parent setup happens only after the lookup, whether or not it succeeded.
	 */
	protected void initialize() {
		new Thread(new Runnable() {
			public void run() {
				try {
					tvcName = tvConnect.getTvConnect().composeName();
				} catch (Throwable th) {}
				runOnUiThread(new Runnable() {
					public void run() {
				try {
					VideoPlayer.super.initialize();
				} catch (Throwable th) {}
					}});
			}}).start();
	}

	// The seek position is handed over through a file on external storage.
	public void requestSeek(float pos) {
		// Writes a single float through ObjectOutputStream, replacing any earlier request;
		// seekRequested reads it back with the matching readFloat.
		File f=new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/TVConnect/seek");
		FileOutputStream fileOut = null;
		ObjectOutputStream objOut = null;

		try{
			fileOut = new FileOutputStream (f);
			objOut = new ObjectOutputStream (fileOut);

			objOut.writeFloat(pos);
			objOut.flush();

			fileOut.flush();
		}catch(Throwable t){
			Log.e(TAG, "", t);
		}finally {
			if (objOut != null) {
				try {
					objOut.close();
				} catch (Throwable t) {}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (Throwable t) {}
			}

		}
	}

	/**
	 * Returns -1 when no seek file exists or it cannot be read, and otherwise the stored fraction;
	 * resetSeek, called from onCreate, deletes the file.
	 */
	public static float seekRequested(){

		File f=new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/TVConnect/seek");
		if(!f.exists())
			return -1;
		FileInputStream fileIn = null;
		ObjectInputStream objIn = null;

		try{

			fileIn = new FileInputStream (f);
			objIn = new ObjectInputStream (fileIn);

			return objIn.readFloat();
		}catch(Throwable t){
			Log.e(TAG, "", t);
		}finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Throwable t) {}
			}
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (Throwable t) {}
			}

		}


		return -1;
	}

	public static void resetSeek() {
			
			try {
		File f = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/TVConnect/seek");
		
			FileUtils.deleteQuietly(f);
		
		f.delete();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
}

	public void cambiaCanaleById(Long canale) {
		new CambiaCanaleByIdTask().execute(canale);
	}

	/**
	 * Deletes both the static fileToPlay and toDelete, each in its own try; deleteQuietly ignores
	 * a null or missing file.
	 */
	public void cancellaFile() {
		Log.d(TAG,"cancellaFile "+fileToPlay);
		try{
			FileUtils.deleteQuietly(fileToPlay);
		Log.d(TAG,"deleted "+fileToPlay);}
		catch(Throwable th){}
		
		try{
			FileUtils.deleteQuietly(toDelete);
		Log.d(TAG,"deleted "+toDelete);}
		catch(Throwable th){}
	}
	
	/**
	 * The resolved playback file, set in onCreate from Globals.fileName.
	 */
	private File toDelete;
	
	/**
	 * Marker file todelete.tvc, kept in the same directory as the status file.
	 */
	static File gettoDeleteFile() {
		File res = null;
		try {
			File dir = new File(
					Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/TVConnect/tmp");
			dir.mkdirs();
			dir.mkdir();
			res = new File(dir, "todelete.tvc");
		} catch (Throwable th) {
		}
		return res;
	}

	/**
	 * true creates the marker (terminatePlay does this after the file stops growing), and false
	 * removes it (onResume does this).
	 */
	public static void setToDelete(boolean busy){
		try{File f=gettoDeleteFile();
		if(busy)
			f.createNewFile();
		else
			FileUtils.deleteQuietly(f);}catch (Throwable th) {
			}
	}
	
	/**
	 * Reports whether the marker exists; if the check throws, it removes the marker and reports
	 * false.
	 */
	public static boolean isToDelete(){
		boolean res=false;
		try{res=gettoDeleteFile().exists();}catch (Throwable th) {
			setToDelete(false);
		}
		return res; 
	}

}
