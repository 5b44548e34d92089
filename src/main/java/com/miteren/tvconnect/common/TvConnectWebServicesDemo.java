/*
 * Overrides the TvConnectWebServices operations with fixed answers and never contacts a server.
 * tune returns "OK", version returns "DEMO", and schedule, EPG and tuning-by-number calls return
 * null, zero or a fresh empty collection. Every channel query returns the same hChannels table,
 * which the constructor builds once through loadChannels; the constructor also keeps a sorted copy
 * in channelsList. isCacheLoaded always answers true and the cache load, save and prune hooks do
 * nothing, so callers that wait on a cache carry on at once.
 */
package com.miteren.tvconnect.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.dto.DTOScheduledItem;
import com.miteren.tvconnect.ng.HttpRequester;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import streamjcifs.smb.SmbFile;

public class TvConnectWebServicesDemo extends TvConnectWebServices  {
	
	
	
	final static String TAG="TvConnectWebServicesDemo";
	
	static Map<String, String> bmCache=new HashMap<String, String>();
	
	static Map<SmbFile, DTORecording> dtoCache=new HashMap<SmbFile, DTORecording>();
	
	/**
	 * Resolved once, when the class is initialized, from the external storage directory at that
	 * moment.
	 */
	static File tmpDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/TVConnect/tmp");


	boolean cacheLoaded=false;

	
	/**
	 * Hashtable is synchronized, so concurrent readers and writers do not need outside locking.
	 */
	Map<String, DTOEvent> fullInfoCache=new Hashtable<String, DTOEvent>();

	Hashtable<String, List<DTOEvent>> eventsCache=new Hashtable<String, List<DTOEvent>>();
	long lastInsert=System.currentTimeMillis();
	


	Map<Integer,DTOChannel> chCa=new  HashMap<Integer,DTOChannel>();
	
	@Override
	void asyncLoadCache() {
		
	}

	long lastSaveCahce=-1;
	
	Map<String, String> syncparams=new HashMap<String, String>();
	
	/**
	 * Field initializers run in declaration order, so syncparams must stay declared above this
	 * line or a null map would be passed in.
	 */
	TvConnectWebServices.HTTP_GET_POST httpGETSync=new TvConnectWebServices.HTTP_GET_POST(HttpRequester.HTTP_GET, "tune", syncparams);

	


	@Override
	public boolean isCacheLoaded() {
		// No cache is ever loaded here, so callers waiting on a cache are never held back.
		return true;
}



	
	@Override
	public String version() {
		return "DEMO";
	}
	
	
	@Override
	public String tune(long channel_id) {
		
		return "OK";
	}
	
	
	@Override
	public DTOScheduledItem create_record_schedule(Long channel_id, Long start_time, Long stop_time) {
		return null;
	}
	
	
	@Override
	public DTOScheduledItem update_record_schedule(String schedule_id, Long start_time, Long stop_time) {
		return null;

	}
	
	@Override
	public DTOScheduledItem delete_record_schedule(String schedule_id) {
		return null;

	}
	

	@Override
	public Hashtable<Long, DTOChannel> query_channels(String filter_parameters, String metadata) throws ConnectException{
		// Returns the shared table itself, so a caller that changes it changes what every later
		// channel query in this class returns.
		return hChannels;
	}

	
	
	@Override
	public String query_epg(String filter_parameters, String metadata) {

		return null;
	}

	@Override
	public String getMetadata() {
		// Four field names joined by '~', the separator this metadata string uses.
		return "id~name~scheduled_start_time~scheduled_end_time";
	}

	@Override
	public String getFilterParameters(Long channel_id,
			Boolean filterbyScheduledRecordings, Long start_time_range,
			Long end_time_range) {
		return null;
	}

	

