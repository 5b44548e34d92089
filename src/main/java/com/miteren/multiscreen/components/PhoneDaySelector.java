package com.miteren.multiscreen.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miteren.multiscreen.phone.EPGActivity;
import com.miteren.multiscreen.phone.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

//View per gestire la data del giorno

public class PhoneDaySelector extends LinearLayout
{
	static final String TAG = "PhoneDaySelector";
	private int idTxtDay;
	
	private Calendar startDate = null;
	private TextView nomeGiornoText = null;
	private SimpleDateFormat formatter = null;
	private Date[] daysOfWeek = new Date[7];
	private int indexDaySelected = 0;
	
	/**
	 * Without attributes _initialize is skipped, so idTxtDay keeps its default 0 and that becomes
	 * the text view's id.
	 */
	public PhoneDaySelector(Context context)
	{
		super(context);
		_addComponents(context);
	}
	
	public PhoneDaySelector(Context context, AttributeSet attrs){
		super(context, attrs);
		_initialize(context, attrs);
		_addComponents(context);
	}
	
	private void _initialize(Context context, AttributeSet attrs){
		//prendi gli attributi assegnati all'oggetto in XML ed usali
    	//per inizilizzare l'oggetto
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PhoneDaySelector);
    	int N = a.getIndexCount();
    	for (int i=0; i<N; i++){
    		//cicla per ogni attributo settato
    		int attr = a.getIndex(i);
    		switch (attr){
    		// primo attributo dello styleable: id della textView del giorno
    		case R.styleable.PhoneDaySelector_idTxtDay:
    			idTxtDay = a.getInt(attr, -1);
    			Log.d(TAG, "id text view: " + idTxtDay);
    			break;
    		}
    	}
    	// A TypedArray must be recycled once its values have been read.
    	a.recycle();
	}
	
	private void _addComponents(Context context){
		
		//1. crea il layout (il parent) e settane i parametri
    	//riferiti al padre
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    			EPGActivity.zoom*24*60,
    			LinearLayout.LayoutParams.MATCH_PARENT, 
    			24*60);
    	this.setLayoutParams(params);
    	
    	
    	startDate = GregorianCalendar.getInstance();
       	// Fill seven consecutive days starting from the current moment, so index 0 is today and
       	// index 6 is six days ahead; startDate ends one day past the last entry.
       	for(int i=0; i<daysOfWeek.length; i++){
       		daysOfWeek[i] = startDate.getTime();
       		startDate.add(Calendar.DATE, 1);
       	}
       	
    	// Full weekday name, two-digit day and short month in the default locale.
    	formatter = new SimpleDateFormat("EEEE dd MMM");
    	String nomeGiorno = formatter.format(daysOfWeek[indexDaySelected]);
    	// creo il layout che contiene i tre pulsanti
    	LinearLayout layoutDataButtons = new LinearLayout(context);
    	layoutDataButtons.setOrientation(HORIZONTAL);
    	layoutDataButtons.setGravity(Gravity.CENTER); 
    	LinearLayout.LayoutParams paramsButtons =
    		new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.MATCH_PARENT, 60);
    	layoutDataButtons.setLayoutParams(paramsButtons);
    	layoutDataButtons.setBackgroundColor(context.getResources().getColor(com.miteren.tvconnect.common.R.color.rossovodafone));
    	
    	// definisco la textView per contenere il giorno
    	nomeGiornoText = new TextView(context);
    	nomeGiornoText.setId(idTxtDay);
    	nomeGiornoText.setText(nomeGiorno);
    	nomeGiornoText.setTextColor(Color.WHITE);
    	nomeGiornoText.setBackgroundColor(context.getResources().getColor(com.miteren.tvconnect.common.R.color.rossovodafone));
    	nomeGiornoText.setWidth(250);
    	nomeGiornoText.setGravity(Gravity.CENTER);
    	
    	ImageView imgArrowSx = new ImageView(context); imgArrowSx.setBackgroundResource(com.miteren.tvconnect.common.R.drawable.arrowsx);
    	imgArrowSx.setOnClickListener(arrowSxClick);
    	
    	ImageView imgArrowDx = new ImageView(context); imgArrowDx.setBackgroundResource(com.miteren.tvconnect.common.R.drawable.arrowdx);
    	imgArrowDx.setOnClickListener(arrowDxClick);
    	
    	layoutDataButtons.addView(imgArrowSx);
    	// aggiungiamo le textView
    	layoutDataButtons.addView(nomeGiornoText);
    	layoutDataButtons.addView(imgArrowDx);
    	
    	//aggiungiamo il layout con le textView al parent view (un LinearLayout)
    	this.addView(layoutDataButtons);

	}
	
	private View.OnClickListener arrowSxClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(indexDaySelected>0){
				indexDaySelected--;
				setSelectedDay(daysOfWeek[indexDaySelected]);
			}
		}
	};
	
	private View.OnClickListener arrowDxClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Upper bound 6 matches the last index of the seven-entry daysOfWeek, as the left
			// arrow's lower bound 0 matches the first.
			if(indexDaySelected<6){
				indexDaySelected++;
				setSelectedDay(daysOfWeek[indexDaySelected]);
			}
		}
	};

	public synchronized Date getSelectedDay() {
		return daysOfWeek[indexDaySelected];
	}
	
	public int getIndexSelectedDay(){
		return indexDaySelected;
	}
	
	/**
	 * The index must be 0 to 6, or the array access throws.
	 */
	public void setDayOfWeek(int index){
		indexDaySelected = index;
		setSelectedDay(daysOfWeek[index]);
	}

	/**
	 * Setta la data indicata fra quelle disponibili.
	 * Inoltre, ricalcola i palinsesti settati nella griglia.
	 * @param selectedDay the date to set
	 */
	public void setSelectedDay(Date selectedDay) {
		//impostare la data del giorno selezionato nella textview
		startDate.setTime(selectedDay);
		nomeGiornoText.setText(formatter.format(selectedDay));
		// Both casts assume this view is hosted by EPGActivity and that its layout holds
		// dateButton1. The day change below passes null for index 0 (today) and the date itself
		// for any later day.
		DateButton dateButton = (DateButton) ((EPGActivity) getContext()).findViewById(com.miteren.tvconnect.common.R.id.dateButton1);
		dateButton.setCurrentDate(selectedDay);
        //in base alla data selezionata, si riaggiornano i palinsesti.
    	((EPGActivity) getContext()).changeDay(indexDaySelected != 0 ? selectedDay : null);
	}

}
