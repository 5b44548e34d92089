/*
 * Draws one EPG programme as a button whose width in a horizontal LinearLayout is set by the
 * event's duration, and whose face shows start time and title. Each constructor stores the event
 * and channel, tries to keep the context as an AbstractActivity, then sets the view tag and layout
 * in that order. Both steps read the event, so it must be non-null. At draw time, favourite state
 * comes from the activity's preferitiTable and recording state from the TvConnect scheduling
 * lookup; each adds an icon near the bottom edge.
 */
package com.miteren.multiscreen.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.miteren.multiscreen.phone.AbstractActivity;
import com.miteren.multiscreen.phone.EPGActivity;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.ng.LocatorDefault;

import java.util.ArrayList;
import java.util.List;

/**
 * Definizione della classe <code>EventItemButton</code>
 * La classe rappresenta una button di un evento di EPG.
 */
public class EventItemButton extends ImageButton {
	
	public static final String TAG = "EventItemButton";
	/**
	 * Loaded once at construction; _draw reloads and overwrites it on every text row.
	 */
	private Typeface typeface = AbstractActivity.getFont("fonts/HelveticaNeueLight.ttf", getContext());
	/**
	 * Public and read directly by _draw and _initalizeLayout; replacing it after construction does
	 * not recompute the weight or tag.
	 */
	public DTOEvent event = null;
	public DTOChannel channel = null; 
	/**
	 * Stays null when the context is not an AbstractActivity, which suppresses the favourite icon
	 * in _draw.
	 */
	private AbstractActivity activityPref = null;
	
	//Costruttore per il tipo di instanziazione della UI parser
	public EventItemButton(Context context, AttributeSet attrs, int defStyle, DTOEvent event, DTOChannel channel) {
		super(context, attrs, defStyle);
		this.event = event;
		this.channel = channel;
		try{
			// A failed cast throws ClassCastException, which is caught and only logged.
			activityPref = (AbstractActivity)context;
		}catch(Exception e){
			Log.e("", "non è AbstractActivity");
		}
		_makeTAG();
		this._initalizeLayout();
	}

	//Costruttore per il tipo di instanziazione della UI parser
	public EventItemButton(Context context, AttributeSet attrs, DTOEvent event, DTOChannel channel) {
		super(context, attrs);
		this.event = event;
		this.channel = channel;
		try{
			activityPref = (AbstractActivity)context;
		}catch(Exception e){
			Log.e("", "non è AbstractActivity");
		}
		_makeTAG();
		this._initalizeLayout();
	}
	
	//Costruttore per il tipo di istanziazione da codice
	public EventItemButton(Context context, DTOEvent event, DTOChannel channel) {
		super(context);
		// Writes the channel id into the caller's event object, so a null channel throws before
		// anything else is set.
		event.channel_id = channel.id;
		this.event = event;
		this.channel = channel; 
		try{
			activityPref = (AbstractActivity)context;
		}catch(Exception e){
			Log.e("", "non è AbstractActivity");
		}

		_makeTAG();
		this._initalizeLayout();
	}
	
	/**
	 * Setta lo sfondo di default della button
	 */
	public void setDefaultBackground() {
		setBackgroundDrawable(this.getResources().getDrawable(R.drawable.event_shape));
		// Leaves a 3 px left inset inside the event shape.
		setPadding(3, 0, 0, 0);
	}
	
	
    @Override 
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        _draw(canvas);
    }
	
    /**
     * Metodo privato deputato alla renderizzazione della view
     * @param canvas Canvas .
     */
	private void _draw(Canvas canvas) {
 
		Paint paint =  new Paint();
		paint.setColor(Color.WHITE);
		int heigthText = 15;
		
				// Holds at most one entry, so the loop below only runs with i == 0 and the
				// small-font branch always applies.
				List<String> rows = new ArrayList<String>();
				
				if (!event.isVoid && !ToolsUtilities.isNullOrVoid(event.name)) {
					rows.add(event.getOrarioStartHHmm()+" "+event.name);
				}
				int nRows = rows.size();
				for (int i = 0; i < nRows; i++) {

					this.typeface = AbstractActivity.getFont("fonts/HelveticaNeueLight.ttf", getContext().getApplicationContext());
					paint.setTypeface(typeface);
					paint.setTextSize(17f);
					
				    // Overridden straight away for row 0 by the small dimension below.
				    paint.setTextSize(getResources().getDimension(R.dimen.epg_text_size_large));
					if (i==0){
						this.typeface = AbstractActivity.getFont("fonts/HelveticaNeue.ttf", getContext().getApplicationContext());
						paint.setTypeface(typeface);
						paint.setTextSize(16f);
						paint.setTextSize(getResources().getDimension(R.dimen.epg_text_size_small));
					}
					
					paint.setAntiAlias(true);

					// Centres the block vertically using integer maths: with one row and a height
					// of 60, y = 0 + (60 - 15) / 2 = 22, which is the text baseline.
					canvas.drawText(rows.get(i), 10, i*heigthText + (getHeight()-heigthText*nRows)/2, paint); //putto il testo in mezzo all'oggetto
				}
				
				if (event.getKey()!=null && event.getKey().startsWith("6220733565272404113292478001329262800")) {
					Log.d(TAG, "event.getKey()"+event.getKey());
				}
				
				boolean preferito = false;
				// The event is marked favourite only when its id is present as a key in the
				// activity's table.
				if (activityPref!=null && event!=null && event.id!=null && activityPref.preferitiTable!=null && activityPref.preferitiTable.get(event.id)!=null) {
					
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rec_preferiti);
					// Drawn 15 px from the left and 28 px above the bottom edge.
					canvas.drawBitmap(bitmap, 15f, getHeight()-28, paint);
					
					preferito = true;
				}

				if (LocatorDefault.getInstance().getTvConnect().getEventScheduling(event)!=null) {
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rec_tondino);
					// Moves to x = 50 when the favourite icon already occupies x = 15, so the two
					// icons do not overlap.
					canvas.drawBitmap(bitmap, preferito?50:15f, getHeight()-28, paint);
				}
    }

    /**
     * Metodo privato deputato all'inizializzazione del layout della view
     */
    private void _initalizeLayout() {

		// The weight is proportional to length: a 30-minute event with zoom 2 gets weight 60
		// relative to its siblings.
		float peso = ((float)event.getDurataInMinuti())*EPGActivity.zoom;
		
		// A void event gets weight 0, so it takes only its wrap-content width and is drawn without
		// a background.
		if (event.isVoid) peso = 0f;
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, peso);
		setLayoutParams(lp);
		
		if (event.isVoid) {
			setBackgroundDrawable(null);
		}
		else {
			setDefaultBackground();
		}
		
				
    } //end _initalizelayout method
    
    
    private void _makeTAG(){
    	if(event.id != null){
    		// The tag is the id text after the last slash: "a/b/123" gives "123", and an id with
    		// no slash is used whole because lastIndexOf returns -1.
    		int indexSlash = event.id.lastIndexOf("/");
       		String id = event.id.substring(indexSlash + 1);
    		this.setTag(id);    		
    	}
    }
	
} //end EventItemButton class
