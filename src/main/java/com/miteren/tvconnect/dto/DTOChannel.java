/*
 * Serializable channel record holding identity, status flags and two event lists. getEventNow
 * scans todayEvents and returns the first event that has not yet ended. compareTo puts online-EPG
 * channels before the others, then orders by logical channel number.
 */
package com.miteren.tvconnect.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DTOChannel implements Serializable, Comparable <DTOChannel> {

	private static final long serialVersionUID = 1L;
	
	final public String TAG="DTOChannel";
	
 	 @Override
	  public int compareTo(DTOChannel another) {
		  // Example: this has online_epg true and another false, giving -1, so this sorts first;
		  // when both flags match, logical numbers 5 and 12 give 5 - 12 = -7.
		  if(  online_epg && !another.online_epg) return -1;
		  if( !online_epg &&  another.online_epg) return  1;
		  
		  return  logical_channel_number - another.logical_channel_number;
	  }

	public DTOEvent  getEventNow(){
		 
		 if(getTodayEvents() ==null) return null;
		 
		 long now_seconds=System.currentTimeMillis()/1000;
		 Iterator<DTOEvent> iterator = getTodayEvents().iterator();
		 while(iterator.hasNext()){
			 DTOEvent dto = iterator.next();

			 // The first event whose end is not before now wins, so list order decides the result:
			 // with now at 1000 s and ends of 900 and 1200, the second event is returned.
			 if(now_seconds <= dto.scheduled_end_time) {
				 return dto;
			 }
			 
		 }
		 
		 return null;
	 }
	
	 public long id = 0;
	 public String name = null;
	 public int logical_channel_number = 0;
	 public String logo = null;
	 public String logoFile = null;
	 public String status_code = null;
	 public String status_message = null;

	 public String 		schedule_id;
	 public boolean 	hidden;
	 public boolean 	locked;
	 public boolean 	online_epg;
	 public boolean 	recording_status;


	 public List<DTOEvent> levents = new ArrayList<DTOEvent>();




	private List<DTOEvent> todayEvents = new ArrayList<DTOEvent>();
	



	public String toString(){
		 return logical_channel_number + ":" + name + "(" + id + ")"+"schdeuleId:"+schedule_id;
	 }



	public List<DTOEvent> getTodayEvents() {
		return todayEvents;
	}



	public void setTodayEvents(List<DTOEvent> todayEvents) {
		// A null or empty argument keeps the current list unless that list is itself null; a
		// non-empty list always replaces it.
		if(this.todayEvents == null || (todayEvents != null && todayEvents.size()>0)) this.todayEvents = todayEvents;
	}
	
	public static DTOEvent    defaultEvent=new DTOEvent(); 

	
}
