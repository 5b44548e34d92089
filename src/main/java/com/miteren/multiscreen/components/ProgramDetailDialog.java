/*
 * Shows a full-width, bottom-anchored dialog with the details of the programme held by an
 * EventItemButton: start time, channel logo, title, actors and presenters, and description. The
 * constructor stores the button and the owning EPGActivity in static fields, so each new dialog
 * replaces the values seen by getEventItemButton. updateDialog inflates the layout and fills it,
 * and runs both from the constructor and again from onCreate using the stored button. Views with
 * no data are removed from the layout, and the progress bar gives way to the content once it is
 * filled.
 */
package com.miteren.multiscreen.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miteren.multiscreen.phone.AbstractActivity;
import com.miteren.multiscreen.phone.EPGActivity;
import com.miteren.multiscreen.task.DownloadFilesTask;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;

public class ProgramDetailDialog extends Dialog {
	
	private static final String TAG = "ProgramDetailDialog";
	private static final String packageName = "com.miteren.tvconnect.common";
	
	/**
	 * Static, so it holds the button of the most recently built or updated dialog, not one per
	 * instance.
	 */
	public static EventItemButton eventItemButton = null;
	public static EPGActivity parentActivity = null;
			
	private LinearLayout mainLayout;
	private ProgressBar pBar;
	
	/**
	 * Overwritten in the constructor with the default display width, then used as the minimum
	 * width of the main layout.
	 */
	int width = -1;
	
