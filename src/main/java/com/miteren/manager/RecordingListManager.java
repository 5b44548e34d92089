package com.miteren.manager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.common.TvConnectWebServices;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.dto.DTOScheduledItem;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.TVCException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import jcifs.smb.SmbException;

/*****************************************************************************************************
 * This class manages the recordings.
 * It handles getting the recordings (locally and remotely) and caching them
 *****************************************************************************************************/
public class RecordingListManager {

	/** for logging purposes */
	static final String TAG = "RecordingListManager";

	/** main class object */
	static RecordingListManager rlm = null;
	
	
	private static RecordingListManagerDemo recordingListManagerDemo = new RecordingListManagerDemo();
	
	protected RecordingListManager(){}
	
	
	/***********************************************************
	 * 
	 *  PREFETCHING STUFF
	 * 
	 ************************************************************/
	/** class local variables */
	private Context context = null;
	private List<DTORecording> remote_recordings = null;
	private ArrayList<DTORecording> full_recordings = null;
	
	/** recordings list cache */
	public List<DTORecording> recordingsCache = new ArrayList<DTORecording>();
	
	/** notifies the availability of remote recordings */
	volatile boolean recUpdated = false;
	
	/** notifies the refresh of recordings */
	boolean refreshed = false;

	/****************************************************************************************************
	 * Class Constructor
	 *
	 * @param context context in which it operates, main activity 
	 **************************************************************************************************/
	protected RecordingListManager(Context context){
		//getting context
		this.context = context;
	}

	
	
	/****************************************************************************************************
	 * Returns a single instance of the class
	 *
	 * @param context context in which it operates, main activity
	 * @return instance of the class
	 **************************************************************************************************/
	public static RecordingListManager getInstance(Context context){
		if (rlm == null){
			rlm = new RecordingListManager(context);
		}
		return rlm;
	}
	
	
	/****************************************************************************************************
	 * Returns a DTORecording object given a future schedule item
	 *
	 * @param item scheduled item 
	 * @return DTORecording object constructed around the scheduled item
	 **************************************************************************************************/
	public DTORecording getFullFutureRecording(DTOScheduledItem item){
		DTORecording r = new DTORecording();
		if (LocatorDefault.getInstance().getTvConnect()==null || LocatorDefault.getInstance().getTvConnect().getService()==null){
			return r;
		}
		List <DTOEvent> levents = LocatorDefault.getInstance().getTvConnect().getService().getEPGDetailsForDateX(item.channel_id, new Date(item.start_time*1000L));

		for (DTOEvent event : levents) {
			if (event.scheduled_start_time<item.end_time){
				r.setName(event.name);
				r.start_time = event.scheduled_start_time*1000L;
				r.stop_time = event.scheduled_end_time*1000L;
				r.duration = (int)(item.end_time-item.start_time);
				r.schedule = item;
				r.screenshot = event.thumbnail;
				r.shortDescription = event.episode_title;
				r.longDescription = event.summary;
			}
			else{
				return r;
			}
		}
		return r;
	
	}
	
	public List<DTORecording> getFutureRecordingsForSmartphone(){
		List<DTORecording> res = new ArrayList<DTORecording>();

		//get future recordings
		LocatorDefault.getInstance().getTvConnect().refreshRecordingslist(true);
		Collection<DTOScheduledItem> futureRecs = LocatorDefault.getInstance().getTvConnect().getRecordingsList();
		List<DTOScheduledItem> l = new ArrayList<DTOScheduledItem>();
		l.addAll(futureRecs);
		//sort the list
		Collections.sort(l);
		//fill it
		for (DTOScheduledItem futureRec : l) {
			DTORecording rec = new DTORecording();
			rec.setName(futureRec.name);
			rec.start_time = futureRec.start_time*1000L;
			rec.schedule = futureRec;
			res.add(rec);
		}
		return res;
	}
	
	

	/****************************************************************************************************
	 * Returns a list of future recordings 
	 *
	 * @return a list of DTORecording objects constructed around each scheduled item
	 **************************************************************************************************/
	public List<DTORecording> getFutureRecordings(){
		//local
		List<DTORecording> res = new ArrayList<DTORecording>();

		//get future recordings
		LocatorDefault.getInstance().getTvConnect().refreshRecordingslist(true);
		Collection<DTOScheduledItem> futureRecs = LocatorDefault.getInstance().getTvConnect().getRecordingsList();
		//fill it
		for (DTOScheduledItem futureRec : futureRecs) {
			res.add(getFullFutureRecording(futureRec));
		}
		//sort the list
		Collections.sort(res);
		//return
		return res;
	}
	
	/****************************************************************************************************
	 * Returns a unique list of recordings with both remote and local recordings
	 *
	 * @return a list of DTORecording objects including both remote and local recordings 
	 **************************************************************************************************/
	public List<DTORecording> getAllRecordings(){
		
		Hashtable<String, DTORecording> full_recordings = new Hashtable<String, DTORecording>();
		
		//fill local recordings
		List<DTORecording> local_recordings = _getLocalRecordings();
		if (local_recordings != null)for (DTORecording dtoRecording : local_recordings) {
			full_recordings.put(dtoRecording.getIdRecording(), dtoRecording);
		}
		
		//waiting for updated list
		while (!isRecUpdated() ){
			Thread.yield();
		}
		//fill the list
		if (remote_recordings!=null)for (DTORecording dtoRecording : remote_recordings) {
			if (full_recordings.get(dtoRecording.getIdRecording())==null){
				full_recordings.put(dtoRecording.getIdRecording(), dtoRecording);
			}
		}

		//sort the list
		List<DTORecording> res = new ArrayList<DTORecording>(full_recordings.values());
		Collections.sort(res);
		
		recordingsCache = res;
		
		return res;
	}
	
