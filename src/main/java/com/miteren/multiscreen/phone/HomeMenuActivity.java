/*
 * Home screen whose circular menu is driven by raw touch positions. Each position maps to the
 * live, EPG or recordings sector, or to none; the centre image is swapped to highlight that
 * sector, and lifting the finger opens the matching screen through the inherited navigation
 * helpers. onCreate stores the TV connect passed in the intent in the static tvConnectSelected and
 * selects it in LocatorDefault by address; AbstractActivity.initialize later reads it in onStart
 * to name the favourites. onResume resets playback state every time this screen returns to the
 * foreground.
 */
package com.miteren.multiscreen.phone;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;

import com.miteren.tvconnect.dto.DTOTVConnect;
import com.miteren.tvconnect.ng.LocatorDefault;

public class HomeMenuActivity extends AbstractActivity {
	
	static final String TAG = "HomeMenuActivity";
	public static DTOTVConnect tvConnectSelected = null;
	
	static final int MENU_NULL = 0;
	static final int MENU_LIVE = 1;
	static final int MENU_EPG = 2;
	static final int MENU_REC = 3;
	/**
	 * Last highlighted sector, so the image is swapped only when the sector changes.
	 */
	int idCurrentMenu = MENU_NULL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home_menu);

		
		final Button btn = (Button) findViewById(R.id.btn_downloadMM);
		SpannableString content = new SpannableString("mobile media manager");
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		btn.setText(content);
		
		btn.setTypeface(getFont("fonts/HelveticaNeue.ttf"));
		
		Bundle xtras = getIntent().getExtras();
		// Overwritten on every onCreate, with null too when the extra is absent; only a non-null
		// value selects the TV connect in the locator.
		tvConnectSelected = (DTOTVConnect) xtras.getParcelable("tvConnectSelected");
		if (tvConnectSelected != null){
			LocatorDefault.getInstance().selectTVC(tvConnectSelected.address);
			Log.d(TAG, "tvConnectSelected " + tvConnectSelected.address);
		}
		
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent");

        int action = event.getAction();
	    float cx = event.getX();
	    float cy = event.getY();
	    int idMenuSelected = MENU_NULL;
	    
	    // Down and move only update the highlight; up also opens the screen, while other actions
	    // such as cancel leave the highlight as it is. Returning true consumes the gesture, so the
	    // move and up events keep arriving.
	    switch(action){
	    
	        //contatto iniziale
	    	case MotionEvent.ACTION_DOWN:
               	idMenuSelected=_getQuadranteMenu(cx,cy);
	        	_showSelectedMenu(idMenuSelected);
	        break;

	        //movimento
	        case MotionEvent.ACTION_MOVE:
	        	idMenuSelected=_getQuadranteMenu(cx,cy);
	        	_showSelectedMenu(idMenuSelected);
	        break;

	        //contatto finale
	        case MotionEvent.ACTION_UP:
	        	idMenuSelected=_getQuadranteMenu(cx,cy);
	        	_showSelectedMenu(idMenuSelected);
	        	_startActivityByMenu(idMenuSelected);
	        break;

	    }
	    return true;
	}
	
	private void _startActivityByMenu(int idMenuSelected){
		Intent intent = new Intent();
		switch (idMenuSelected){
			
			case MENU_LIVE: //LIVE
		        goLiveActivity(null);
			break;
			
			case MENU_EPG: //EPG
				
		        goEpgActivity(null);
			break;
			
			case MENU_REC: //REC
            	
		        goRecActivity(null);
			break;
			
		}
		
		
	}
	
	private void _showSelectedMenu(int idMenuSelected){
		
		System.gc();
		Thread.yield();
		
		if (idCurrentMenu != idMenuSelected){
			idCurrentMenu = idMenuSelected;
			ImageView centerImage = (ImageView)findViewById(R.id.imageMenuCentro);
			
			switch (idMenuSelected){
			
				case MENU_LIVE: //LIVE
					centerImage.setImageResource(R.drawable.home_menu_live_selected);
				break;
				
				case MENU_EPG: //EPG
					centerImage.setImageResource(R.drawable.home_menu_epg_selected);
				break;
				
				case MENU_REC: //REC
					centerImage.setImageResource(R.drawable.home_menu_rec_selected);
				break;
				
				default:
					centerImage.setImageResource(R.drawable.home_menu_centro);
			}
		}
	}
	
	/**
	 * Maps a touch to a sector of a ring centred on the display, with an outer radius of half the
	 * width minus 10 and an inner radius of 80 pixels; points outside the ring give MENU_NULL. For
	 * a 480 by 800 display the centre is (240, 400) and the radius 230; a touch at (340, 300)
	 * gives px 100, py 100, distance about 141 and alpha 45, so MENU_LIVE.
	 */
	private int _getQuadranteMenu(float coordx,float coordy){
		
		int res = MENU_NULL;
		
        float CX = getWindowManager().getDefaultDisplay().getWidth() / 2;               //coordinata X centro
        float CY = getWindowManager().getDefaultDisplay().getHeight() / 2;              //coordinata Y centro
        float Raggio = CX - 10;                                                         //raggio del cerchio
        double px = coordx - CX;                                                        //parte 1; x
        double py = -(coordy - CY);                                                     //parte 1; y
        double distanza = Math.sqrt(Math.pow(px, 2) + Math.pow(py, 2));                 //distanza dal centro
        double alpha;
		
    	if ((distanza<Raggio) && (distanza>80)) {
                                
        	// asin yields -90 to 90 degrees measured from straight up, so points below the centre
        	// are remapped to 90..180 on the right and -180..-90 on the left. For example, px 100,
        	// py -100 gives 45, then 135, which is EPG; px -100, py 100 gives -45, which is REC. A
        	// point exactly above or below the centre has alpha 0 and also lands on EPG.
        	alpha = Math.asin(px / distanza) * 180 / Math.PI;
                                
            if ((px > 0) && (py < 0)) {
                alpha = 90 + (90 - alpha);
            }
            if ((px < 0) && (py < 0)) {
                alpha = -90 - (90 + alpha);
            }
            if ((alpha > 0) && (alpha < 120)) {
        		Log.d(TAG, "MENU_LIVE");
        		res = MENU_LIVE;
            	
            } else if ((alpha < 0) && (alpha > -120)) {
        		Log.d(TAG, "MENU_REC");
        		res = MENU_REC;
            } else {
        		Log.d(TAG, "MENU_EPG");
        		res = MENU_EPG;
            }

    	}
    	return res;
	}
	
	

	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onresume");
		
		super.onResume();
		
		// Each return to this screen, for example back from live, runs resetActivities, stopping
		// live and timeshift and clearing the storage directories.
		resetActivities();

		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sets the static flag after the default back handling has finished this activity.
		TVConnectPhoneActivity.chiuditi = true;
	}

}
