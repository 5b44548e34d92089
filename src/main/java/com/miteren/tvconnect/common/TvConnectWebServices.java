package com.miteren.tvconnect.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.dto.DTOScheduledItem;
import com.miteren.tvconnect.dto.DTOTVConnect;
import com.miteren.tvconnect.ng.HttpRequester;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import streamjcifs.smb.SmbFile;

/**
 * Client of one box: its web services (http://<address>/<verb>) and its recordings share
 * (smb://<address>/MediaCenter/). One instance per box address. Channels, the events of a channel
 * in a day and the full info of events are cached; channels and events also in files under
 * TVConnect/cache, read back when the instance starts.
 */
public class TvConnectWebServices {

	final static String TAG = "TvConnectWebServices";

	/**
	 * Fields asked for the guide: the light metadata.
	 */
	static final String METADATA_FAST = "id~name~scheduled_start_time~scheduled_end_time";

	private static Map<String, TvConnectWebServices> istanze = new Hashtable<String, TvConnectWebServices>();

	DTOTVConnect tvConnectSelected = null;

	Hashtable<Long, DTOChannel> hChannels = null;

	/**
	 * Keyed by channel id, start of the day in ms and kind (F fast, D detail).
	 */
	Map<String, List<DTOEvent>> eventsCache = new Hashtable<String, List<DTOEvent>>();

	Map<String, DTOEvent> fullInfoCache = new Hashtable<String, DTOEvent>();

	private volatile boolean cacheLoaded = false;

	public TvConnectWebServices() {
	}

	/**
	 * The instance of the box at that address (a null DTO has its own), created on the first call,
	 * when it starts loading its cache. A later call hands it the DTO it was given.
	 */
	public static synchronized TvConnectWebServices getInstance(DTOTVConnect tvConnect) {
		String key = tvConnect == null ? "" : "" + tvConnect.address;
		TvConnectWebServices res = istanze.get(key);
		if (res == null) {
			res = new TvConnectWebServices();
			res.tvConnectSelected = tvConnect;
			istanze.put(key, res);
			res.asyncLoadCache();
		} else if (tvConnect != null) {
			res.tvConnectSelected = tvConnect;
		}
		return res;
	}

	/**
	 * Richiesta GET (0) o POST (1) verso il box, come ng.HttpRequester; l'indirizzo e' quello
	 * del box dell'istanza al momento di run(). Il risultato e' null se la richiesta fallisce.
	 */
	public class HTTP_GET_POST implements Runnable {

		int type;
		String path;
		Map<String, String> params;
		private String result = null;
		private volatile boolean risultato_disponibile = false;

		public HTTP_GET_POST(int type, String path, Map<String, String> params) {
			this.type = type;
			this.path = path;
			this.params = params;
		}

		@Override
		public void run() {
			try {
				HttpRequester req = new HttpRequester(type, path, params, tvConnectSelected.address);
				req.run();
				result = req.getResult();
			} catch (Throwable th) {
				result = null;
				Log.e(TAG, "", th);
			} finally {
				risultato_disponibile = true;
			}
		}

		/**
		 * Waits for run() to finish, then clears the flag as HttpRequester does.
		 */
		public String getResult() {
			while (!risultato_disponibile) {
				Thread.yield();
			}
			risultato_disponibile = false;
			return result;
		}
	}

	/**
	 * Without sync the request runs on its own thread (no network on the caller's thread), the
	 * caller still waits for the answer.
	 */
	private String chiama(int type, String path, Map<String, String> params, boolean sync) {
		HTTP_GET_POST http = new HTTP_GET_POST(type, path, params);
		if (sync)
			http.run();
		else
			new Thread(http).start();
		return http.getResult();
	}

	/**
	 * Pairs of name and value; null values are left out.
	 */
	private static Map<String, String> parametri(Object... nomiValori) {
		Map<String, String> res = new HashMap<String, String>();
		for (int i = 0; i < nomiValori.length; i += 2)
			if (nomiValori[i + 1] != null)
				res.put((String) nomiValori[i], "" + nomiValori[i + 1]);
		return res;
	}

	// ---------------------------------------------------------------------
	// cache
	// ---------------------------------------------------------------------

