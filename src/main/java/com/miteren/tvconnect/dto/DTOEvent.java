/*
 * Serializable, sortable programme-guide event whose start and end times are epoch seconds. Helper
 * methods multiply those times by 1000 and read them through a default-time-zone Calendar to give
 * day of year, HH:mm text, minutes since midnight and day-boundary seconds. The presenter, guest
 * and actor lists are merged into comma-separated text, and getKey joins idDtoChannel with the
 * start time. Equality and hash code depend on id.
 */
package com.miteren.tvconnect.dto;

import android.util.Log;

import java.io.Serializable;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class DTOEvent  implements Serializable, Comparable<DTOEvent> {
	
	private static final long serialVersionUID = 1L;
	
	public boolean isVoid=false;
	
	@Override
	public int compareTo(DTOEvent another) {
		 // Ascending by start time: starts of 1000 and 1600 give -600.
		 return (int)(this.scheduled_start_time - another.scheduled_start_time);
	}
	public long channel_id;

   /**
    * Transient, so it is null after deserialization; that is why getFormatter recreates it on
    * demand.
    */
   private transient Format formatter = new SimpleDateFormat("HH:mm");


	

	public int    getGiornoProgrammazioneStart(){
		
		Calendar calendar = GregorianCalendar.getInstance();
		long mS = this.scheduled_start_time *1000;
		calendar.setTimeInMillis(mS);
		// Day of year in the default time zone, from 1 to 366.
		return calendar.get(Calendar.DAY_OF_YEAR);
		
	};
	

	public int    getGiornoProgrammazioneEnd(){
		
		Calendar calendar = GregorianCalendar.getInstance();
		long mS = this.scheduled_end_time*1000;
		calendar.setTimeInMillis(mS);
		return calendar.get(Calendar.DAY_OF_YEAR);
		
	}	
	
	
	public String getOrarioStartHHmm(){
		Calendar calendar = GregorianCalendar.getInstance();
		long mS = this.scheduled_start_time*1000;
		calendar.setTimeInMillis(mS);
		Date d = calendar.getTime();
		return getFormatter().format(d);
		
	};
	
	public String getOrarioEndHHmm(){
		Calendar calendar = GregorianCalendar.getInstance();
		long mS = this.scheduled_end_time*1000;
		calendar.setTimeInMillis(mS);
		Date d = calendar.getTime();
		return getFormatter().format(d);
		
	}
	
	public int getMinutiStart(){
		Calendar calendar = GregorianCalendar.getInstance();
		long mS = this.scheduled_start_time*1000;
		calendar.setTimeInMillis(mS);
		// Minutes since local midnight: 14:35 gives 14*60 + 35 = 875.
		int minuti =  calendar.get(Calendar.HOUR_OF_DAY) * 60;
		minuti+=calendar.get(Calendar.MINUTE);
		return minuti;
		
	};
	
	public int getMinutiEnd(){
		Calendar calendar = GregorianCalendar.getInstance();
		long mS = this.scheduled_end_time*1000;
		calendar.setTimeInMillis(mS);
		int minuti =  calendar.get(Calendar.HOUR_OF_DAY) * 60;
		minuti+=calendar.get(Calendar.MINUTE);
		return minuti;
		
	};

	public int getInitDaySeconds(){
		Calendar calendar = GregorianCalendar.getInstance();
		long mS = this.scheduled_start_time*1000;
		calendar.setTimeInMillis(mS);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		// MILLISECOND is not reset, but the time came from whole seconds, so it is already zero.
		calendar.set(Calendar.SECOND, 0);
		return (int)(calendar.getTimeInMillis()/1000);
	}

	public int getEndDaySeconds(){
		Calendar calendar = GregorianCalendar.getInstance();
		long mS = this.scheduled_end_time*1000;
		calendar.setTimeInMillis(mS);
		// Moves to the next day before zeroing the clock, giving the midnight that follows the end
		// day: an end at 22:00 on day 10 becomes 00:00 on day 11.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return (int)(calendar.getTimeInMillis()/1000);
	}

	public int getDurataInMinuti(){
		long durataS = this.scheduled_end_time - this.scheduled_start_time;
		// Integer division truncates: 5400 s gives 90 minutes and 119 s gives 1.
		long minuti = durataS/60; 
		return (int)minuti;
	}
	
	public String getFullPresenterCommaSeparated(){
		return _mergeList(lPresenter);
 	}
	
	public String getFullGuestCommaSeparated(){
		return _mergeList(lGuest);
 	}
	
	public String getFullActorsCommaSeparated(){
		return _mergeList(lActor);
 	}
	
	private String _mergeList(List<String> list){
		String res =  "";
		if(list.size() != 0){
			StringBuffer sb = new StringBuffer();
			Iterator<String> iterator = list.iterator();
			while(iterator.hasNext()){
				String next = iterator.next();
				// Every ';' inside an entry becomes ',', and each entry gets a leading comma that
				// substring(1) strips: ["A;B","C"] becomes ",A,B,C" and then "A,B,C"; an empty
				// list gives "".
				if(next.indexOf(";")!=-1){
					sb.append("," + next.replace(";", ","));
				} else {
					sb.append("," + next);
				}
			}
			res = sb.substring(1);
		}
		return res;
	}
	
	
	
	public DTOEvent(String name){
		this.name = name;
	}
	public DTOEvent(){
		
	}
	
	
	public String id = null;
 	public String name = null;
 	public String genre = null;
 	public long scheduled_start_time;
 	public long scheduled_end_time;
 	public String year_of_production = null;
 	public String director = null;
 	
 	public boolean record_status = false;

    public String schedule_id = null;

	public String		detailed_description=null;
	public String		episode_number=null;
	public String		episode_title=null;
	public String		summary=null;
	public String		thumbnail=null;

	public List<String>	lPresenter= new ArrayList<String>();
	public List<String>	lGuest= new ArrayList<String>();
	public List<String>	lActor= new ArrayList<String>();

	/**
	 * -1 until the owning channel id is assigned; getKey uses it.
	 */
	public long idDtoChannel=-1;
 	
 	
    public String toString(){
    	
    	return getKey()+":"+this.name+"/"+this.scheduled_end_time+":"+this.thumbnail;
    }

    
    
    /**
     * Recreates the formatter after deserialization has left the transient field null.
     */
    Format getFormatter() {
		if(formatter == null){
			formatter = new SimpleDateFormat("HH:mm");
		}
		return formatter;
	}

    public String getKey() {
		
    	// No separator between the parts: channel 7 and start 1000 give "71000".
    	return idDtoChannel+""+this.scheduled_start_time;
    	
	}
    
      
    
    
    public String getDetailedDescriptioncutted(int quanto) {
    	
    	if(detailed_description==null) return null;
    	if(detailed_description.length()< quanto) return detailed_description;
    	
    	// The result is quanto - 1 characters long: quanto 10 on a 20-character text gives 6
    	// characters plus "...". A text exactly quanto long is also cut, because the check is
    	// strict.
    	return detailed_description.substring(0, quanto-4)+"...";
    	
	}
    
    @Override
    public boolean equals(Object o)
    {
    	try {
			DTOEvent in=(DTOEvent)o;
			
			// Two events with the same non-null id are equal; otherwise equality falls back to
			// identity.
			if(this.id!=null && this.id.equals(in.id)) return true; 
		} catch (Exception e) {
			// A failed cast is only logged, and the identity comparison below decides.
			Log.e("","non è un DTOEvent.");
		}
    	return super.equals(o);
    }
    
    @Override
    public int hashCode(){
       final int prime = 31;
       int hash = 1;
       // Only id feeds the hash, which keeps it consistent with id-based equality; a null id gives
       // 31.
       hash = ((hash*prime) + (id ==null?0:id.hashCode()));
       return hash;
    }

	
	
}
