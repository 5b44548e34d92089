/*
 * Builds the action bar at the bottom of the recording detail dialog and routes its clicks back to
 * that dialog. At construction it reads the dialog's static selected recording: it always adds a
 * watch button, and adds a download-or-delete button with a divider only when a recording is set.
 * addComponentsDaRegistrare swaps everything for a single cancel-schedule button, and
 * coloradiRosso and coloradiNero switch the second button between its stop state and its
 * download-or-delete state. One click listener dispatches on each button's integer tag. The dialog
 * must set detailDialog before the download and cancel buttons do anything.
 */
package com.miteren.multiscreen.components;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miteren.multiscreen.phone.AbstractActivity;
import com.miteren.multiscreen.phone.RecordActivity;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.dto.DTORecording;

public class MyRecDialogButtons extends LinearLayout {
	private static final String TAG = "MyRecDialogButtons";
	/**
	 * Integer tags stored on each button; the click listener switches on them, so they must stay
	 * distinct.
	 */
	static final int GUARDA = 0;
	static final int SCARICA = 1;
	static final int ANNULLA = 2;

	ImageView divider;
	/**
	 * Assigned by MyRecDetailDialog after inflation; while it is null, the download and cancel
	 * buttons do nothing.
	 */
	public MyRecDetailDialog detailDialog = null;
	LinearLayout lBut = null;
	Button btnGuarda = null;
	Button txtScarica = null;

