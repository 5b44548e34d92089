/*
 * Loads one day's programme guide for a TV on a low-priority background thread and streams it to a
 * bound client through Messenger messages. A client sends READY_TO_LOAD_CHANNELS with a date and a
 * TV descriptor. The handler stores the client's reply Messenger and starts a SearchChannels
 * runnable, telling any earlier runnable to stop through its running flag. The runnable fetches
 * channels and per-channel events from the web service, sends SEND_CHANNELS_LIST, then
 * ADD_EVENTS_TO_CHANNEL for each channel, then ALL_EVENTS_LOADED, and serializes the channel map
 * to a cache file per TV and day. The static hChannels map is shared by the worker and the send
 * helpers.
 */
package com.miteren.tvconnect.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTOTVConnect;
import com.miteren.tvconnect.ng.LocatorDefault;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ServiceEPG extends Service {
	public static final int ADD_EVENTS_TO_CHANNEL = 3;
	public static final int ALL_EVENTS_LOADED = 4;
	public static final int READY_TO_LOAD_CHANNELS = 1;
	public static final int SEND_CHANNELS_LIST = 2;
	public static final int STOP_LOADING_CHANNELS = 5;
	public static final String TAG = "ServiceEPG";

	/**
	 * Shared across searches: filled by the demo loader when the class loads, and replaced
	 * whenever a non-null channel list is sent to the client.
	 */
	public static Map<Long, DTOChannel> hChannels = TvConnectWebServicesDemo
			.loadChannels();
	
	/**
	 * Set in onCreate to the application context so that static code can reach it.
	 */
	public static Context context=null;
	
	private Thread search = null;
	private Messenger client = null;
	private SearchChannels searchChannels = null;
	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Set by STOP_LOADING_CHANNELS and cleared by each new load request; it only suppresses the
	 * final ALL_EVENTS_LOADED message and does not stop any fetching.
	 */
	private volatile boolean stopLoadingChannels = false; 
	
	
	@Override
	public void onCreate() {
		super.onCreate();
			context=getApplicationContext();
			vDebug("onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		vDebug("onStartCommand");
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}

	/**
	 * Only one search is meant to be live: the previous runnable is told to stop through its
	 * volatile flag, but its thread is not joined, so it may finish its current web call before it
	 * notices.
	 */
	private void _loadProgramFor(Date giornoProgrammazione, DTOTVConnect tvConnect) {
		vDebug("Caricamento dei programmi del "+giornoProgrammazione.toLocaleString());
		if(searchChannels == null) {
			searchChannels = new SearchChannels(giornoProgrammazione,tvConnect);
		}
		else {
			searchChannels.isSearchThreadRunning = false;
			Thread.yield();
			searchChannels = new SearchChannels(giornoProgrammazione,tvConnect);
		}
		search = null;
		vDebug("---->Restart Search THREAD\n");
		search = new Thread(searchChannels);
		search.setPriority(Thread.MIN_PRIORITY);
		search.start();
	}

	/**
	 * When binding to the service, we return an interface to our messenger for
	 * sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		vDebug("onBind");
		return mMessenger.getBinder();
	}

	/**
	 * The shared map is replaced only by a non-null list, but the list is forwarded to the client
	 * even when it is null.
	 */
	private void _sendChannelList2UI(Map<Long, DTOChannel> lChannels) {
		if (lChannels != null)
			ServiceEPG.hChannels = lChannels;
		try {
			if (client != null)
				client.send(Message.obtain(null, SEND_CHANNELS_LIST, lChannels));
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	private void _sendEventsList2UI(Long channel_id,
			List<DTOEvent> levents) {
		try {
			// The date is read from whichever SearchChannels is current when this runs, not passed
			// in by the caller.
			Object[] params = { channel_id, levents,searchChannels.date };
			if (client != null)
				client.send(Message.obtain(null, ADD_EVENTS_TO_CHANNEL, params));
		} catch (RemoteException e) {
		}
	}

	private void _send_ALL_EVENTS_LOADED2UI() {
		if (!stopLoadingChannels) {
			try {
				if (client != null)
					client.send(Message.obtain(null, ALL_EVENTS_LOADED));
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			vDebug("handleMessage from ACTIVITY");
			
			switch (msg.what) {
			case READY_TO_LOAD_CHANNELS:
			{
				vDebug("--READY_TO_LOAD_CHANNELS--");
				// The reply Messenger becomes the single target of all later messages, so a
				// request from another client redirects them.
				client = msg.replyTo;
				// obj must be an Object[] holding a Date and then a DTOTVConnect; any other shape
				// throws ClassCastException on the handler thread.
				Object[] params=(Object[])msg.obj;
				Date giornoProgrammazione=(Date)params[0];
				DTOTVConnect tvConnect=(DTOTVConnect)params[1];
				stopLoadingChannels = false;
				_loadProgramFor(giornoProgrammazione,tvConnect);
			}
				break;
			// After setting the flag this case falls through to the default branch.
			case STOP_LOADING_CHANNELS:
				stopLoadingChannels = true;
			default:
				super.handleMessage(msg);
			}
		}
	}
	private void vDebug(String msg) {
	}

	// ---------------------------------------------------------------------
	// *********** THREAD FOR loading EPG
	// ---------------------------------------------------------------------
	class SearchChannels implements Runnable {
		/**
		 * Set true by the constructor and cleared by _loadProgramFor when a newer search replaces
		 * this one; checked between steps so a replaced thread stops sending.
		 */
		volatile boolean isSearchThreadRunning = false;
		public Date date = null;
		DTOTVConnect tvConnect=null;
		SearchChannels(Date date,DTOTVConnect tvConnect) {
			isSearchThreadRunning = true;
			this.date = date;
			this.tvConnect=tvConnect;
		}

		@Override
		public void run() {
			try {
				// ****** Le prossime 2 righe di codice NON DEVONO ESSERE
				// TOCCATE NE RIMOSSE!!!
				// ****** se uno vuole cambiare qualcosa lo faccia in un altro
				// modo!!
				try {
					if (LocatorDefault.getInstance().getTvConnect()!=null)
						LocatorDefault.getInstance().getTvConnect()
						.refreshCurrentChannelNOFrills();
				} catch (Throwable e) {
					Log.e(TAG, "", e);
				}

				hChannels = null;
				int eventCount = countEvents(hChannels);

				// SE NON CI SONO ABBASTANZA EVENTI DEVO CHIAMARE IL WEBSERVICE
				if (hChannels == null || eventCount <= 20) {
					if (LocatorDefault.getInstance().getTvConnect()!=null)
						LocatorDefault.getInstance().getTvConnect()
							.setPauseEPG(true);
					
					refreshEvents(true);
				} else {
					if (hChannels != null)
						sendCachedChannels(hChannels);
				}
				// A search superseded by a newer request neither completes nor saves: the shared
				// map is the newer search's.
				if (isSearchThreadRunning) {
					_send_ALL_EVENTS_LOADED2UI();
					saveStatus(hChannels,date,tvConnect==null?"generic":tvConnect.composeName());
				}
			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}
			finally {
				// Runs on every exit path; if getTvConnect() returns null, the exception it causes
				// is swallowed here.
				try {
					LocatorDefault.getInstance().getTvConnect()
						.setPauseEPG(false);
				} catch (Throwable e1) {
				}
			}
		}
		/**
		 * Uses the shared map when present, otherwise asks the web service for all channels.
		 * Channels are walked in their natural sort order, and the loop stops at the first channel
		 * without online EPG, so channels sorted after it are skipped. Each fetched event list is
		 * sent to the client and stored on its channel, which is what saveStatus later writes.
		 */
		private void refreshEvents(boolean send) throws ConnectException {
			
			
			TvConnectWebServices ws = TvConnectWebServices
					.getInstance(tvConnect);

			// This local shadows the static field; a map fetched here reaches ServiceEPG.hChannels
			// only through _sendChannelList2UI when send is true.
			Map<Long, DTOChannel> hChannels = ServiceEPG.hChannels;
			if (hChannels == null)
				hChannels = ws.getAllChannels();
			if (hChannels == null || hChannels.size() <= 0
					|| !isSearchThreadRunning)
				return;

			if (send && isSearchThreadRunning)
				_sendChannelList2UI(hChannels);

			List<DTOChannel> lch = new ArrayList<DTOChannel>(
					hChannels.values());
			Collections.sort(lch);

			for (DTOChannel channel : lch) {
				if (!channel.online_epg)
					break;

				List<DTOEvent> levents = null;
				if (isSearchThreadRunning && channel.online_epg)
					levents = ws.getEPGForDate(channel, date, true);

				if (levents != null) {
					if (send && isSearchThreadRunning)
						_sendEventsList2UI(channel.id, levents);

					channel.levents = levents;
				}
			}
		}

		
	}

	

	/**
	 * Static and synchronized, so concurrent searches write one file at a time. For a tvConnect
	 * that is null on day 34 of the year, the file is cache/EPG.generic.34.ser; the year is not
	 * part of the name, so the same day in another year reuses the same file. Write errors are
	 * only logged.
	 */
	public static synchronized void saveStatus(Map<Long, DTOChannel> channels,Date date,String TVCName) {
		File cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/TVConnect/cache");
		cacheDir.mkdirs();
		Calendar c=Calendar.getInstance();
		c.setTime(date);
		File f=new File(cacheDir, "EPG."+TVCName+"."+c.get(Calendar.DAY_OF_YEAR)+".ser");
		FileOutputStream fos = null;
		BufferedOutputStream buf = null;
		ObjectOutputStream oos = null;
		try {
		    fos = new FileOutputStream(f);
		    buf = new BufferedOutputStream(fos);
			oos = new ObjectOutputStream(buf);
			oos.writeObject(channels);
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		} finally {
			// Streams are closed from the outermost inward, and each close has its own catch, so
			// one failure does not skip the others.
			try {
				oos.close();
			} catch (Throwable e) {
			}
			if (buf != null)
				try {
					buf.close();
				} catch (Throwable e) {
				}
			if (fos != null)
				try {
					fos.close();
				} catch (Throwable e) {
				}
		}
	}

	/**
	 * Replays a cached map in the same message order as a live load: the channel list, then events
	 * for each channel in sort order up to the first channel without online EPG, then
	 * ALL_EVENTS_LOADED. The yield after each send lets other threads run between messages.
	 */
	private void sendCachedChannels(Map<Long, DTOChannel> cachedChannels) {

		if (cachedChannels == null || cachedChannels.size() <= 0)
			return;

		_sendChannelList2UI(cachedChannels);

		List<DTOChannel> lch = new ArrayList<DTOChannel>(
				cachedChannels.values());
		Collections.sort(lch);

		for (DTOChannel channel : lch) {
			if (!channel.online_epg)
				break;

			if (channel.levents != null && channel.online_epg)
				try {
					_sendEventsList2UI(channel.id, channel.levents);
					Thread.yield();
				}catch (Throwable e) {
					Log.e(TAG, "", e);
				}

		}
		_send_ALL_EVENTS_LOADED2UI();
	}

	public static void cleanCache() {
		// saveStatus writes one file per TV and day, EPG.<TV name>.<day of year>.ser
		File[] files=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/TVConnect/cache").listFiles();
		// listFiles returns null when the cache directory does not exist, and then nothing is
		// deleted; only names with the EPG. prefix and the .ser suffix are removed.
		if (files != null)
			for (File f : files)
				if (f.getName().startsWith("EPG.") && f.getName().endsWith(".ser"))
					FileUtils.deleteQuietly(f);
	}

	/**
	 * Sums the sizes of the channels' event lists, counting null lists as zero; three channels
	 * holding 5, null and 7 events give 12.
	 */
	public int countEvents(Map<Long, DTOChannel> hChannels) {
		if (hChannels == null)
			return 0;
		List<DTOChannel> lch = new ArrayList<DTOChannel>(hChannels.values());
		if (lch == null || lch.size() == 0)
			return 0;
		int res = 0;
		for (DTOChannel x : lch)
			if (x.levents != null)
				res += x.levents.size();
		return res;
	}

	/**
	 * Counts channels with at least one event; for channels holding 5, null and 7 events the
	 * result is 2.
	 */
	public int countChannlesWithEPG(Map<Long, DTOChannel> hChannels) {
		if (hChannels == null)
			return 0;
		List<DTOChannel> lch = new ArrayList<DTOChannel>(hChannels.values());
		if (lch == null || lch.size() == 0)
			return 0;
		int res = 0;
		for (DTOChannel x : lch)
			if (x.levents != null && x.levents.size() > 0)
				res++;
		return res;
	}

	

	}