	/*************************************************************************************
	 * it uses java classes to browse the local recording directory and each of
	 * the directory contains a dtoRecording.str file that will be deserialized
	 * to get the recording object.
	 * 
	 * @return returns a list of DTORecording objects with data recovered from local storage 
	 *************************************************************************************/
	private List<DTORecording> _getLocalRecordings(){
		List<DTORecording> local_recordings = new ArrayList<DTORecording>();
		File dir = null;
		
		dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + "com.miteren.tvconnect.common" + "/myrec");

		
		String[] listLocalRec = dir.list();
		if (listLocalRec!=null) for (String localRec : listLocalRec) {
			File fl = new File(dir + "/" + localRec + "/dtoRecording.str");
			
			if (fl.exists()){
				try {
					FileInputStream fis = new FileInputStream(fl);
					DTORecording myrec;
					try {
						ObjectInputStream ois = new ObjectInputStream(fis);
						myrec = (DTORecording) ois.readObject();
						ois.close();
					} finally {
						fis.close();
					}
					
					File fileSource = new File(ToolsUtilities.getLocalFileNameAndCreateStructureRecording(myrec));
					if (fileSource.exists() && fileSource.canRead() && fileSource.length()>0){
						local_recordings.add(myrec);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		return local_recordings;
	}
	
	public boolean isRecUpdated(){
		if (!ToolsUtilities.isWIFI(context)) return true;
		if (LocatorDefault.getInstance().getTvConnect()==null) return true;
		
		return recUpdated;
	}
	
	public void asyncRefreshRecordings() throws TVCException{
		
		//trying to get remote recordings
		Runnable r = new Runnable() {			
			public void run() {
				try {                                  
					if (ToolsUtilities.isWIFI(context) && LocatorDefault.getInstance().getTvConnect()!=null){
						Log.d(TAG, "RLM.asyncRefreshRecordings");
						_updateRemoteRecordings();
					}
					else{
						recUpdated = true;
					}
				} catch (Throwable t) {
					Log.e(TAG,"", t);
				}
			}
		};
		Thread th = new Thread(r);
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
		
	}
	
	/*************************************************************************************
	 * Connects to the TV and it gets the list of remote recordings
	 *************************************************************************************/
	public void _updateRemoteRecordings() throws MalformedURLException, SmbException{
		Log.d(TAG, "RLM._updateRemoteRecordings");
		try {
			remote_recordings = TvConnectWebServices.findRemoteRecordings(LocatorDefault.getInstance().getTvConnect().getAddress());
		} finally {
			// a failed fetch too ends the wait in getAllRecordings
			recUpdated = true;
		}

		
		if (full_recordings==null) full_recordings = new ArrayList<DTORecording>();
		
		Collections.sort(full_recordings);
		
		refreshed = true;
		
	}

	
	
	
	/**
	 * its saves current cache
	 * */
	public void saveCache() {
		FileOutputStream fileOut = null;
		ObjectOutputStream objectOut = null;
		try {
			
			if (recordingsCache == null || recordingsCache.size() == 0) return;
			
			//creating tmp directory
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TVConnect/tmp");
			dir.mkdirs();
			dir.mkdir();

			//cache file location
			File f = new File(dir, "reccache.tvc");
			
			fileOut = new FileOutputStream(f);
			objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(recordingsCache);
			
			
		} catch (Throwable t){
			Log.e(TAG, "", t);
		} finally {
			if (objectOut!=null) {
				try {
					objectOut.close();
				} catch (Throwable e1) {
				}
			}
			if (fileOut!=null){
				try {
					fileOut.close();
				} catch (Throwable e) {
				}
			}
		}
		
	}
	
	
	
	/**
	 * loads current cache
	 * */
	@SuppressWarnings("unchecked")
	public List<DTORecording> loadCache(){
		
		FileInputStream fileIn = null;
		ObjectInputStream objectIn = null;
		
		if (recordingsCache == null) recordingsCache = new ArrayList<DTORecording>();
		
		try {
			//tmp directory
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TVConnect/tmp");
			
			//cache file location
			File f = new File(dir, "reccache.tvc");
			//if it does not exist, keep the current cache
			if (!f.exists()) return recordingsCache;
			fileIn = new FileInputStream(f);
			objectIn = new ObjectInputStream(fileIn);
			ArrayList<DTORecording> tmp = (ArrayList<DTORecording>) objectIn.readObject();
			if (tmp!=null){
				this.recordingsCache = tmp;
			}
		} catch (Throwable t){
			Log.e(TAG, "", t);
		} finally {
			if (objectIn!=null) {
				try {
					objectIn.close();
				} catch (Throwable e1) {
				}
			}
			if (fileIn!=null){
				try {
					fileIn.close();
				} catch (Throwable e) {
				}
			}
		}
		
		return recordingsCache;
		
	}
	
}