	public MyRecDialogButtons(Context context, AttributeSet attrs) {
		super(context, attrs);		
		ctx=context;
		_addComponents(context);		
	}
	public MyRecDialogButtons(Context context) {
		super(context);
		ctx=context;
		_addComponents(context);
	}
	/**
	 * Kept for addComponentsDaRegistrare, which builds new views after construction.
	 */
	private Context ctx;
	private void _addComponents(Context context) {
		Resources res = this.getResources();

		float scalaDensita = res.getDisplayMetrics().density;
		// Each of the two buttons starts at w/2-2 px wide; on a 720 px screen that is 358 px each.
		int w = res.getDisplayMetrics().widthPixels;

		lBut = new LinearLayout(context);
		lBut.setOrientation(LinearLayout.HORIZONTAL);
		lBut.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lBut.setGravity(Gravity.CENTER);

		btnGuarda = new Button(context);		
		btnGuarda.setTag(GUARDA);		
		btnGuarda.setText("guarda");		
		btnGuarda.setPadding(0, 0, 0, 0);	
		btnGuarda.setTextSize(TypedValue.COMPLEX_UNIT_SP	,20);	
		btnGuarda.setTextColor(Color.WHITE);
		btnGuarda.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueLight.ttf", context));
		btnGuarda.setGravity(Gravity.CENTER);
		btnGuarda.setBackgroundDrawable(null);
		btnGuarda.setLayoutParams(new LinearLayout.LayoutParams(w/2-2,60));
		btnGuarda.setOnClickListener(imageOnClick);	
		// Only the watch button gets the touch tint.
		btnGuarda.setOnTouchListener(tl);

		lBut.addView(btnGuarda);
		// The recording must be selected before this view is inflated, as it decides whether the
		// second button exists and which label it gets.
		DTORecording myrec = MyRecDetailDialog.myrecSelected;
		if (myrec != null) {
			btnGuarda.setWidth(w/2-2);
			txtScarica = new Button(context);
			txtScarica.setTag(SCARICA);
			if (myrec.is_recording_local) {
				txtScarica.setText("cancella");
			} else {
				txtScarica.setText("scarica");
			}

			txtScarica.setTextSize(TypedValue.COMPLEX_UNIT_SP	,20);
			txtScarica.setTextColor(Color.WHITE);
			txtScarica.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueLight.ttf", context));
			txtScarica.setGravity(Gravity.CENTER);
			txtScarica.setBackgroundDrawable(null);
			txtScarica.setPadding(0, 0, 0, 0);
			txtScarica.setLayoutParams(new LinearLayout.LayoutParams(w/2-2,60));		
			txtScarica.setOnClickListener(imageOnClick);
			// These params replace the half-width ones set just above, so this button fills the
			// rest of the row.
			txtScarica.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			divider = new ImageView(context);
			divider.setImageDrawable(getResources().getDrawable(R.drawable.divider));
			lBut.addView(divider);
			lBut.addView(txtScarica); 			
		}
		this.setOrientation(LinearLayout.VERTICAL);
		this.addView(lBut);					
	}
	public void addComponentsDaRegistrare() {
		// Clears the row built by the constructor before adding the single cancel button.
		this.removeAllViews();
		LinearLayout lBut = new LinearLayout(ctx);
		lBut.setOrientation(LinearLayout.HORIZONTAL);
		lBut.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lBut.setGravity(Gravity.CENTER);
		
		Button btnAnnulla = new Button(ctx);						
		btnAnnulla.setTag(ANNULLA);		
		btnAnnulla.setText("annulla registrazione");	
		btnAnnulla.setPadding(2, 2, 2, 8);					
		btnAnnulla.setTextSize(TypedValue.COMPLEX_UNIT_SP	,21);		
		btnAnnulla.setTextColor(Color.WHITE);
		btnAnnulla.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueLight.ttf", ctx));
		btnAnnulla.setGravity(Gravity.CENTER);
		btnAnnulla.setBackgroundDrawable(null);
		btnAnnulla.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));	

		btnAnnulla.setOnClickListener(imageOnClick);			
		lBut.addView(btnAnnulla);
		this.addView(lBut);
	}

	/**
	 * The cast of the tag to Integer holds because every button given this listener has an int
	 * tag.
	 */
	private OnClickListener imageOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Button button = (Button)v;
			DTORecording myrec = MyRecDetailDialog.myrecSelected;
			switch( (Integer)button.getTag()) {
			case GUARDA:
				if (myrec == null)
					break;
				if (btnGuarda != null) {
					btnGuarda.setBackgroundResource(R.color.rossovodafone);
				}

				// The recording is passed as a Parcelable extra, and its id is also stored in
				// RecordActivity's static recordId before the activity starts.
				Intent intent = new Intent(getContext(), RecordActivity.class);
				intent.putExtra("KEY_RECORD", (Parcelable) myrec);
				RecordActivity.recordId = myrec.recordId;
				getContext().startActivity(intent);
				break;
			case SCARICA:

				if (detailDialog != null) {
					if (txtScarica != null) {
						txtScarica.setBackgroundResource(R.color.rossovodafone);
					}

					detailDialog.scaricamelo();

				}
				break;
			case ANNULLA: // ANNULLA
				if (txtScarica != null) {
					txtScarica.setBackgroundResource(R.color.rossovodafone);
				}
				if (detailDialog != null) {
					coloradiRosso();
					// The cancel call runs on its own thread, so the dialog is dismissed without
					// waiting for the server result.
					detailDialog.annullaScheduledRecording();     			 						 				 				
					detailDialog.dismiss();
				}
				break;


			}
		}
	};
	/**
	 * Tints the touched view and returns false, so the touch is not consumed and the click
	 * listener still fires.
	 */
	View.OnTouchListener tl = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent e) {

			try {
				view.setBackgroundResource(R.color.rossovodafone);
			} catch (Throwable t) {
				Log.e(TAG, "", t);
			}
			return false;
		}
	};


	// Durante un download trasforma "scarica" in "interrompi" e toglie "guarda"
	public void coloradiRosso() {
		// With no second button, as when no recording was selected, nothing changes.
		if (txtScarica != null) {
			if (divider != null) {
				divider.setImageDrawable(null);
			}
			txtScarica.setText("interrompi");
			txtScarica.setBackgroundDrawable(getResources().getDrawable(R.drawable.recs_annulla_download_button_bg));
			lBut.removeView(btnGuarda);

		}
	}
	/**
	 * isLocal true means a local copy exists, so the button offers deletion; otherwise it offers
	 * download.
	 */
	public void coloradiNero(boolean isLocal) {
		// Only the text and background change; the watch button removed by coloradiRosso is not
		// added back.
		if (txtScarica != null) {
			if (isLocal) {
				txtScarica.setText("cancella");
			} else {
				txtScarica.setText("scarica");
			}
			txtScarica.setBackgroundDrawable(null);
		}
	}

}
