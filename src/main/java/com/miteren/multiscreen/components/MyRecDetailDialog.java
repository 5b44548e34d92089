/*
 * Shows a full-screen, bottom-anchored dialog with the details of one recording, and drives its
 * download, local deletion and schedule cancellation. updateDialog rebuilds the whole layout every
 * time it runs, and scaricamelo and the progress thread call it again through refreshStatus so the
 * view follows the download state. The selected recording lives in a static field that
 * MyRecDialogButtons reads while it is inflated, so the field must be set before setContentView. A
 * ProgressUpdater thread polls the growing download file and writes the percentage and bar
 * progress. Dismissing the dialog or starting a new download sets the updater's stopUpdate flag to
 * end that polling.
 */
package com.miteren.multiscreen.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask.Status;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miteren.multiscreen.phone.AbstractActivity;
import com.miteren.multiscreen.phone.RecActivity;
import com.miteren.multiscreen.task.DownloadFilesTask;
import com.miteren.task.DownloadRecTask;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.utils.LiveExplorer;

import org.apache.commons.io.FileUtils;

public class MyRecDetailDialog extends Dialog {
	private static final String TAG = "MyRecDetailDialog";
	
	/**
	 * Static so MyRecDialogButtons can read it during inflation; every constructor and
	 * updateDialog call overwrites it for all instances.
	 */
	public static DTORecording myrecSelected = null;

	MyRecDialogButtons dialogButtons = null; 

	private ProgressBar progressBar;
	/**
	 * Runnable of the current polling thread; updateDialog starts a new one only when this is null
	 * or its run has returned (terminato).
	 */
	ProgressUpdater pu = null;

