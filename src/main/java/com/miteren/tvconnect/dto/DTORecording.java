/*
 * Recording record that can cross Android process boundaries as a Parcelable and can also be
 * stored as a Serializable. writeToParcel and the private Parcel constructor must write and read
 * the same fields in the same order and types; booleans travel as their string form, and CREATOR
 * rebuilds instances. Equality compares toString output, which covers the local or remote flag,
 * name, long Italian-locale date and duration. compareTo sorts the newest start_time first.
 */
package com.miteren.tvconnect.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.miteren.tvconnect.common.ToolsUtilities;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DTORecording  implements Serializable, Parcelable, Comparable<DTORecording> {
		
	
	final static public String TAG="DTORecording";
	

	private static final long serialVersionUID = -6602184111729011578L;
	
	public String name = null;
	
	public long start_time = 0;
	public long stop_time = 0;
	public int duration = 0;
	
	public String url = null;
	public int version=1;
	public String ip = null;
	
	public String shortDescription="";
	
	public String longDescription="";

	public String actors="";

	public boolean hasEPG=false;
	
	
	public DTOScheduledItem  schedule=null;
	
	public String channel="";
	
	final public static int VIDEO_FORMAT_UNKONW=-1;
	final public static int VIDEO_FORMAT_4_3=43;
	final public static int VIDEO_FORMAT_16_9=169;
	/**
	 * Holds one of the three constants above; it stays -1 until a format is known.
	 */
	public int videoFormat=VIDEO_FORMAT_UNKONW;

	/**
	 * Identificativo screenshot 
	 */
	public String screenshot="screenshot.png";
	/**
	 * Identificativo screenshot ridotto
	 */
	
    public String preview="screenshot.png";

    public boolean is_recording_local=false;
	
    public String path="";
	    

	public String recordId="";  
	



	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public DTORecording() {
	}
	
	@Override
	public boolean equals(Object o)
	{
		// A null or non-DTORecording argument falls back to Object.equals.
		if(o==null || !(o instanceof  DTORecording)) return super.equals(o);
		DTORecording in=(DTORecording)o;
		// Two recordings with the same local or remote flag, name, start date and duration are
		// equal even if url, path or other fields differ.
		return toString().equals(in.toString());
	}
	
    
    @Override
	public String toString(){
		// start_time is handed to Date as milliseconds.
		Date d=new Date(start_time);
		return  (is_recording_local?"LOCAL":"REMOTE")+":"+getName()+" - "+SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.ITALY).format(d)+"("+ToolsUtilities.s2HHMMSS(duration)+")";
	}

	private DTORecording( Parcel in) {
		super();
		setName( in.readString());
		start_time = in.readLong();
		stop_time = in.readLong();
		url = in.readString();
		version=in.readInt();
		ip = in.readString();
		duration = in.readInt();
		// Written as "true" or "false"; parseBoolean gives false for any other text, including
		// null.
		is_recording_local=Boolean.parseBoolean(in.readString());
		hasEPG=Boolean.parseBoolean(in.readString());     
		videoFormat=in.readInt();
		path=in.readString();
		recordId=in.readString();
		shortDescription=in.readString();
		longDescription=in.readString();
		actors=in.readString();
		channel=in.readString();
		screenshot=in.readString();
		preview=in.readString();
		// Read last because writeToParcel writes it last; the two orders must match field for
		// field.
		schedule=(DTOScheduledItem)in.readSerializable();
		
	
	}
	
	

	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getName());
		out.writeLong(start_time);
		out.writeLong(stop_time);
		out.writeString(url);
		out.writeInt(version);
		out.writeString(ip);
		out.writeInt(duration);
		out.writeString(""+is_recording_local);
		out.writeString(""+hasEPG);
		out.writeInt(videoFormat);
		// String concatenation turns a null path into the text "null", which is what is read back.
		out.writeString(""+path);
		out.writeString(recordId);
		out.writeString(shortDescription);
		out.writeString(longDescription);
		out.writeString(actors);
		out.writeString(channel);
		out.writeString(screenshot);
		out.writeString(preview);
		out.writeSerializable(schedule);
		
		
	}
	
	  // this is used to regenerate your object. All Parcelables must have a CREATOR
    // that implements these two methods
    public final static Parcelable.Creator<DTORecording> CREATOR = new Parcelable.Creator<DTORecording>() {

		@Override
		public DTORecording createFromParcel(Parcel in) {
			return new DTORecording(in);
		}

		@Override
		public DTORecording[] newArray(int size) {
			return new DTORecording[size];
		}
    };

	public String getFullActorsCommaSeparated() {
		
		
		String res="";
		if(ToolsUtilities.isNullOrVoid(actors)) return res;

		// Strips quotes, widens commas and removes newlines, then drops the last two characters,
		// which fits input ending in a comma: "A,B," becomes "A, B, " and then "A, B".
		res=actors.replace("\"", "");
		res=res.replace(",", ", ");
		res=res.replace("\n", "");
		Log.d(TAG,res);
		res=res.substring(0,res.length()-2);
		Log.d(TAG,res);

		
		return res;
	}

	@Override
	public int compareTo(DTORecording another) {
		
		// Reversed subtraction gives newest first: this start 100 against another 200 gives
		// signum(100) = 1, so this sorts after; a null argument gives 1.
		return another==null?1:Long.signum(another.start_time-start_time);
		
	}

    public String getIdRecording() {
		// Joins name, start and stop with '_' so recordings of the same name at different times
		// get different ids.
		return getName()+"_"+start_time+"_"+stop_time;
	}


	 
    	
};
