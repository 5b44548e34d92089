/*
 * Feeds a list of channels to a ListView, one row per channel showing the title of the programme
 * now on air and a channel badge. Rows are recycled through a ViewHolder kept in the row's tag.
 * The badge is a logo image when the logo path contains a slash, otherwise the channel name in
 * text. The channel and currentEvent fields are overwritten on every getView call, so they only
 * hold the last row bound.
 */
package com.miteren.multiscreen.components;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miteren.multiscreen.phone.AbstractActivity;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;

public class InOndaListAdapter extends BaseAdapter {
	
	static final String TAG = "InOndaListAdapter";
	Activity context;
	DTOChannel[] channelList;
	DTOChannel channel;
	DTOEvent currentEvent;
	
	public InOndaListAdapter(Activity context, DTOChannel[] channelList) {
		super();
		this.context = context;
		this.channelList = channelList;
	}
	
	/**
	 * The array must be non-null, because its length is the row count.
	 */
	public int getCount() {
		return channelList.length;
	}
	public Object getItem(int position) {
		return null;
	}
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = context.getLayoutInflater();
		String titolo = "";
		ViewHolder holder;
		
		if (convertView == null) {
			// Inflated without a parent, so the layout's root layout params are not applied.
			convertView = inflater.inflate(R.layout.inonda_item_dialog, null);

			holder = new ViewHolder();
			holder.layout_img_channel = (LinearLayout) convertView.findViewById(R.id.layout_imgchannel);
			holder.inonda_titolo = (TextView) convertView.findViewById(R.id.inonda_title);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		channel = channelList[position];
		
		// With no current event, or one with no name, the title stays an empty string.
		currentEvent = channel.getEventNow();
		
		if (currentEvent!=null && currentEvent.name!=null) {
			titolo = currentEvent.name;
		}
		
		holder.inonda_titolo.setText(titolo);
		holder.inonda_titolo.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueBold.ttf", holder.inonda_titolo.getContext()), Typeface.BOLD);
		holder.inonda_titolo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
		holder.inonda_titolo.setTextColor(Color.rgb(173, 169, 164));
		
		// With a null logo the badge container is emptied.
		if (null != channel.logo) {
			
			// Only the file name after the last slash is used to load the logo: "img/ch5.png"
			// gives "ch5.png".
			int index = channel.logo.lastIndexOf('/');
			String resName = null;
			
			// A logo value with no slash falls through to the text badge that shows the channel
			// name.
			if (index != -1) {
				if (index != -1) {
					resName = channel.logo.substring(index + 1);
				}
				ImageView imgChannel = new ImageView(holder.layout_img_channel.getContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 76);
				params.leftMargin = 2;
				params.rightMargin = 2;
				params.topMargin = 2;
				params.bottomMargin = 2;
				
				imgChannel.setLayoutParams(params);
				
				Drawable icon = ToolsUtilities.getDrawableFromFile(resName);
				((BitmapDrawable)icon).getBitmap();
				imgChannel.setBackgroundColor(Color.WHITE);
				imgChannel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imgChannel.setImageDrawable(icon);
				
				// Clears the badge from the recycled row before adding the new one, so badges
				// never stack up.
				holder.layout_img_channel.removeAllViews();
				holder.layout_img_channel.addView(imgChannel);
			}
			else {
				TextView txtChannel = new TextView(holder.inonda_titolo.getContext());
				txtChannel.setBackgroundColor(Color.WHITE);
				txtChannel.setText(channel.name);
				txtChannel.setTextColor(Color.BLACK);
				txtChannel.setTextSize(14f);
				txtChannel.setPadding(2, 2, 2, 2);
				txtChannel.setTypeface(AbstractActivity.getFont("fonts/HelveticaNeueBold.ttf", txtChannel.getContext()), Typeface.BOLD);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 76);
				params.leftMargin = 2;
				params.rightMargin = 2;
				params.topMargin = 2;
				params.bottomMargin = 2;
				
				txtChannel.setLayoutParams(params);
				holder.layout_img_channel.removeAllViews();
				holder.layout_img_channel.addView(txtChannel);
			}
			
			
		} else
			holder.layout_img_channel.removeAllViews();
		// Tags the badge container with the logical channel number, for example "CH_5", in every
		// case, including a null logo.
		holder.layout_img_channel.setTag("CH_"+channel.logical_channel_number);
		return convertView;
	}
	
	/**
	 * Caches the two child views looked up at inflation, so recycled rows skip findViewById.
	 */
	static public class ViewHolder {
		LinearLayout layout_img_channel;
		TextView inonda_titolo;
	}

}