	/**
	 * Bytes written so far divided by 1000, set by the updater thread.
	 */
	int progressVal = 0;
	/**
	 * Percentage from 0 to 100, computed off the UI thread and read by the posted text update.
	 */
	private int progressPerc;
	private TextView txtPerc;
	/**
	 * Display width in pixels, read once and applied as the minimum width of each rebuilt button
	 * bar.
	 */
	private int width;
	/**
	 * The theme argument is not used; the translucent no-title theme is always passed up.
	 * updateDialog reads parentActivity's displayRegistrati flag, so the context is cast to
	 * RecActivity here.
	 */
	public MyRecDetailDialog(final Context context, int theme, DTORecording myrecSelected) {
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		try {
			parentActivity = (RecActivity) context;
		} catch (Exception e1){
			Log.e("","ERROR no recActivity!");
		}
		// Requested before updateDialog calls setContentView, because window features must be set
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		getWindow().setGravity(Gravity.BOTTOM);

		this.myrecSelected = myrecSelected;

		this.updateDialog(myrecSelected);

		// Ends the current polling loop when the dialog closes; the thread sees the flag after its
		// current sleep, within about 850 ms.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d(TAG, "onDismiss");
				if (pu != null) {
					pu.stopUpdate = true;
				}
			}
		});
	}
	Context context;

	private RecActivity parentActivity;

	/**
	 * Rebuilds the layout from scratch, so views from an earlier call are replaced. The static
	 * field is set first because inflating the layout constructs MyRecDialogButtons, which uses it
	 * to decide whether the download button exists and what it says.
	 */
	public void updateDialog(DTORecording myrecSelected) {
		Log.d(TAG, "updateDialog");
		this.myrecSelected = myrecSelected;
		setContentView(R.layout.myrec_detail_dialog);
		dialogButtons = (MyRecDialogButtons)findViewById(R.id.myrecDialogButtons);
		dialogButtons.setMinimumWidth(width);

		if (dialogButtons != null) {
			dialogButtons.detailDialog = MyRecDetailDialog.this;
		}
		// When displayRegistrati is false, the bar is replaced by the single cancel-schedule
		// button.
		if (!parentActivity.displayRegistrati) {
			dialogButtons.addComponentsDaRegistrare();
		}
		LinearLayout layout = (LinearLayout)findViewById(R.id.myrec_detail_dialog);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		layout.setLayoutParams(params);
		if(myrecSelected != null){
			ImageView image = (ImageView)findViewById(R.id.myrec_imgchannel);
			image.setBackgroundResource(R.color.transparent);
			image.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams imageParams= new LinearLayout.LayoutParams(100, 80); 
			imageParams.leftMargin = 2;
			imageParams.rightMargin = 2;
			imageParams.topMargin = 2;
			imageParams.bottomMargin = 2;
			image.setLayoutParams(imageParams);			
			// A screenshot containing "http" is fetched asynchronously into the image view; any
			// other value is treated as a local file path.
			if (myrecSelected.screenshot != null && myrecSelected.screenshot.contains("http")) {
				DTOEvent dto = new DTOEvent();
				dto.thumbnail = myrecSelected.screenshot;
				new DownloadFilesTask(image).execute(dto);
			} else {
				Log.d(TAG, "myrecSelected.screenshot "+myrecSelected.screenshot);
				Drawable drawableFromFullPath = ToolsUtilities.getDrawableFromFullPath(myrecSelected.screenshot);
				image.setImageDrawable(drawableFromFullPath);
				Log.d(TAG, "image.setImageDrawable "+drawableFromFullPath);
			}
			TextView text_title_prog = (TextView)findViewById(R.id.myrec_title_prog);
			text_title_prog.setText(myrecSelected.name);
			text_title_prog.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueBold.ttf", getContext()),Typeface.BOLD);
			text_title_prog.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
			text_title_prog.setTextColor(Color.rgb(173, 169, 164));

			TextView text_description_prog = (TextView)findViewById(R.id.myrec_description_prog);
			text_description_prog.setText(myrecSelected.longDescription);
			text_description_prog.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueLight.ttf", getContext()),Typeface.NORMAL);
			text_description_prog.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
			text_description_prog.setTextColor(Color.rgb(173, 169, 164));


			TextView text_actors_prog = (TextView)findViewById(R.id.myrec_actors_prog);
			text_actors_prog.setText(myrecSelected.getFullActorsCommaSeparated());
			text_actors_prog.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueBold.ttf", getContext()),Typeface.BOLD);
			text_actors_prog.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
			text_actors_prog.setTextColor(Color.rgb(173, 169, 164));

			// A download counts as in progress when a task is registered for this recording and
			// has not reached FINISHED, so both PENDING and RUNNING count.
			DownloadRecTask instance = DownloadRecTask.getInstance(myrecSelected);
			final boolean inDownload = instance != null && !Status.FINISHED.equals(instance.getStatus());
			if (inDownload) {
				LinearLayout layoutDownload = new LinearLayout(context);
				LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				layoutDownload.setOrientation(LinearLayout.VERTICAL);
				layoutDownload.setLayoutParams(lp);
				layoutDownload.setBackgroundDrawable(null);	
				
				txtPerc = new TextView(context);
				txtPerc.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeue.ttf", context));
				txtPerc.setTextSize(20); 	
				txtPerc.setText(" ");
				LinearLayout.LayoutParams lp1 =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				txtPerc.setLayoutParams(lp1);
				txtPerc.setGravity(Gravity.RIGHT);

				LinearLayout.LayoutParams lp2 =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp2.setMargins(0, 2, 0, 2);
				progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal); 
				// A max of 1000 gives tenth-of-a-percent steps; ProgressUpdater scales file size
				// into this range.
				progressBar.setMax(1000); progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbarcolor));
				progressBar.setLayoutParams(lp2);
				// The percentage text is added only for an Activity context, since ProgressUpdater
				// posts its updates through runOnUiThread.
				if (context instanceof Activity) {
					layoutDownload.addView(txtPerc);  				
				}
						
				layoutDownload.addView(progressBar);
				((LinearLayout)findViewById(R.id.myrec_channel)).addView(layoutDownload);  

				// Turns the download button into the stop control and removes the watch button
				// while the download runs.
				if (dialogButtons!= null) {
					dialogButtons.coloradiRosso();
				} else {
					dialogButtons.coloradiNero(myrecSelected.is_recording_local);
				}
			}

		}else{
			// Without a recording, the fields show a placeholder text and no download views are
			// built.
			ImageView image = (ImageView)findViewById(R.id.myrec_imgchannel);
			image.setImageResource(R.drawable.no_channel_icon);
			TextView text_title_prog = (TextView)findViewById(R.id.myrec_title_prog);
			text_title_prog.setText("NON DISPONIBILE");
			TextView text_description_prog = (TextView)findViewById(R.id.myrec_description_prog);
			text_description_prog.setText("NON DISPONIBILE");
			TextView text_actors_prog = (TextView)findViewById(R.id.myrec_actors_prog);
			text_actors_prog.setText("NON DISPONIBILE");
		}

		// A finished or absent updater is replaced. A running one keeps polling and writes to
		// whichever bar the progressBar field points at now. If getInstance returns null, the new
		// updater ends at once.
		if (pu == null || pu.terminato) {
			DownloadRecTask downloadRecTask = DownloadRecTask.getInstance(myrecSelected);
			pu = new ProgressUpdater(downloadRecTask,myrecSelected);
			Thread th = new Thread(pu);
			th.setPriority(Thread.MIN_PRIORITY);
			th.start();
		}
	}

	/**
	 * Downloading... request
	 */
	public void scaricamelo() {

		// There are three outcomes: a local copy is deleted after confirmation, an unfinished task
		// is stopped and its partial file removed, or a new download starts.
		DownloadRecTask downloadRecTask = null;
		if (myrecSelected.is_recording_local) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Cancellare la registrazione dal telefono?")
			.setCancelable(false)
			.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				// Deletion failures are ignored and the local flag is cleared anyway, so the
				// dialog and the list then treat the recording as remote.
				public void onClick(
						@SuppressWarnings("unused") final DialogInterface dialog,
						@SuppressWarnings("unused") final int id) {
					try {
						ToolsUtilities.deleteLocalRec(myrecSelected);
					} catch (Throwable e) {
					}
					myrecSelected.is_recording_local = false;
					// The rebuilt bar reads the cleared flag, so its second button shows "scarica"
					// before the dialog is hidden.
					refreshStatus();
					if (context instanceof RecActivity) {
						try {
							RecActivity ra = (RecActivity)context;
							ra.refresh();
						} catch (Throwable e) {
						}
					}
					try {
						hide();
					} catch (Throwable e) {
					}
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
					try {
						// Restores the label and clears the background that the click had tinted.
						dialogButtons.coloradiNero(myrecSelected.is_recording_local);
					} catch (Throwable e) {
					}
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		} else {
			downloadRecTask = DownloadRecTask.getInstance(myrecSelected);

			// Only the task's stop flag is set here; the partial file and the local record are
			// deleted straight away, without waiting for the task to end.
			if (downloadRecTask != null && !Status.FINISHED.equals(downloadRecTask.getStatus())) {	
				//Annulla Download
				try {
					downloadRecTask.stop = true;
				} catch (Throwable e) {
				}
				FileUtils.deleteQuietly(downloadRecTask.fileToPlay);
				ToolsUtilities.deleteLocalRec(myrecSelected);
				try {
					downloadRecTask.stop = true;
				} catch (Throwable e) {
				}
				FileUtils.deleteQuietly(downloadRecTask.fileToPlay);
				ToolsUtilities.deleteLocalRec(myrecSelected);
				Toast.makeText(getContext(), "Download interrotto per "+myrecSelected.name, Toast.LENGTH_LONG).show();


				// hide is used rather than dismiss, so the dismiss listener does not run and the
				// updater's stopUpdate flag stays false.
				hide();
			} else {
				Toast.makeText(getContext(), "Avvio Download di "+myrecSelected.name, Toast.LENGTH_LONG).show();


				downloadRecTask = DownloadRecTask.getOrCreateInstance(myrecSelected,context);

				downloadRecTask.execute(myrecSelected);

				// Runs after execute so the rebuilt layout finds an unfinished task for this
				// recording and adds the progress bar that the new updater writes to.
				refreshStatus();

				// Any earlier updater, including one refreshStatus may just have started, is
				// stopped so that only the updater bound to this task keeps polling.
				if (pu != null) {
					pu.stopUpdate=true;
				}

				pu = new ProgressUpdater(downloadRecTask,myrecSelected);
				Thread th = new Thread(pu);
				th.setPriority(Thread.MIN_PRIORITY);
				th.start();
			}
		}
	}

	/**
	 * Every caller runs this on the UI thread, which it needs because it replaces the content
	 * view.
	 */
	private void refreshStatus() {
		this.updateDialog(myrecSelected);
	}

	/**
	 * Annullamento registrazione Schedulata 
	 */
	public void annullaScheduledRecording() {

		// deleteScheduledRecording runs off the UI thread. The activity list is refreshed on the
		// UI thread only if that call does not throw. Failures are only printed, and the user is
		// not told.
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LocatorDefault.getInstance().getTvConnect().deleteScheduledRecording(myrecSelected.schedule.schedule_id);
					parentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								parentActivity.onRefreshButtonClick(null);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
			}
		});
		th.start();
	}





	/**
	 * Polls one download task from a background thread. stopUpdate ends polling from outside,
	 * finito records that the task reached FINISHED, and terminato tells updateDialog that run has
	 * returned.
	 */
	class ProgressUpdater implements Runnable {
		private DownloadRecTask downloadRecTask;
		private DTORecording dtoRecording;
		public boolean stopUpdate = false;
		public boolean finito = false;
		public boolean terminato = false;

		public ProgressUpdater(DownloadRecTask downloadRecTask, DTORecording dtoRecording) {
			this.downloadRecTask = downloadRecTask;
			this.dtoRecording = dtoRecording;
			Log.d(TAG,Thread.currentThread()+"new progressupdater "+progressBar+":"+downloadRecTask+":"+dtoRecording);
		}

		@Override
		public void run() {
			// With no task or no bar there is nothing to poll; setting terminato lets the next
			// updateDialog start a fresh updater.
			if (downloadRecTask == null) {
				terminato = true;
				return;
			}
			if (progressBar==null) {
				terminato = true;
				return;
			}

				if(!Status.FINISHED.equals(downloadRecTask.getStatus())){

					// Both sizes are divided by 1000 before the ratio is taken. For example, an
					// estimate of 500,000,000 bytes gives max 500,000; a 125,000,000-byte file
					// then gives progressVal 125,000, bar 250 and 25%.
					long targetSize = LiveExplorer.estimateSize(dtoRecording);
					int max = (int)(targetSize / 1000L);
					if (progressBar != null) {
						progressBar.setMax(1000);
					}
					while (!finito && !stopUpdate) {

						try {
							// Polls about every 850 ms; the flags are checked only between sleeps.
							Thread.sleep(850);

							// A null file ends the loop, and the code after it still posts the
							// text and, unless stopped, refreshes the dialog.
							if (downloadRecTask.fileToPlay != null) {
								progressVal = (int)(downloadRecTask.fileToPlay.length() / 1000L);
								Log.d(TAG,Thread.currentThread()+"progressVal "+progressVal+" "+downloadRecTask.getStatus()+" -- "+finito);

								int progressForBar = (int)(((float)progressVal / (float)max)*1000.0);

								progressPerc = (int)(((float)progressVal / (float)max)*100.0);

								((Activity)context).runOnUiThread(new Runnable() {

									@Override
									public void run() {
										txtPerc.setText(progressPerc+"%");	
									}
								});

								if (progressBar != null) {
									progressBar.setProgress(progressForBar);
								}
								finito = downloadRecTask ==null || Status.FINISHED.equals(downloadRecTask.getStatus()); 
							} else {
								// file di download non ancora disponibile: si esce dal ciclo
								break;
							}
						} catch (Throwable t) {
							// An error in one poll is logged and the loop goes on to the next one.
							Log.e(TAG, "", t);
						}
					}
					// Reached by every exit from the loop; only a finished download shows 100%, a
					// stopped updater or a missing file leaves the last value.
					if (finito)
						progressPerc = 100;
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							txtPerc.setText(progressPerc+"%");	
						}
					});
					if (progressBar != null && finito) {
						progressBar.setProgress(1000);
					}
					// After an end not caused by stopUpdate, the last percentage stays on screen
					// for 2 s before the dialog is rebuilt; once the task is FINISHED, the rebuild
					// adds no progress views.
					if (!stopUpdate) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if (context instanceof Activity) {
							((Activity)context).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									refreshStatus();
								}
							});
						}
					}
					terminato = true;
				} else {
					// A task already FINISHED when polling begins leaves the views untouched.
					terminato = true;
				}
		}


	}



}