	public ProgramDetailDialog(Context context, EventItemButton eib, int width) {
		super(context, R.style.ThemeCustomDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The context must be an EPGActivity, otherwise this cast throws ClassCastException.
		this.parentActivity = (EPGActivity) context;
		this.eventItemButton = eib;
		this.width = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.getWindow().setGravity(Gravity.BOTTOM);
        updateDialog(eib);
	}
	
    @Override
    public void onBackPressed() {
    	// Closes the dialog and then restores the default background of the button that opened it.
    	AbstractActivity.resetActivities();
    	cancel();
		eventItemButton.setDefaultBackground();
    }
	
    /**
     * Returns the button stored by the last constructor call or updateDialog call, or null if no
     * dialog has been built yet.
     */
    public synchronized static EventItemButton getEventItemButton(){
    	return eventItemButton;
    }
	
	@Override
	protected void onCreate(Bundle bundle) {
		// Re-inflates and refills the layout with the static button, which may come from a later
		// dialog than this one.
		updateDialog(eventItemButton);
	}

	
	private void hideProgressBar() {
		pBar.setVisibility(ProgressBar.GONE);
		mainLayout.setVisibility(LinearLayout.VISIBLE);
	}
	
	/**
	 * Each call replaces the content view, so views removed on an earlier call come back before
	 * being filled again.
	 */
	public void updateDialog(EventItemButton eib) {
		Log.d(TAG, "updateDialog");
		setContentView(R.layout.program_detail_dialog);
		Log.d(TAG, "...done setContentView");
		DialogButtonBar buttonBar = (DialogButtonBar) findViewById(R.id.dialog_button_bar);
		buttonBar.setPdd(this);
		
		mainLayout = (LinearLayout) findViewById(R.id.program_detail_dialog);
		mainLayout.setMinimumWidth(width);
		mainLayout.setPadding(0,0,0,0);

		
		pBar = (ProgressBar) findViewById(R.id.program_detail_dialog_pb);
		eventItemButton = eib;
		// Content is filled only when there is no event or the event has a summary; an event with
		// a null summary just logs, and the progress bar stays in place of the content.
		if (eventItemButton.event == null || eventItemButton.event.summary != null ) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.program_detail_dialog);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
		             FrameLayout.LayoutParams.FILL_PARENT);
			layout.setLayoutParams(params);
			layout.setPadding(0, 0, 0, 0);
			DTOEvent event = eventItemButton.event;
			DTOChannel channel = eventItemButton.channel;
			// Without a channel or an event, the placeholder branch below shows "NON DISPONIBILE".
			if(channel != null && event != null){
			
					
						TextView text = (TextView) findViewById(R.id.text_hour); 
						text.setVisibility(TextView.VISIBLE);
						text.setText(event.getOrarioStartHHmm());
						text.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueUltraLight.ttf", getWindow().getContext()));
						
						ImageView image = (ImageView) findViewById(R.id.image_channel);
						image.setBackgroundColor(Color.WHITE);
						image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// Fixed 100 by 80 logo size with a 2 pixel margin on each side.
						LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(100, 80);
						imageParams.setMargins(2, 2, 2, 2);
						image.setLayoutParams(imageParams);
						String filename = channel.logo;
						// Keeps only the part after the last slash, so "a/b/logo.png" gives
						// "logo.png"; a logo with no slash falls back to the default icon.
						int index = filename.lastIndexOf('/');
						String filenameShort = null;
						if(index != -1){
							filenameShort = filename.substring(index+1);
						}
						
						// the channel logo is read from the cached icons on external storage
						if(filenameShort != null){
							Drawable theDrawable = Drawable.createFromPath( Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+packageName+"/icons/"+ filenameShort);
				        	image.setImageDrawable(theDrawable);	
						}else{
							image.setImageResource(R.drawable.no_channel_icon);
						}
						
						// Resets the image URI and hands the image view and event to
						// DownloadFilesTask; any failure here is only logged, so the dialog still
						// shows.
						try{
							image.setImageURI(null);
							new DownloadFilesTask(image).execute(event);
						}catch  (Throwable t){
							Log.d(TAG, "errore immagine: "+t.getMessage());
						}
						
						TextView text_title_prog = (TextView) findViewById(R.id.text_title_prog);
						text_title_prog.setText(event.name);
						text_title_prog.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueBold.ttf", getWindow().getContext()));
						
						TextView text_actors_prog = (TextView) findViewById(R.id.text_actors_prog);
						// The actors line is dropped only when both actors and presenters are
						// empty; otherwise both are joined with one space, even if one of them is
						// empty.
						if(event.getFullActorsCommaSeparated().length() == 0 && event.getFullPresenterCommaSeparated().length() == 0){
							LinearLayout ll = (LinearLayout) findViewById(R.id.layout_info_program);
							ll.removeView(text_actors_prog);
						}else{
							text_actors_prog.setText(event.getFullActorsCommaSeparated() + " " + event.getFullPresenterCommaSeparated());
							text_actors_prog.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueBold.ttf", getWindow().getContext()));
						}
						
						TextView text_description_prog = (TextView) findViewById(R.id.text_description_prog);
						if(!ToolsUtilities.isNullOrVoid(event.detailed_description)){
							text_description_prog.setText(event.detailed_description);
							text_description_prog.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueLight.ttf", getWindow().getContext()));
							
						}else{
							LinearLayout ll = (LinearLayout) findViewById(R.id.layout_info_program);
							ll.removeView(text_description_prog);
						}
						
				}else{
					TextView text = (TextView) findViewById(R.id.text_hour); 
					text.setText("");
					
					ImageView image = (ImageView) findViewById(R.id.image_channel);
					image.setImageResource(R.drawable.no_channel_icon);
					
					TextView text_title_prog = (TextView) findViewById(R.id.text_title_prog);
					text_title_prog.setText("NON DISPONIBILE");
					text_title_prog.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueLight.ttf", getWindow().getContext()));
					
					TextView text_actors_prog = (TextView) findViewById(R.id.text_actors_prog);
					text_actors_prog.setText("");
					
					TextView text_description_prog = (TextView) findViewById(R.id.text_description_prog);
					text_description_prog.setText("");
			}
			
			// Reached in both branches, so the content is shown whether it holds real data or the
			// placeholder.
			hideProgressBar();
		}else{
			Log.d(TAG, "eventItemButton.event"+eventItemButton.event);
		}
	}
}