	/**
	 * Loads the cached events (dropping past days) and channels on a background thread.
	 */
	void asyncLoadCache() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, List<DTOEvent>> cache = loadCacheFromFile();
					if (cache != null) {
						rimuoviVecchi(cache);
						eventsCache.putAll(cache);
					}
					Map<Long, DTOChannel> ch = loadChannelsFromFile();
					if (ch != null && ch.size() > 0 && hChannels == null)
						hChannels = new Hashtable<Long, DTOChannel>(ch);
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				} finally {
					// also when loading fails, so callers waiting for it go on
					cacheLoaded = true;
				}
			}
		};
		Thread th = new Thread(r);
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	public boolean isCacheLoaded() {
		return cacheLoaded;
	}

	private File cacheFile(String tipo) {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TVConnect/cache",
				"ws." + tipo + "." + (tvConnectSelected == null ? "generic" : tvConnectSelected.address) + ".ser");
	}

	void saveCacheToFile(Map<String, List<DTOEvent>> cache) {
		salva(cacheFile("epg"), cache);
	}

	@SuppressWarnings("unchecked")
	Map<String, List<DTOEvent>> loadCacheFromFile() {
		Object o = carica(cacheFile("epg"));
		return o instanceof Map ? (Map<String, List<DTOEvent>>) o : null;
	}

	@SuppressWarnings("unchecked")
	Map<Long, DTOChannel> loadChannelsFromFile() {
		Object o = carica(cacheFile("channels"));
		return o instanceof Map ? (Map<Long, DTOChannel>) o : null;
	}

	/**
	 * Removes the lists whose events all ended before today's midnight.
	 */
	void rimuoviVecchi(Map<String, List<DTOEvent>> cache) {
		long oggi = inizioGiorno(new Date()).getTimeInMillis() / 1000;
		synchronized (cache) {
			Iterator<List<DTOEvent>> itr = cache.values().iterator();
			while (itr.hasNext()) {
				boolean vecchio = true;
				List<DTOEvent> l = itr.next();
				if (l != null)
					for (DTOEvent e : l)
						if (e.scheduled_end_time > oggi)
							vecchio = false;
				if (vecchio)
					itr.remove();
			}
		}
	}

	private static synchronized void salva(File f, Object o) {
		ObjectOutputStream out = null;
		try {
			f.getParentFile().mkdirs();
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			out.writeObject(o);
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Null when the file is missing or unreadable; an unreadable file is deleted.
	 */
	private static synchronized Object carica(File f) {
		if (!f.exists())
			return null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
			return in.readObject();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
			FileUtils.deleteQuietly(f);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private static Calendar inizioGiorno(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	// ---------------------------------------------------------------------
	// web services
	// ---------------------------------------------------------------------

	public String version() {
		return chiama(HttpRequester.HTTP_GET, "version", null, false);
	}

	public String tune(long channel_id) {
		return chiama(HttpRequester.HTTP_GET, "tune", parametri("channel_id", channel_id), false);
	}

	public String tuneSync(long channel_id) {
		return chiama(HttpRequester.HTTP_GET, "tune", parametri("channel_id", channel_id), true);
	}

	public DTOScheduledItem create_record_schedule(Long channel_id, Long start_time, Long stop_time) {
		return ParserDataXML.parseScheduledItem(chiama(HttpRequester.HTTP_GET, "create_record_schedule",
				parametri("channel_id", channel_id, "start_time", start_time, "stop_time", stop_time), false));
	}

	/**
	 * start_time -1 with stop_time 0 stops a recording in progress.
	 */
	public DTOScheduledItem update_record_schedule(String schedule_id, Long start_time, Long stop_time) {
		return ParserDataXML.parseScheduledItem(chiama(HttpRequester.HTTP_GET, "update_record_schedule",
				parametri("schedule_id", schedule_id, "start_time", start_time, "stop_time", stop_time), false));
	}

	public DTOScheduledItem delete_record_schedule(String schedule_id) {
		return ParserDataXML.parseScheduledItem(chiama(HttpRequester.HTTP_GET, "delete_record_schedule",
				parametri("schedule_id", schedule_id), false));
	}

	public Hashtable<Long, DTOChannel> query_channels(String filter_parameters, String metadata) throws ConnectException {
		return queryChannels(filter_parameters, metadata, false);
	}

	public Hashtable<Long, DTOChannel> query_channelsSync(String filter_parameters, String metadata) throws ConnectException {
		return queryChannels(filter_parameters, metadata, true);
	}

	/**
	 * A list with channels becomes the cache and is saved; an empty one leaves the cache as it is.
	 */
	private Hashtable<Long, DTOChannel> queryChannels(String filter_parameters, String metadata, boolean sync) throws ConnectException {
		Hashtable<Long, DTOChannel> res = ParserDataXML.parseChannels(chiama(HttpRequester.HTTP_POST, "query",
				parametri("source", "channels", "filter", filter_parameters, "metadata", metadata), sync));
		if (res != null && res.size() > 0) {
			hChannels = res;
			salva(cacheFile("channels"), res);
		}
		return res;
	}

	/**
	 * The cached channels, else those the box gives; null when neither has any.
	 */
	public Map<Long, DTOChannel> getAllChannels() throws ConnectException {
		if (hChannels == null || hChannels.size() == 0)
			query_channelsSync(null, null);
		return hChannels;
	}

	public String query_epg(String filter_parameters, String metadata) {
		return chiama(HttpRequester.HTTP_POST, "query",
				parametri("source", "epg", "filter", filter_parameters, "metadata", metadata), false);
	}

	public String query_epgSync(String filter_parameters, String metadata) {
		return chiama(HttpRequester.HTTP_POST, "query",
				parametri("source", "epg", "filter", filter_parameters, "metadata", metadata), true);
	}

	/**
	 * Every field the parsers read of an event.
	 */
	public String getMetadata() {
		return "id~name~channel_id~genre~year_of_production~record_status~schedule_id~scheduled_start_time~scheduled_end_time"
				+ "~detailed_description~episode_number~episode_title~summary~thumbnail~director~presenter~actor~guest";
	}

	/**
	 * As TVConnectDefault.getFilterParameters: times in ms become seconds.
	 */
	public String getFilterParameters(Long channel_id, Boolean filterbyScheduledRecordings, Long start_time_range,
			Long end_time_range) {
		Long startSec = Math.round((double) (start_time_range / 1000));
		Long stopSec = Math.round((double) (end_time_range / 1000));
		StringBuffer sb = new StringBuffer();
		if (channel_id != null)
			sb.append("~channel_id-" + channel_id);
		if (startSec != null)
			sb.append("~start_time->=" + startSec);
		if (stopSec != null)
			sb.append("~stop_time-<=" + stopSec);
		if (filterbyScheduledRecordings != null)
			sb.append("~hidden-" + (filterbyScheduledRecordings ? "yes" : "no"));
		return sb.substring(1);
	}

	private static String filtroEvento(long channel_id, String event_id) {
		return "channel_id-" + channel_id + "~event_id-" + event_id;
	}

	public List<DTOEvent> getEPGForDate(DTOChannel dtoChannel, Date startDate, boolean fast) {
		return getEPGForDateX(dtoChannel.id, startDate, fast);
	}

	/**
	 * The events of the channel in the day holding startDate with every field; empty when the box
	 * gives none.
	 */
	public List<DTOEvent> getEPGDetailsForDateX(long channel_id, Date startDate) {
		List<DTOEvent> res = getEPGForDateX(channel_id, startDate, false);
		return res == null ? new ArrayList<DTOEvent>() : res;
	}

	/**
	 * The events of the channel in the local day holding startDate, from the cache or the box.
	 * fast: the light fields, gaps filled with void events; else every field. Only lists with a
	 * real event are cached (and the cache saved).
	 */
	private List<DTOEvent> getEPGForDateX(long channel_id, Date startDate, boolean fast) {
		Calendar cal = inizioGiorno(startDate);
		long start = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		String key = channel_id + "_" + start + (fast ? "_F" : "_D");
		List<DTOEvent> res = eventsCache.get(key);
		if (res != null)
			return res;
		String xml = query_epgSync(getFilterParameters(channel_id, null, start, cal.getTimeInMillis()),
				fast ? METADATA_FAST : getMetadata());
		if (fast)
			res = ParserDataXML.parseEvents(new Date(start), channel_id, xml);
		else
			res = ParserDataXML.parseEventsForEPGDetail(new Date(start), channel_id, xml);
		boolean eventi = false;
		if (res != null)
			for (DTOEvent e : res)
				eventi |= !e.isVoid;
		if (eventi) {
			eventsCache.put(key, res);
			saveCacheToFile(eventsCache);
		}
		return res;
	}

	/**
	 * Full info of one event, cached. Null when the box does not answer; a void event when it
	 * does not know the event.
	 */
	public DTOEvent getEventFullInfo(long channel_id, String eventId, long datestart_seconds_offset_arg,
			long datestop_seconds_offset_arg) {
		String key = channel_id + "_" + eventId;
		DTOEvent res = fullInfoCache.get(key);
		if (res != null)
			return res;
		res = ParserDataXML.parseEventFullInfo(query_epgSync(filtroEvento(channel_id, eventId), getMetadata()), channel_id);
		if (res != null && res.name == null)
			res.isVoid = true;
		else if (res != null)
			fullInfoCache.put(key, res);
		return res;
	}

	public String getEPGForEventId(long channel_id, int event_id) {
		return query_epgSync(filtroEvento(channel_id, "" + event_id), getMetadata());
	}

	/**
	 * With epg, the channel carries today's events too.
	 */
	public DTOChannel current_channelSync(boolean epg) {
		DTOChannel res = ParserDataXML.parseCurrentChannel(chiama(HttpRequester.HTTP_GET, "current_channel", null, true));
		if (res != null && epg)
			res.setTodayEvents(getEPGForDate(res, new Date(), true));
		return res;
	}

	/**
	 * The box's schedules, keyed as DTOScheduledItem.getKey.
	 */
	public Map<String, DTOScheduledItem> queryRecordingsSyncc() throws ConnectException {
		String xml = chiama(HttpRequester.HTTP_POST, "query", parametri("source", "schedules"), true);
		if (xml == null)
			throw new ConnectException("Nessuna risposta da " + tvConnectSelected);
		return ParserDataXML.parseScheduledRecordings(xml);
	}

	// ---------------------------------------------------------------------
	// logical channel numbers
	// ---------------------------------------------------------------------

	/**
	 * 0 when no channel has this logical number; otherwise the first in sorted order.
	 */
	public long logicalToChannelId(int logicalId) throws ConnectException {
		Map<Long, DTOChannel> ch = getAllChannels();
		if (ch == null)
			return 0;
		List<DTOChannel> v = new ArrayList<DTOChannel>(ch.values());
		Collections.sort(v);
		for (DTOChannel c : v)
			if (c.logical_channel_number == logicalId)
				return c.id;
		return 0;
	}

	public long logicalToChannelId(Context context, int logicalId) throws ConnectException {
		return logicalToChannelId(logicalId);
	}

	public String tuneByLogicalChannelNumber(int logcalId) throws ConnectException {
		return tune(logicalToChannelId(logcalId));
	}

	public String tuneByLogicalChannelNumber(Context contexti, int logcalId) throws ConnectException {
		return tuneByLogicalChannelNumber(logcalId);
	}

	public String tuneByLogicalChannelNumberSync(int logcalId) throws ConnectException {
		return tuneSync(logicalToChannelId(logcalId));
	}

	// ---------------------------------------------------------------------
	// recordings (SMB)
	// ---------------------------------------------------------------------

	public void updateRecordings() {
		tvConnectSelected.recordings = findRemoteRecordings(tvConnectSelected.address);
	}

	/**
	 * The finished recordings in .system/recordings/, one folder each. A folder that cannot be read
	 * is skipped; an unreachable share gives an empty list.
	 */
	public static ArrayList<DTORecording> findRemoteRecordings(String address) {
		ArrayList<DTORecording> lstRec = new ArrayList<DTORecording>();
		try {
			jcifs.smb.SmbFile[] cartelle = new jcifs.smb.SmbFile("smb://" + address + "/MediaCenter/.system/recordings/").listFiles();
			for (jcifs.smb.SmbFile cartella : cartelle) {
				try {
					if (cartella.isDirectory())
						processRecordingDirectory(address, lstRec, cartella);
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}
			}
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		return lstRec;
	}

	/**
	 * Every recording XML of the folder gives a recording, with ip set, a url inside the folder
	 * when its own has no .system path, and its screenshot copied locally.
	 */
	private static void processRecordingDirectory(String address, List<DTORecording> lstRec, jcifs.smb.SmbFile cartella)
			throws IOException {
		String base = cartella.getCanonicalPath();
		if (!base.endsWith("/"))
			base += "/";
		for (String nome : cartella.list()) {
			if (!nome.toLowerCase().endsWith(".xml"))
				continue;
			DTORecording rec = loadRecordingInfo(new SmbFile(base + nome));
			if (rec == null)
				continue;
			rec.ip = address;
			if (rec.url == null || rec.url.indexOf(".system") < 0)
				rec.url = base + nome;
			rec.screenshot = downloadScreenShotForRecording(base, rec.screenshot);
			lstRec.add(rec);
		}
	}

	/**
	 * Full local path of the screenshot, copied once into TVConnect/screenshot; ServiceDiscovery's
	 * loading image when the folder has none.
	 */
	private static String downloadScreenShotForRecording(String base, String nome) {
		File locale = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TVConnect/screenshot",
				(base + nome).substring("smb://".length()).replaceAll("[^\\w.-]", "_"));
		try {
			if (locale.length() <= 0) {
				locale.getParentFile().mkdirs();
				new SmbFile(base + nome).copyToFile(locale, false, 0L);
			}
			if (locale.length() > 0)
				return locale.getAbsolutePath();
		} catch (Throwable th) {
			Log.e(TAG, "", th);
		}
		FileUtils.deleteQuietly(locale);
		return ServiceDiscovery.defaultSS;
	}

	/**
	 * Null when the XML cannot be read or is not a finished recording.
	 */
	public static DTORecording loadRecordingInfo(SmbFile fileXML) {
		File tmp = null;
		InputStream in = null;
		try {
			tmp = copyToLocalTempFile(fileXML);
			in = new FileInputStream(tmp);
			return ParserDataXML.parseRecording(in);
		} catch (Throwable th) {
			Log.e(TAG, "", th);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
			FileUtils.deleteQuietly(tmp);
		}
	}

	//copy remote->local
	public static File copyToLocalTempFile(SmbFile fileXML) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TVConnect/tmp");
		dir.mkdirs();
		File res = File.createTempFile("rec", ".xml", dir);
		fileXML.copyToFile(res, false, 0L);
		return res;
	}

}