	/**
	 * Set only by the constructor; it stays null if loadChannels throws there.
	 */
	private Hashtable<Long, DTOChannel> hChannels;
	/**
	 * Holds the channels in DTOChannel.compareTo order: online-EPG channels first, then by
	 * ascending logical channel number.
	 */
	private ArrayList                   channelsList;
	
	
	public TvConnectWebServicesDemo() {
		try {
			this.hChannels = loadChannels();
			Collection<DTOChannel> c = hChannels.values();
			if (c != null) {
				ArrayList res = new ArrayList(c);
				// With loadChannels returning an empty table, res is sorted but empty.
				Collections.sort(res);
				this.channelsList = res;
			}
		} catch (Throwable th) {
			// Catching Throwable keeps construction from failing, but the channel getters then
			// return a null hChannels.
			Log.e(TAG, "", th);
		}
	}
	
	
	@Override
	public Map<Long, DTOChannel> getAllChannels() throws ConnectException {
		return hChannels;
	}

/**
 * Each call builds a new empty table, so every channel query in this class answers with an empty
 * map.
 */
static public Hashtable<Long, DTOChannel> loadChannels() {
		
		return new Hashtable<Long, DTOChannel>();
	}




@Override
public String getEPGForEventId(long channel_id, int event_id) {
	return null;
}


	@Override
	public DTOEvent getEventFullInfo(long channel_id, String eventId, long datestart_seconds_offset_arg, long datestop_seconds_offset_arg) {

		return null;

	}
	
	


	private DTOChannel _completeChannelWithCurrentEPG(DTOChannel dtoChannel) {
	

		return  dtoChannel;
	}





	@Override
	public List<DTOEvent> getEPGForDate(DTOChannel dtoChannel, Date startDate, boolean fast) {
		// An empty list rather than null, so callers can iterate the result without a null check.
		return new ArrayList<DTOEvent>();
	}

	
	
	private List<DTOEvent> getEPGForDateX(long channel_id, Date startDate,	boolean fast) {

		return new ArrayList<DTOEvent>();	
	
	
	}
	
	
	@Override
	public List<DTOEvent> getEPGDetailsForDateX(long channel_id, Date startDate) {

		return new ArrayList<DTOEvent>();	
		
	}



	@Override
	public String tuneByLogicalChannelNumber(Context contexti, int logcalId)
			throws ConnectException {
		return null;
	}
	
	@Override
	public String tuneByLogicalChannelNumber(int logcalId) throws ConnectException {
		return null;
	}
	
	
	@Override
	public long logicalToChannelId(Context context, int logicalId)
			throws ConnectException {
		// Any logical number maps to channel id 0.
		return 0;
	}

	@Override
	public long logicalToChannelId(int logicalId) throws ConnectException {
		return 0;
	}

	@Override
	public void updateRecordings() {
	
		
	}
	

	public static ArrayList<DTORecording> findRemoteRecordings(String address) {

		return null;

	}
	
	private static void processRecordingDirectory(String address,
			ArrayList<DTORecording> lstRec, File myFilesDir,
			String defaultSS, jcifs.smb.SmbFile current) {
		
	}


	private static void downloadScreenShotForRecording(File myFilesDir,
			String defaultSS, String ccanocnicalPath, DTORecording dtoRecording) {
}


	
	public static DTORecording loadRecordingInfo(SmbFile fileXML) {


	return null;	
	
	}
	
	//copy remote->local
	public static File copyToLocalTempFile(SmbFile fileXML) {
		
		
		return null;
		
	}

	
	@Override
	void saveCacheToFile(Map<String, List<DTOEvent>> cache) {
		
	}

	@Override
	Hashtable<String, List<DTOEvent>> loadCacheFromFile() {
		return null;
	}

	
	@Override
	Map<Long, DTOChannel> loadChannelsFromFile() {
		return hChannels;
	}

	@Override
	void rimuoviVecchi(Map<String, List<DTOEvent>> cache) {
	}

	@Override
	public String tuneSync(long channel_id) {
		
		return null;
	}

	@Override
	public String tuneByLogicalChannelNumberSync(int logcalId)
			throws ConnectException {
		return null;
	}

	@Override
	public DTOChannel current_channelSync(boolean epg) {
		return null;
	}

	@Override
	public String query_epgSync(String filter_parameters, String metadata) {
		return null;
	}

	@Override
	public Hashtable<Long, DTOChannel> query_channelsSync(String filter_parameters,
			String metadata) throws ConnectException {
		return hChannels;
	}

	
	@Override
	public String toString() {
		// tvConnectSelected is inherited from TvConnectWebServices; the three values are joined
		// with ':'.
		return  ""+hashCode()+":"+cacheLoaded+":"+tvConnectSelected; 
		
	}

	@Override
	public Map<String, DTOScheduledItem> queryRecordingsSyncc()
			throws ConnectException {
		
		
		// A new empty map on each call, so callers may add to it without touching shared state.
		return new HashMap<String, DTOScheduledItem>();
	}

}
