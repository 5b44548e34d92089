/*
 * Serializable scheduled-recording entry whose channel and times default to -1. getKey joins
 * channel_id and start_time with no separator. compareTo orders by start_time using only the sign
 * of the difference, and a null argument gives 1.
 */
package com.miteren.tvconnect.dto;

import java.io.Serializable;

public class DTOScheduledItem implements Serializable, Comparable <DTOScheduledItem> {
	
	
	
	 public String status_code  				=null;
	 public String status_message	 			=null;
	 public String schedule_id 					=null;
	 public long channel_id 					=-1;			
	 public long start_time 					=-1;
	 public long end_time 						=-1;
	 public DTOEvent event	 					= null;
	 /**
	  * Default display name until the server or caller sets one.
	  */
	 public String name                         ="NON DISPONIBILE";
	 
	 
	 @Override
	 public String toString(){
		 return getKey() +"--"+ schedule_id+":("+status_code+")"+status_message+" -- "+event+" "+channel_id;
	 }

	public String getKey() {
		return ""+channel_id+""+this.start_time;
		
	}
	
	/**
	 * 0
	 * > 0 after
	 * <0 before
	 */
	@Override
	public int compareTo(DTOScheduledItem them) {
		if(them==null) return 1;
		// Comparing the sign of the long difference, rather than casting it to int, keeps the
		// result to -1, 0 or 1: starts of 100 and 250 give -1.
		long differenza=this.start_time-them.start_time;
		if(differenza>0) return 1;
		if(differenza<0) return -1;
		
		return 0;
	  }
	 
}
