/*
 * Builds a horizontal strip of 24 hour labels, "00:00" to "23:00", with alternating backgrounds,
 * for the EPG page. updateHoursBar hides the labels before a given hour so the strip can start
 * later in the day.
 */
package com.miteren.multiscreen.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miteren.multiscreen.phone.AbstractActivity;

/**
 * Componente grafico(LinearLayout) per la rappresentazione delle tracce
 * orarie ore.minuti sulla pagina del palinsesto EPG.
 */
public class HoursMinutesBar extends LinearLayout{

	static final String TAG = "HoursMinutesBar";
	private int[] bgColors = {Color.GRAY, Color.DKGRAY};
	/**
	 * Holds the created labels so updateHoursBar can toggle them after construction.
	 */
	private TextView textView[] = new TextView[24];
	
	public HoursMinutesBar(Context context) {
		super(context);
		this._addComponents(context);
	}
	
	public HoursMinutesBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this._addComponents(context);
	}

	private void _addComponents(Context context){
		for (int i = 0; i < textView.length; i++) {
			String formatoOraMinuti = i+":"+"00";
			// Pads single-digit hours: "9:00" has 4 characters and becomes "09:00", while "10:00"
			// is left as it is.
			if(formatoOraMinuti.length() < 5){
				formatoOraMinuti = "0"+formatoOraMinuti;
			}
			  TextView el = new TextView(context);
			  textView[i] = el;
			  // Each label is 40 px high and carries a weight of 60.
			  el.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 40, 60f));
		      el.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueBold.ttf", getContext()));
		      // Even hours are gray and odd hours dark gray.
		      el.setBackgroundColor(bgColors[i % 2]);
		      el.setText(formatoOraMinuti);
		      el.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
		      // This 13 dip size replaces the 12 dip set on the line above.
		      el.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
		      el.setTextColor(Color.WHITE);
		      el.setPadding(10, 0, 0, 0);
		      el.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		      addView(el, i);
		}
	}
	
	/**
	 * Labels before hh are hidden with GONE, so they free their space: hh = 0 shows all of them,
	 * hh >= 24 hides all of them.
	 */
	public void updateHoursBar(int hh) {

		for (int i = 0; i < textView.length; i++) {
			
			if (i<hh) textView[i].setVisibility(View.GONE);
			else textView[i].setVisibility(View.VISIBLE);
			
		}

	}

}
