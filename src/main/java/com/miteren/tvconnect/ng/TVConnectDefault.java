/*
 * Drives one media-center box, identified by its address, from the client side. It tunes channels,
 * schedules and stops recordings, and queries program guide data through a shared web-service
 * object and direct HTTP requests. It keeps a channel list and a current channel in memory and
 * mirrors them, together with the current recording, into serialized cache files under the
 * TVConnect folder of external storage. Many public methods have async twins that run the same
 * call on a new low-priority thread. Background runnables poll in loops that watch the shared
 * flags requestShutDown, running, pause, inLive and pauseEPG, which other methods flip to hold
 * them back or stop them. The tune and pausePlay marker files on external storage carry signals
 * between threads and instances.
 */
package com.miteren.tvconnect.ng;

import android.os.Environment;
import android.util.Log;

import com.miteren.tvconnect.common.ParserDataXML;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.common.TvConnectWebServices;
import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTOLive;
import com.miteren.tvconnect.dto.DTOScheduledItem;
import com.miteren.tvconnect.dto.DTOTVConnect;
import com.miteren.tvconnect.utils.LiveExplorer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;

public class TVConnectDefault {

    private static final String TAG = "TVConnectDefault";
    protected static final long LIVE_UPDATE_PERIOD = 1000;
    /**
     * Ten minutes in milliseconds (10 * 60 * 1000 = 600000); startSMBActivity restores
     * FUNCTIONALITY_UPDATE_PERIOD to this value.
     */
    protected static final long FUNCTIONALITY_UPDATE_PERIOD_DEFAULT = 10 * 60 * 1000;
    /**
     * Milliseconds that refreshChannelsList waits between fetches, unless the list is null or
     * holds fewer than five channels.
     */
    protected static final long CHANNEL_UPDATE_PERIOD = 10000;
    protected static final long PAUSE_TIME = 4000;
    /**
     * Static, so one value is shared by every instance: stopSMBActivity sets it to Long.MAX_VALUE
     * and startSMBActivity puts the default back.
     */
    protected static long FUNCTIONALITY_UPDATE_PERIOD = FUNCTIONALITY_UPDATE_PERIOD_DEFAULT;
    /**
     * Program guide map by channel id, created by updateEPG(List) when still null.
     */
    Map<Long, DTOChannel> epg;

    /**
     * Created lazily by instazaService from connect; reach it through getService so it is created
     * first.
     */
    private TvConnectWebServices service;
    /**
     * Last value returned by downloadeFromSMBToLocal in the live downloader, exposed through
     * getSpeed.
     */
    private float speed;
    /**
     * Thread and runnable of the latest time-shift keeper; stopKeepTimeshift clears the runnable's
     * flag.
     */
    Thread thrKeepTS;
    TimeShiftKeeper timeShiftKeeper;
    /**
     * Set by shutdown; every background loop checks it around its sleeps and returns as soon as it
     * is true.
     */
    boolean requestShutDown = false;
    /**
     * True while a live download runs; checkShare and checkLive then answer true without touching
     * the network, and the guide loops sleep.
     */
    boolean inLive = false;
    /**
     * Chosen in the constructor: true loads the caches and refreshes lists, false takes the
     * initForLive path; it also gates saveStatus and startEPGUpdate.
     */
    private boolean persist = true;
    /**
     * Events whose scheduleRecording call is still running; a second request for an equal event
     * returns null until the first one finishes. Synchronized because async wrappers reach it from
     * several threads.
     */
    protected List<DTOEvent> listaRichiesteRegistrazioniInCorso = Collections.synchronizedList(new ArrayList<DTOEvent>());
    /**
     * Host name or IP used in SMB URLs and as part of each cache file name.
     */
    String address = null;
    /**
     * Replaced as a whole by setChannels, which carries today's events over from matching old
     * entries.
     */
    private List<DTOChannel> channels = new ArrayList<DTOChannel>();

    /**
     * Built in the constructor with the address as both address and name; handed to the service
     * and to every HttpRequester.
     */
    DTOTVConnect connect = null;
    boolean EPGAvailable = true;
    boolean liveAvailable = false;


    File liveDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/TVConnect/cache");
    int liveFileId = 10000;
    SmbFile liveStream = null;

    File logoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/TVConnect/logo");

    boolean online = false;
    /**
     * Set true while a foreground command runs; EPGcacher sleeps in 10-second steps while it is
     * set.
     */
    boolean pause = false;
    boolean record = false;
    String recordingId = "";
    boolean recordings = false;
    /**
     * Cleared by shutdown; the EPGcacher loop and several inner waits end when it turns false.
     */
    boolean running = true;

    Thread thrUpdater = null;

    private boolean pauseEPG = false;

    /**
     * Time in milliseconds of the last channel-list fetch, -1 before the first.
     */
    long lastclUpdate = -1;
    boolean started = false;
    /**
     * Time of the last current-channel query; -1 forces the next refresh to query, and setChannel
     * resets it for that reason.
     */
    long lastReqCH = -1;

    File liveFile = null;
    private DTOChannel currentChannel;


    /**
     * Base directory of the live stream at the moment of the last tune; the live downloader skips
     * rounds while LiveExplorer still reports this directory.
     */
    String oldDir = null;
    File tmpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/TVConnect/tmp");
    Queue<SmbFile> remoteLive = new LinkedList<SmbFile>();
    LiveDownloader liveDownloader = null;
    /**
     * Estimated stream rate used by requiredBuffer; reset to 800 on each tune request and on each
     * download failure.
     */
    public long targetSpeed = 800;

    /**
     * Body for asyncInitservice; any Throwable from creating the service is swallowed.
     */
    Runnable instService = new Runnable() {

        @Override
        public void run() {
            try {

                getService();

            } catch (Throwable th) {

            }
        }

    };
    /**
     * Set once a channel list of more than one entry has been written; saveChannelsListToFile
     * writes nothing while it is set, and setChannels and refreshCurrentRecording clear it so the
     * next list is saved.
     */
    boolean savedcl = false;
    long lastChSaved = -1;
    /**
     * In-memory copy kept by setCurrentRecording; getCurrentRecording reads the cache file
     * instead, so the file is the value other methods see.
     */
    DTOScheduledItem currentRecording = null;
    /**
     * Scheduled recordings keyed by event key, replaced as a whole by refreshRecordingslist and
     * read by getEventScheduling.
     */
    private Map<String, DTOScheduledItem> scheduledRec = new HashMap<String, DTOScheduledItem>();
    /**
     * Time of the last recordings fetch; refreshRecordingslist waits 10 seconds between fetches
     * unless forced.
     */
    long lastRefreschSched = -1;
    boolean ccUpdaterRun = true;


    /**
     * Recording watcher started by initForLive: it settles the current recording once at start,
     * then every 50 seconds refreshes the channel and recordings lists and re-reads the current
     * recording until two reads agree. Failures inside a pass are logged and the loop goes on.
     */
    Runnable ccUpdater = new Runnable() {

        @Override
        public void run() {
            try {
                refreshCurrentRecording();
                Thread.yield();
            } catch (Throwable th) {
                Log.e(TAG, "", th);
            }
            // Runs until ccUpdaterRun is cleared; each pass begins with a 50-second sleep.
            while (ccUpdaterRun) {
                try {
                    Thread.sleep(50000);
                    boolean force = false;
                    DTOChannel ch = null;

                    DTOScheduledItem prima = getCurrentRecording();

                    List<DTOChannel> lsch = query_channels();

                    refreshRecordingslist(false);

                    decorateChannel(ch, lsch);

                    DTOScheduledItem dopo = getCurrentRecording();


                    // Repeats the refresh until the reads before and after agree: both null, or
                    // both present with the same schedule_id. Example: before holds schedule "A",
                    // after is null, so one more pass follows.
                    while (
                            (dopo == null && prima != null)
                                    ||
                                    (dopo != null && prima == null)
                                    ||
                                    (
                                            (dopo != null && prima != null)
                                                    && !(dopo.schedule_id.equals(prima.schedule_id))
                                    )

                            ) {
                        prima = getCurrentRecording();
                        lsch = query_channels();
                        refreshRecordingslist(false);
                        decorateChannel(ch, lsch);
                        dopo = getCurrentRecording();
                    }

                    if (force) {
                        if (ch.schedule_id != null && ch.schedule_id.trim().length() > 0) {
                            DTOScheduledItem dtoScheduledItem = new DTOScheduledItem();
                            dtoScheduledItem.schedule_id = ch.schedule_id;
                            setCurrentRecording(dtoScheduledItem);
                        } else {
                            setCurrentRecording(null);
                        }
                    }
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        }
    };
    Map<String, List<DTOEvent>> cacheEPG = new HashMap<String, List<DTOEvent>>();
    boolean storageAvailable = false;


    /**
     * Leaves address, connect and the service unset.
     */
    public TVConnectDefault() {

    }

    /**
     * Persistent mode loads the cached current channel and channel list, starts an async channel
     * refresh, then loads both caches again so anything that refresh has already written is picked
     * up. It ends by making sure a current channel object exists and starting an async recordings
     * refresh. Non-persistent mode goes through initForLive instead.
     */
    public TVConnectDefault(String address, boolean persist) {
        this.address = address;
        connect = new DTOTVConnect();
        connect.address = address;
        connect.name = address;
        this.persist = persist;
        if (!persist) {
            initForLive();
        } else {
            setCurrentChannel(loadCurrentChannelCache());
            setChannels(loadChannelsCache());
            try {
                asyncRefreshChannelsList();
            } catch (TVCException e) {
                e.printStackTrace();
            }
            setCurrentChannel(loadCurrentChannelCache());
            // Persistent callers of getCurrentChannel get an empty DTOChannel here rather than
            // null.
            if (getCurrentChannel() == null) setCurrentChannel(new DTOChannel());
            setChannels(loadChannelsCache());
            asyncRefreshRecordingslist();
        }
    }

    /**
     * Tries to connect to the MediaCenter share on the given ip with the streamjcifs SmbFile
     * class; true when connect returns, false on any Throwable. While live it answers true at
     * once.
     */
    public boolean checkShare(String ip) {
        if (inLive) return true;
        DTOTVConnect tvConnect = new DTOTVConnect();
        tvConnect.address = ip;

        boolean res = false;
        try {
            streamjcifs.smb.SmbFile file = new streamjcifs.smb.SmbFile("smb://" + ip + "/MediaCenter");

            file.connect();

            res = true;

        } catch (Throwable t) {

        }
        return res;

    }

    /**
     * Like checkShare, but on this instance's own address, and it also requires
     * MediaCenter/.system to be a directory.
     */
    public boolean checkLive() {
        if (inLive) return true;
        String ip = address;
        DTOTVConnect tvConnect = new DTOTVConnect();
        tvConnect.address = ip;
        boolean res = false;

        try {
            SmbFile file = new SmbFile("smb://" + ip + "/MediaCenter/.system");
            file.connect();
            if (file.isDirectory()) res = true;
        } catch (Throwable t) {

        }
        return res;

    }

    /**
     * Only in persistent mode: clears pause and starts a new EPGcacher thread at minimum priority.
     * Each call starts another thread.
     */
    public void startEPGUpdate() {
        if (persist) {
            pause = false;
            EPGcacher r = new EPGcacher();
            Thread th = new Thread(r);
            th.setPriority(Thread.MIN_PRIORITY);
            th.start();
        }
    }

    /**
     * Creates the service on a low-priority thread so the caller is not held up.
     */
    public void asyncInitservice() {
        Thread th = new Thread(instService);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    public boolean isPauseEPG() {
        return pauseEPG;
    }

    public void setPauseEPG(boolean pauseEPG) {
        this.pauseEPG = pauseEPG;
    }

    /**
     * Refetches only when the last fetch is over 10 seconds old or the list is small. Example: 3 s
     * since the last fetch with 40 channels skips, 12 s fetches, and a 3-channel list fetches on
     * every call. The old list stays unless the new one has more than one entry, and lastclUpdate
     * is stamped even when the fetch came back empty.
     */
    public void refreshChannelsList() {
        if (System.currentTimeMillis() - lastclUpdate > CHANNEL_UPDATE_PERIOD || getChannels() == null
                || getChannels().size() < 5) {
            List<DTOChannel> ch = updateChannelsList();
            if (ch != null && ch.size() > 1) {
                setChannels(ch);
                saveChannelsListToFile(getChannels());
            }
            lastclUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Fills the current channel from cache, falling back to a blocking HTTP current_channel call
     * when the cache is missing or has no positive logical number. It then merges it with the
     * cached list and starts a thread that waits for the service cache, spins until the box
     * reports a channel and the channel list is non-empty, loads today's events, starts ccUpdater
     * and fills the guide for the whole list.
     */
    private void initForLive() {
        setCurrentChannel(loadCurrentChannelCache());
        if (getCurrentChannel() == null || getCurrentChannel().logical_channel_number <= 0) {
            setCurrentChannel(current_channel());
        }

        setChannels(loadChannelsCache());
        decorateChannel(getCurrentChannel(), getChannels());

        Runnable r = new Runnable() {

            @Override
            public void run() {
                getService(false);
                // setCurrentChannel ignores null, so this call leaves the current channel as it
                // was.
                setCurrentChannel(null);
                setCurrentChannel(loadCurrentChannelCache());
                if (getCurrentChannel() != null)
                    setChannels(loadChannelsCache());
                setCurrentChannel(current_channel());
                // Retries with only Thread.yield between calls, so this thread keeps polling until
                // the box answers.
                while (getCurrentChannel() == null) {
                    Thread.yield();
                    setCurrentChannel(current_channel());
                }

                getCurrentChannel().setTodayEvents(getEPGForToday(getCurrentChannel().id));

                setChannels(loadChannelsCache());
                while (getChannels() == null || getChannels().size() == 0) {
                    Thread.yield();
                    setChannels(query_channels());
                }

                Thread thc = new Thread(ccUpdater);
                thc.setPriority(Thread.MIN_PRIORITY);
                thc.start();

                // Long.MAX_VALUE means the time limit in updateEPGForLive is not reached.
                updateEPGForLive(Long.MAX_VALUE);
            }
        };

        Thread th = new Thread(r);
        th.start();

    }


    /**
     * Exceptions from scheduleRecording are logged on the worker thread and not passed back to the
     * caller.
     */
    public void asyncScheduleRecording(final DTOEvent event) throws TVCException {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    scheduleRecording(event);
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        };
        Thread th = new Thread(r);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    /**
     * Runs setChannel on a low-priority thread; failures are only logged.
     */
    public void asyncSetChannel(final int logicalChannelId) throws TVCException {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    setChannel(logicalChannelId);
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        };
        Log.e(TAG, "asyncSetChannel" + logicalChannelId);
        Thread th = new Thread(r);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    /**
     * Runs setChannelById on a low-priority thread; failures are only logged.
     */
    public void asyncSetChannelById(final long channelId) throws TVCException {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    setChannelById(channelId);
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        };
        Log.e(TAG, "asyncSetChannelById" + channelId);
        Thread th = new Thread(r);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }


    /**
     * Moves one position toward the start of the sorted list, wrapping to the last entry.
     */
    public String channelDown() throws TVCException {
        return channelRoll(-1);
    }


    /**
     * Finds the current channel's position in the list by logical number, moves n places with
     * wrap-around at both ends, and tunes the target. pause is held true for the whole call and
     * cleared in finally; any failure is logged and rethrown as TVCException.
     */
    public String channelRoll(int n) throws TVCException {
        pause = true;
        if (getChannels() == null || getChannels().size() == 0)
            refreshChannelsList();

        if (getCurrentChannel() == null)
            refreshCurrentChannel();

        String res = null;

        try {
            DTOChannel cc = getCurrentChannel();
            int x = -1;
            int idx = 0;
            // Scans until the current logical number is met; idx ends one past the matched entry.
            while (x != cc.logical_channel_number && idx < getChannels().size()) {
                x = getChannels().get(idx).logical_channel_number;
                idx++;
            }
            // An empty channel list leaves x at -1 and ends the call here.
            if (x < 0) {
                throw new TVCException("Channel " + cc.logical_channel_number + " not found");
            }

            // Example with 10 channels: current at index 0 and n = -1 gives dest -1, wrapped to 9;
            // current at index 9 and n = 1 gives dest 10, wrapped to 0. One correction per end, so
            // n must stay within the list size.
            int pos = idx - 1;
            int dest = pos + n;
            // wrap around at both ends of the list
            if (dest < 0) {
                dest = (getChannels().size() + dest);
            }
            if (dest >= getChannels().size()) {
                dest = (dest - getChannels().size());
            }

            DTOChannel tc = getChannels().get(dest);
            res = setChannel(tc.logical_channel_number);
        } catch (Throwable th) {
            Log.e(TAG, "", th);
            throw new TVCException(th);
        } finally {
            pause = false;
        }


        return res;
    }


    /**
     * Moves one position toward the end of the sorted list, wrapping to the first entry.
     */
    public String channelUp() throws TVCException {

        return channelRoll(1);

    }


    /**
     * Deletes by the event's schedule_id, then stops the running recording when the current
     * recording belongs to this event or the event is on air now. In either case a status code "4"
     * from the delete is reported as "0".
     */
    public DTOScheduledItem deleteScheduledRecording(DTOEvent event) throws TVCException {
        DTOScheduledItem res = null;
        if (event == null) return null;
        Log.d(TAG, "deleteScheduledRecording " + event);
        Log.d(TAG, "event.scheduled_start_time " + event.scheduled_start_time);
        Log.d(TAG, "event.scheduled_end_time   " + event.scheduled_end_time);
        Log.d(TAG, "current time               " + System.currentTimeMillis());

        res = deleteScheduledRecording(event.schedule_id);
        Log.d(TAG, "res  " + res);
        DTOScheduledItem cr = getCurrentRecording();
        if (cr != null && cr.event != null && cr.event.id.equals(event.id)) {
            Log.d(TAG, "stoprecording...");
            stopRecording();
            Log.d(TAG, "...done stoprecording");
            if (res != null && "4".equals(res.status_code)) res.status_code = "0";
        }
        // Seconds, because scheduled times are kept in epoch seconds, as the comparison in
        // scheduleRecording also shows.
        long now = System.currentTimeMillis() / 1000;
        if (event.scheduled_start_time < now && event.scheduled_end_time > now) {
            Log.d(TAG, "stoprecording...");
            stopRecording();
            Log.d(TAG, "...done stoprecording");
            if (res != null && "4".equals(res.status_code)) res.status_code = "0";
        }
        return res;
    }


    /**
     * First tries to cut the schedule short with update_record_schedule(id, -1, 0), ignoring any
     * failure, then deletes it. When the current recording's event id equals id the recording is
     * stopped. The recordings list is force-refreshed and status saved; failures are rethrown as
     * TVCException and pause is cleared in finally.
     */
    public DTOScheduledItem deleteScheduledRecording(String id) throws TVCException {
        DTOScheduledItem res = null;
        if (id == null) return null;

        pause = true;
        try {
            Log.d(TAG, "Delete recording " + id);
            try {
                getService().update_record_schedule(id, -1L, 0L);
            } catch (Throwable th) {
                Log.e(TAG, "", th);
            }
            res = getService().delete_record_schedule(id);
            DTOScheduledItem cr = getCurrentRecording();
            Log.d(TAG, "cr " + cr);
            Log.d(TAG, "id " + id);
            if (cr != null && cr.event != null && cr.event.id != null && cr.event.id.equals(id)) {
                Log.d(TAG, "stoprecording...");
                stopRecording();
                Log.d(TAG, "...done stoprecording");
                // After stopping, status "4" is reported as "0".
                if ("4".equals(res.status_code)) res.status_code = "0";
            }

            refreshRecordingslist(true);

            Log.d(TAG, address + ":" + "done " + res);
            if ("0".equals(res.status_code) || "2".equals(res.status_code)) {
            } else if ("3".equals(res.status_code)) {
            } else {
            }

            saveStatus();
        } catch (Throwable th) {
            throw new TVCException(th);
        } finally {
            pause = false;
        }


        return res;
    }


    public List<DTOChannel> getChannelsList() {
        return getChannels();

    }


    public DTOChannel getCurrentChannel() {
        return currentChannel;
    }


    /**
     * When the event is the one now on the current channel and a recording is in progress, the
     * current recording is returned; otherwise the answer comes from the cached scheduled map by
     * event key, null when absent.
     */
    public DTOScheduledItem getEventScheduling(DTOEvent event) {
        if (event == null) return null;
        DTOScheduledItem res = null;
        try {
            res = getCurrentRecording();
            if (res != null && getCurrentChannel() != null &&
                    getCurrentChannel().getEventNow() != null && getCurrentChannel().getEventNow().id != null &&
                    event.id != null && getCurrentChannel().getEventNow().id.equals(event.id))
                return res;
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
        res = scheduledRec == null ? null : scheduledRec.get(event.getKey());

        return res;

    }


    public String getFirmwareVersion() {

        return null;

    }


    /**
     * Asks LiveExplorer for the current stream file on this address; any failure, including no
     * stream found, gives null.
     */
    public DTOLive getLive() {
        DTOLive res = null;
        try {
            res = new DTOLive();
            res.url = LiveExplorer.findLiveStream(address).getCanonicalPath();

        } catch (Throwable th) {
            res = null;
        }
        return res;

    }


    public boolean isEPGAvailable() {
        return EPGAvailable;
    }

    /**
     * Reads the cache file, so this is true whenever the current-recording file exists, even if
     * its content cannot be read.
     */
    public boolean isRecordingInProgress() throws TVCException {

        return getCurrentRecording() != null;
    }


    public boolean isRecordingsAvailable() {
        return recordings;
    }


    public void pausePolling() {
        pause = true;
    }

    /**
     * Restores the update period and clears pause, inLive and pauseEPG, letting the background
     * loops resume.
     */
    public void restarttPolling() {
        startSMBActivity();
        pause = false;
        inLive = false;
        setPauseEPG(false);

    }


    /**
     * Only in persistent mode: writes the channel list and then the current channel, in that
     * order, into "<address>.ser" in the cache folder. Write failures are logged, not thrown.
     */
    public void saveStatus() {
        if (persist) {
            File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/TVConnect/cache");
            myFilesDir.mkdirs();
            File f = new File(myFilesDir, address + ".ser");
            FileOutputStream fileOut = null;
            ObjectOutputStream objOut = null;
            BufferedOutputStream bufOut = null;
            try {
                f.getParentFile().mkdirs();
                fileOut = new FileOutputStream(f);
                bufOut = new BufferedOutputStream(fileOut);
                objOut = new ObjectOutputStream(fileOut);
                objOut.writeObject(getChannels());
                objOut.writeObject(getCurrentChannel());
            } catch (Throwable e) {
                Log.e(TAG, "", e);
            } finally {
                if (objOut != null) {
                    try {
                        objOut.close();
                    } catch (Throwable th) {

                    }

                    if (bufOut != null) {
                        try {
                            bufOut.close();
                        } catch (Throwable th) {

                        }
                    }
                    if (fileOut != null) {
                        try {
                            fileOut.close();
                        } catch (Throwable th) {

                        }
                    }
                }
            }
        }

    }

    /**
     * Ignores a request already in progress for an equal event. Otherwise it creates a schedule on
     * the box with the event's channel and times, force-refreshes the recordings list, marks the
     * schedule as the current recording when it starts within 30 seconds and the status is "0",
     * refreshes the current channel and saves status. Failures are rethrown as TVCException;
     * finally clears pause and the in-progress entry.
     */
    public DTOScheduledItem scheduleRecording(DTOEvent event) throws TVCException {


        if (listaRichiesteRegistrazioniInCorso.contains(event))
            return null;

        listaRichiesteRegistrazioniInCorso.add(event);


        DTOScheduledItem res = null;

        pause = true;

        try {
            long startTime = event.scheduled_start_time;
            // Example: now is 1000 s and the event starts at 1020, so 1020 <= 1030 and it counts
            // as starting now; a start of 1040 stays in the future. The service still receives the
            // original start time.
            if (startTime <= System.currentTimeMillis() / 1000 + 30) startTime = 0;

            res = getService().create_record_schedule(event.idDtoChannel, event.scheduled_start_time, event.scheduled_end_time);
            res.event = event;
            refreshRecordingslist(true);
            if (res != null && startTime <= 0 && "0".equals(res.status_code)) {
                Log.d(TAG, " scheduleRecording   setCurrentRecording");
                setCurrentRecording(res);
            }
            refreshCurrentChannelNOFrills();

            saveStatus();

        } catch (Throwable th) {
            throw new TVCException(th);
        } finally {
            pause = false;
            listaRichiesteRegistrazioniInCorso.remove(event);
        }

        return res;
    }

    /**
     * Turns the logical number into a channel id (0 when not in the list) and tunes with tuneSync.
     * lastReqCH is reset so the async refresh really queries the box. A reply containing status
     * code="0" after its first character raises a tune request, which makes the live downloader
     * start over.
     */
    public String setChannel(int logicalChannelId) throws TVCException {
        pause = true;
        String res = null;
        try {
            res = getService().tuneSync(logicalToChannelId(logicalChannelId));

            lastReqCH = -1;
            asyncRefreshCurrentChannel();
            if (res != null && res.indexOf("<status code=\"0\"") > 0)
                tuneRequest();
        } catch (Throwable th) {
            Log.e(TAG, "", th);
            throw new TVCException(th);
        } finally {
            pause = false;
        }
        return res;
    }

    /**
     * Unlike setChannel, it raises a tune request after every tune call, whatever the reply.
     */
    public String setChannelById(long channelId) throws TVCException {
        pause = true;
        String res = null;
        try {
            res = getService().tune(channelId);
            tuneRequest();
        } catch (Throwable th) {
            Log.e(TAG, "", th);
            throw new TVCException(th);
        } finally {
            pause = false;
        }
        return res;
    }

    /**
     * Background loops see requestShutDown or running at their next check and return;
     * stopSMBActivity also sets pause.
     */
    public void shutdown() {

        requestShutDown = true;
        running = false;
        stopSMBActivity();


    }


    /**
     * Creates a schedule on the current channel starting now (0) and ending at the time from
     * ToolsUtilities.getDateTimeAvantiDi(60), converted to seconds. Status "0" makes it the
     * current recording. Failures are logged and give null; the channel is then refreshed in the
     * background.
     */
    public DTOScheduledItem startRecording() throws TVCException {

        pause = true;

        DTOScheduledItem tmpitem = null;
        try {
            tmpitem = getService().create_record_schedule(getCurrentChannel().id, 0L, ToolsUtilities.getDateTimeAvantiDi(60).getTime() / 1000);
            if (tmpitem != null && "0".equals(tmpitem.status_code)) {
                setCurrentRecording(tmpitem);
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
        asyncRefreshCurrentChannel();

        pause = false;

        return tmpitem;


    }


    /**
     * Undoes stopSMBActivity: the update period goes back to ten minutes and pause is cleared.
     */
    public void startSMBActivity() {

        FUNCTIONALITY_UPDATE_PERIOD = FUNCTIONALITY_UPDATE_PERIOD_DEFAULT;

        pause = false;

    }

    /**
     * Runs once per instance: creates the service without waiting for its cache, loads the cached
     * channel list if the in-memory one is empty, starts the guide cacher and checks the storage
     * share.
     */
    public void startup() {
        if (!started) {

            getService();
            if (getChannels() == null || getChannels().size() == 0) {
                setChannels(loadChannelsCache());

            }
            startEPGUpdate();
            storageAvailable = checkStorageAvalible();
            started = true;
        }

    }

    /**
     * Ends the current recording by cutting its schedule with update_record_schedule(id, -1, 0)
     * and deleting the current-recording file. It returns quietly when nothing is recording;
     * failures are logged, not thrown.
     */
    public void stopRecording() throws TVCException {
        pause = true;

        try {
            if (getCurrentRecording() == null) return;
            getService().update_record_schedule(getCurrentRecording().schedule_id, -1L, 0L);
            setCurrentRecording(null);
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        } finally {
            pause = false;
        }

    }


    /**
     * Stretches the static update period to Long.MAX_VALUE and sets pause, holding back the
     * polling loops until startSMBActivity or restarttPolling.
     */
    public void stopSMBActivity() {
        FUNCTIONALITY_UPDATE_PERIOD = Long.MAX_VALUE;
        pause = true;

    }

    /**
     * Refreshes the channel list on a low-priority thread and also the current channel when none
     * is known yet; failures are logged.
     */
    public void asyncRefreshChannelsList() throws TVCException {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    refreshChannelsList();
                    if (getCurrentChannel() == null)
                        refreshCurrentChannel();
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        };
        Thread th = new Thread(r);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    /**
     * Waits for the service cache via getService(true), then returns the service's channels
     * sorted. Any failure or missing data gives an empty list rather than null.
     */
    List<DTOChannel> updateChannelsList() {
        List<DTOChannel> res = new ArrayList<DTOChannel>();

        try {

            Map<Long, DTOChannel> channelsAsMap = getService(true).query_channels(null, null);
            if (channelsAsMap == null) return res;

            Collection<DTOChannel> c = channelsAsMap.values();
            if (c == null) return res;

            res = new ArrayList<DTOChannel>(c);
            Collections.sort(res);


        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }

        return res;
    }


    /**
     * Walks the given channels one per second, and while the guide is paused waits in 10-second
     * steps without advancing. It returns at once on shutdown.
     */
    void updateEPG(List<DTOChannel> channels) {

        if (epg == null) epg = new HashMap<Long, DTOChannel>();
        if (channels == null) return;

        Iterator<DTOChannel> itr = channels.iterator();

        List<DTOEvent[]> eventsByChannel = new ArrayList<DTOEvent[]>();

        while (itr.hasNext()) {
            try {
                if (isPauseEPG()) {
                    if (requestShutDown)
                        return;
                    Thread.sleep(10000);
                    if (requestShutDown)
                        return;

                } else {
                    DTOChannel channel = itr.next();
                    if (requestShutDown)
                        return;
                    Thread.sleep(1000);
                    if (requestShutDown)
                        return;
                }
            } catch (Throwable th) {
                Log.e(TAG, "", th);
            }
        }


    }


    /**
     * Queries the box only when the last query is over 5 seconds old, none has been made, or no
     * channel is known. Example: last query 3 s ago with a channel known skips straight to the
     * logo and name fill-in. A query pass also refreshes recordings and the channel list, merges
     * the result, and saves the channel to the cache file.
     */
    public DTOChannel refreshCurrentChannel() {
        try {
            if (System.currentTimeMillis() - lastReqCH > 5000 || lastReqCH == -1 || getCurrentChannel() == null) {
                lastReqCH = System.currentTimeMillis();

                DTOChannel ch = new DTOChannel();

                try {
                    lastReqCH = System.currentTimeMillis();

                    ch = getService().current_channelSync(false);

                    Thread.yield();
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }

                try {
                    refreshRecordingslist(false);
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }

                refreshChannelsList();

                if (ch != null) {
                    setCurrentChannel(ch);
                }

                decorateChannel(getCurrentChannel(), getChannels());
                savecurretnChannelToFile(getCurrentChannel());
                lastReqCH = System.currentTimeMillis();
            }
            if (getCurrentChannel() == null)
                return getCurrentChannel();

            // Runs even when the query was skipped, so the logo follows the latest channel list.
            getCurrentChannel().logo = matchLogo(getChannels(), getCurrentChannel().id);


            // Missing logical number or name is filled in from the channel list entry with the
            // same id.
            if (getCurrentChannel().logical_channel_number <= 0
                    ||
                    getCurrentChannel().name == null
                    ) {
                decorateCC();
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);

        }
        return getCurrentChannel();
    }

    /**
     * Copies logical number and name from the first list entry whose id equals the current
     * channel's.
     */
    public void decorateCC() {
        if (getCurrentChannel() != null && getChannels() != null) {
            Iterator<DTOChannel> itr = getChannels().iterator();
            DTOChannel ch;
            while (itr.hasNext()) {
                ch = itr.next();
                if (ch.id == getCurrentChannel().id) {
                    getCurrentChannel().logical_channel_number = ch.logical_channel_number;
                    getCurrentChannel().name = ch.name;
                    break;
                }
            }
        }

    }

    /**
     * Logo of the first channel with the given id, or null when none matches or the list is null.
     */
    private String matchLogo(List<DTOChannel> channels, long id) {
        if (channels != null) {
            Iterator<DTOChannel> itr = channels.iterator();
            DTOChannel x;
            while (itr.hasNext()) {
                x = itr.next();
                if (x.id == id) return x.logo;
            }
        }
        return null;
    }


    /**
     * Runs refreshCurrentChannel on a low-priority thread; failures are logged.
     */
    public void asyncRefreshCurrentChannel() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    refreshCurrentChannel();
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        };
        Thread th = new Thread(r);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }


    public void asyncChannelDown() throws TVCException {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    channelDown();
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        };
        Thread th = new Thread(r);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }


    public void asyncChannelUp() throws TVCException {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    channelUp();
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        };
        Thread th = new Thread(r);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }


    /**
     * Starts the live download; a TVCException from copyLive is dropped.
     */
    public void startLiveCopy() {

        try {

            copyLive();
        } catch (TVCException e) {

        }

    }

    public File getLiveFile() {
        return liveFile;
    }

    /**
     * Each call creates a new downloader on a maximum-priority thread; only the latest is kept in
     * liveDownloader, so stopLive stops that one.
     */
    private void copyLive() throws TVCException {


        liveDownloader = new LiveDownloader();
        Thread th = new Thread(liveDownloader);
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }


    /**
     * Stops the current downloader and resumes polling and guide updates.
     */
    public void stopLive() {
        inLive = false;
        if (liveDownloader != null) liveDownloader.stop();
        restarttPolling();
    }

    public float getSpeed() {
        return speed;
    }

    public float getTargetSpeed() {
        return targetSpeed;
    }

    /**
     * Returns -1 without copying when offset is at or past the remote length or fewer than 10
     * bytes lie beyond it. Example: length 5000 and offset 4995 leaves 5 bytes, so -1. Otherwise
     * it copies from offset into target with streamjcifs copyToFile and returns that call's
     * result, which the downloader stores as speed.
     */
    private float downloadeFromSMBToLocal(SmbFile toDownload, File target, long offset) throws MalformedURLException, IOException, InterruptedException, SmbException {

        if (offset >= toDownload.length()) return -1;
        System.gc();
        Thread.yield();
        if (toDownload.length() - offset < 10) return -1;
        float res = 0;

        streamjcifs.smb.SmbFile s = new streamjcifs.smb.SmbFile(toDownload.getCanonicalPath());

        res = s.copyToFile(target, true, offset);
        return res;
    }


    public String getAddress() {
        return address;
    }


    /**
     * Non-blocking access: the service is created if needed but its cache may not be loaded yet.
     */
    public TvConnectWebServices getService() {
        return getService(false);
    }

    /**
     * Creates the service once from connect and reuses it afterwards.
     */
    private TvConnectWebServices instazaService() {
        if (service == null) {
            service = TvConnectWebServices.getInstance(connect);
        }
        return service;
    }

    /**
     * With lento true it polls every 10 ms until the service reports its cache loaded, so the
     * caller blocks as long as loading takes; an interrupt is printed and the wait goes on.
     */
    private TvConnectWebServices getService(boolean lento) {

        instazaService();
        if (lento) {
            // wait until the service has loaded its cache
            while (!service.isCacheLoaded()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Thread.yield();
            }
        }
        return service;
    }


    /**
     * Runs the dated guide update on a low-priority thread; failures are logged.
     */
    public void asyncUpdateEPG(final int incDate, final Date date, final int pause, final boolean onlyNow) throws TVCException {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    updateEPG(incDate, date, pause, onlyNow);
                } catch (Throwable th) {
                    Log.e(TAG, "", th);

                }
            }
        };
        Thread th = new Thread(r);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();

    }


    /**
     * Waits for a channel list, then fetches the guide for date channel by channel, holding in
     * 20-second steps while live or while the guide is paused. Only day offset 0 stores the result
     * as the channel's today events. pause above zero sleeps that many milliseconds between
     * channels, otherwise the thread yields.
     */
    private void updateEPG(int incDate, Date date, int pause, boolean onlyNow) throws InterruptedException {

        while (getChannels() == null || getChannels().size() == 0) {
            try {
                if (requestShutDown)
                    return;
                Thread.sleep(1000);
                if (requestShutDown)
                    return;

            } catch (Throwable e) {
            }
        }
        Iterator<DTOChannel> itr = getChannels().iterator();
        boolean finitiEPG = false;
        int idx = 0;
        while (itr.hasNext() && !finitiEPG) {
            try {
                if (requestShutDown)
                    return;
                while (inLive) {
                    if (requestShutDown)
                        return;
                    if (requestShutDown) return;
                    Thread.sleep(20000);
                    if (requestShutDown || running == false) return;

                }
                while (isPauseEPG()) {
                    if (requestShutDown)
                        return;
                    if (requestShutDown) return;
                    Thread.sleep(20000);
                    if (requestShutDown || running == false) return;
                }
                DTOChannel ch = itr.next();
                // The flag is set before the fetch, so the first channel without online guide data
                // is still fetched and the loop ends after it.
                if (!ch.online_epg) {
                    finitiEPG = true;
                }
                Long timePrima = System.currentTimeMillis();
                if (requestShutDown)
                    return;
                List<DTOEvent> x = getService(true).getEPGForDate(ch, date, true);

                long tempochiamata = System.currentTimeMillis() - timePrima;

                // Sleeping as long as the call took roughly halves the request rate.
                if (onlyNow) Thread.sleep(tempochiamata);

                if (incDate == 0 && x != null && x.size() > 0) ch.setTodayEvents(x);
                if (requestShutDown)
                    return;
                if (pause > 0) Thread.sleep(pause);
                else Thread.yield();
                idx++;
            } catch (Throwable th) {
                Log.e(TAG, "", th);
            }
        }


    }

    /**
     * Bytes to keep behind the live end: 800 * 1024 * 8 = 6553600 with the default speed.
     */
    public long requiredBuffer() {
        return targetSpeed * 1024 * 8;
    }


    /**
     * Sets the streamjcifs stop flag so a copy in progress aborts, records the live base directory
     * into the located instance's oldDir, and creates the tune marker file that the live
     * downloader polls through isTuneRequested.
     */
    public static void tuneRequest() {
        streamjcifs.smb.SmbFile.stop = true;
        try {
            if (LocatorDefault.getInstance().getTvConnect() != null)
                LocatorDefault.getInstance().getTvConnect().oldDir = LiveExplorer.lastBaseDir;
        } catch (Throwable th) {

        }
        try {
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/TVConnect/tune");
            if (!f.exists()) f.createNewFile();
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }

    /**
     * Clears the streamjcifs stop flag and deletes the tune marker, so copies can run again.
     */
    public static void resetTuneRequest() {
        streamjcifs.smb.SmbFile.stop = false;
        try {
            FileUtils.deleteQuietly(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/TVConnect/tune"));
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }

    }

    /**
     * True while the tune marker file exists; read failures give false.
     */
    public static boolean isTuneRequested() {
        boolean res = false;
        try {
            res = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/TVConnect/tune").exists();
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
        return res;
    }

    /**
     * Writes the list to "channels.<address>.ser". Null or empty lists are not written, nor is
     * anything while savedcl is set; a one-entry list is written but does not set savedcl, so it
     * is written again next time.
     */
    public void saveChannelsListToFile(List<DTOChannel> channels) {

        if (channels == null || channels.size() == 0 || savedcl) return;
        File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/TVConnect/cache");

        File f = new File(myFilesDir, "channels." + address + ".ser");
        FileOutputStream fileOut = null;
        ObjectOutputStream objOut = null;
        BufferedOutputStream bufOut = null;
        try {
            f.getParentFile().mkdirs();
            fileOut = new FileOutputStream(f);
            bufOut = new BufferedOutputStream(fileOut);
            objOut = new ObjectOutputStream(bufOut);

            objOut.writeObject(channels);
            if (channels.size() > 1)
                savedcl = true;
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        } finally {
            if (objOut != null) {
                try {
                    objOut.close();
                } catch (Throwable th) {
                }

                if (bufOut != null) {
                    try {
                        bufOut.close();
                    } catch (Throwable th) {
                    }
                }
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (Throwable th) {
                    }

                }
            }
        }

    }

    /**
     * Reads "channels.<address>.ser" through the class-restricted stream; a missing file gives an
     * empty list. An unreadable file is deleted so later loads do not fail on it again.
     */
    List<DTOChannel> loadChannelsCache() {
        List<DTOChannel> res = new ArrayList<DTOChannel>();


        File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/TVConnect/cache");

        File f = new File(myFilesDir, "channels." + address + ".ser");

        if (f.exists()) {
            FileInputStream fileIn = null;
            ObjectInputStream objIn = null;
            BufferedInputStream bufIn = null;

            try {
                fileIn = new FileInputStream(f);
                bufIn = new BufferedInputStream(fileIn);
                objIn = openCacheStream(bufIn);
                List<DTOChannel> loaded = (List<DTOChannel>) objIn.readObject();
                if (loaded != null)
                    res = loaded;
            } catch (Throwable th) {
                Log.e(TAG, "errore readObject loadChannelsCache", th);
                if (f != null)
                    FileUtils.deleteQuietly(f);
            } finally {
                if (objIn != null) {
                    try {
                        objIn.close();
                    } catch (Throwable th) {
                    }

                    if (bufIn != null) {
                        try {
                            bufIn.close();
                        } catch (Throwable th) {
                        }
                    }

                    if (fileIn != null) {
                        try {
                            fileIn.close();
                        } catch (Throwable th) {
                        }

                    }
                }
            }

            Iterator<DTOChannel> itr = res.iterator();
            DTOChannel channel;
            while (itr.hasNext()) {
                channel = itr.next();

            }
        }
        return res;
    }

    /**
     * ObjectInputStream whose resolveClass accepts only classes in the app's dto package,
     * java.lang and java.util, arrays of those, and primitive arrays. Anything else throws
     * InvalidClassException, which the loaders catch as a read failure.
     */
    private static ObjectInputStream openCacheStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                String element = name;
                while (element.startsWith("[")) {
                    element = element.substring(1);
                }
                // Array names lose their leading "[" marks: "[I" leaves "I", one letter, a
                // primitive array; "[Lcom.miteren.tvconnect.dto.DTOChannel;" leaves the class name
                // inside "L" and ";".
                if (element.length() != name.length()) {
                    if (element.length() == 1) {
                        return super.resolveClass(desc);
                    }
                    if (element.startsWith("L") && element.endsWith(";")) {
                        element = element.substring(1, element.length() - 1);
                    }
                }
                if (element.startsWith("com.miteren.tvconnect.dto.")
                        || element.startsWith("java.lang.")
                        || element.startsWith("java.util.")) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(name, "Unexpected class in cache file");
            }
        };
    }

    /**
     * Writes the current channel and the channel list to their cache files; the list write is
     * skipped if already saved.
     */
    public void freeze() {
        try {

            savecurretnChannelToFile(getCurrentChannel());
            saveChannelsListToFile(getChannels());
        } catch (Throwable th) {
            Log.e(TAG, address + ":", th);
        }
    }


    /**
     * Writes one channel to "currentchannel.<address>.ser" and stamps lastChSaved on success; a
     * null channel writes nothing.
     */
    public void savecurretnChannelToFile(DTOChannel channel) {


        if (channel == null) return;

        File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/TVConnect/cache");

        File f = new File(myFilesDir, "currentchannel." + address + ".ser");


        FileOutputStream fileOut = null;
        ObjectOutputStream objOut = null;
        BufferedOutputStream bufOut = null;
        try {
            f.getParentFile().mkdirs();
            fileOut = new FileOutputStream(f);
            bufOut = new BufferedOutputStream(fileOut);
            objOut = new ObjectOutputStream(bufOut);
            objOut.writeObject(channel);
            lastChSaved = System.currentTimeMillis();
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        } finally {
            if (objOut != null) {
                try {
                    objOut.close();
                } catch (Throwable th) {
                }

                if (bufOut != null) {
                    try {
                        bufOut.close();
                    } catch (Throwable th) {
                    }
                }
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (Throwable th) {
                    }

                }
            }
        }
    }


    /**
     * Reads "currentchannel.<address>.ser"; a missing or unreadable file gives null and, unlike
     * the channel cache, the file is kept.
     */
    DTOChannel loadCurrentChannelCache() {
        DTOChannel res = null;

        File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/TVConnect/cache");

        File f = new File(myFilesDir, "currentchannel." + address + ".ser");

        if (f.exists()) {
            FileInputStream fileIn = null;
            ObjectInputStream objIn = null;
            BufferedInputStream bufIn = null;

            try {
                f.getParentFile().mkdirs();
                fileIn = new FileInputStream(f);
                bufIn = new BufferedInputStream(fileIn);
                objIn = openCacheStream(bufIn);
                DTOChannel loaded = (DTOChannel) objIn.readObject();
                if (loaded != null)
                    res = loaded;
            } catch (Throwable th) {
                res = null;
                Log.e(TAG, "", th);
            } finally {
                if (objIn != null) {
                    try {
                        objIn.close();
                    } catch (Throwable th) {
                    }

                    if (bufIn != null) {
                        try {
                            bufIn.close();
                        } catch (Throwable th) {
                        }
                    }

                    if (fileIn != null) {
                        try {
                            fileIn.close();
                        } catch (Throwable th) {
                        }

                    }
                }
            }

        }
        return res;
    }

    /**
     * Channel id of the entry with the given logical number, or 0 when the list has no match.
     */
    public long logicalToChannelId(int logicalId) throws ConnectException {
        if (getChannels() == null) {
            refreshChannelsList();

        }
        Collection<DTOChannel> c = getChannels();
        if (c == null)
            return 0;

        List<DTOChannel> v = new ArrayList<DTOChannel>(c);
        Collections.sort(v);
        Iterator<DTOChannel> itr = v.iterator();
        DTOChannel ch;
        while (itr.hasNext()) {
            ch = itr.next();
            if (ch.logical_channel_number == logicalId) return ch.id;
        }

        return 0;
    }

    /**
     * Reads "currentrecording.<address>.ser" on each call, so instances sharing an address see the
     * same value. A missing file gives null; a file that cannot be read gives an empty
     * DTOScheduledItem, which still counts as recording.
     */
    DTOScheduledItem getCurrentRecording() {
        DTOScheduledItem res = new DTOScheduledItem();

        File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/TVConnect/cache");

        File f = new File(myFilesDir, "currentrecording." + address + ".ser");

        if (!f.exists()) {
            return null;
        } else {
            FileInputStream fileIn = null;
            ObjectInputStream objIn = null;
            BufferedInputStream bufIn = null;

            try {
                f.getParentFile().mkdirs();
                fileIn = new FileInputStream(f);
                bufIn = new BufferedInputStream(fileIn);
                objIn = openCacheStream(bufIn);
                res = (DTOScheduledItem) objIn.readObject();
            } catch (Throwable th) {
                Log.e(TAG, "", th);
            } finally {
                if (objIn != null) {
                    try {
                        objIn.close();
                    } catch (Throwable th) {
                    }

                    if (bufIn != null) {
                        try {
                            bufIn.close();
                        } catch (Throwable th) {
                        }
                    }

                    if (fileIn != null) {
                        try {
                            fileIn.close();
                        } catch (Throwable th) {
                        }

                    }
                }
            }
        }
        return res;

    }

    /**
     * Updates the field and the cache file; null deletes the file, which makes getCurrentRecording
     * return null.
     */
    void setCurrentRecording(DTOScheduledItem currentRecording) {
        Log.d(TAG, address + ": setCurrentRecording" + currentRecording);

        this.currentRecording = currentRecording;

        File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/TVConnect/cache");

        File f = new File(myFilesDir, "currentrecording." + address + ".ser");
        if (currentRecording == null) {
            Log.d(TAG, address + ": Deleting file " + f);
            FileUtils.deleteQuietly(f);
        } else {
            FileOutputStream fileOut = null;
            ObjectOutputStream objOut = null;
            BufferedOutputStream bufOut = null;
            try {
                f.getParentFile().mkdirs();
                fileOut = new FileOutputStream(f);
                bufOut = new BufferedOutputStream(fileOut);
                objOut = new ObjectOutputStream(bufOut);
                objOut.writeObject(currentRecording);
            } catch (Throwable e) {
                Log.e(TAG, "", e);
            } finally {
                if (objOut != null) {
                    try {
                        objOut.close();
                    } catch (Throwable th) {
                    }

                    if (bufOut != null) {
                        try {
                            bufOut.close();
                        } catch (Throwable th) {
                        }
                    }
                    if (fileOut != null) {
                        try {
                            fileOut.close();
                        } catch (Throwable th) {
                        }

                    }
                }
            }
            Log.d(TAG, address + ":" + "Saved scheduled  " + currentRecording);
        }
    }

    /**
     * Fills today's events for channels that lack a named current event, also updating the current
     * channel when ids match. It stops after the first channel without online guide data. When
     * timelimitms runs out it saves the list and returns without decorating the current channel.
     */
    public void updateEPGForLive(long timelimitms) {
        if (getChannels() == null) return;
        long timeStart = System.currentTimeMillis();

        Iterator<DTOChannel> itr = getChannels().iterator();
        boolean finitiEPG = false;
        Date date = new Date();
        while (itr.hasNext() && !finitiEPG) {
            try {

                if (requestShutDown)
                    return;

                DTOChannel ch = itr.next();

                if (!ch.online_epg) {
                    finitiEPG = true;
                }

                if (requestShutDown)
                    return;

                // channels that already have a current event skip the time limit check
                if (ch.getEventNow() != null && ch.getEventNow().name != null && ch.getEventNow().name.trim().length() > 0) {
                    continue;
                }
                List<DTOEvent> x = getEPGForToday(ch.id);
                ch.setTodayEvents(x);

                if (ch.id == getCurrentChannel().id) getCurrentChannel().setTodayEvents(x);

            } catch (Throwable th) {
                Log.e(TAG, "", th);
            }
            if (System.currentTimeMillis() - timeStart >= timelimitms) {
                saveChannelsListToFile(getChannels());
                return;
            }

        }
        decorateChannel(getCurrentChannel(), getChannels());
        saveChannelsListToFile(getChannels());
    }

    /**
     * Copies name, today's events, logical number, schedule_id and logo from each list entry with
     * the same id, so the last match wins. Unless the current event already has a thumbnail, it
     * then reloads today's guide from the service and fetches full info for the current event to
     * take its thumbnail.
     */
    void decorateChannel(DTOChannel channel, List<DTOChannel> list) {
        if (channel == null || list == null) return;
        Iterator<DTOChannel> itr = list.iterator();
        DTOChannel ch;
        while (itr.hasNext()) {
            ch = itr.next();
            if (ch.id == channel.id) {
                channel.name = ch.name;
                channel.setTodayEvents(ch.getTodayEvents());
                channel.logical_channel_number = ch.logical_channel_number;
                channel.schedule_id = ch.schedule_id;
                channel.logo = ch.logo;
            }
        }
        try {
            if (channel.getEventNow() != null && (channel.getEventNow().thumbnail != null || getService() == null))
                return;
            channel.setTodayEvents(getService().getEPGForDate(channel, new Date(), false));
            if (channel.getEventNow() != null && getService() != null) {
                DTOEvent fullinfo = getService().getEventFullInfo(channel.getEventNow().channel_id, channel.getEventNow().id, 0, 0);
                if (fullinfo != null) channel.getEventNow().thumbnail = fullinfo.thumbnail;
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }

    }

    /**
     * Asks the box for its current channel; true only when a channel with an id above 0 comes
     * back, false on null or failure.
     */
    public boolean isInLive() {
        boolean res = false;
        try {
            DTOChannel ch = new DTOChannel();

            ch = getService().current_channelSync(false);

            Thread.yield();
            if (ch == null) {
                res = false;
                return false;
            }
            if (ch.id <= 0) {
                res = false;
            } else res = true;

        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }

        return res;
    }


    /**
     * Values of the current scheduled map; a later refresh replaces the map rather than this
     * collection.
     */
    public Collection<DTOScheduledItem> getRecordingsList() {
        if (scheduledRec == null) return null;
        return scheduledRec.values();
    }

    /**
     * Fetches recordings when 10 seconds have passed and the service exists, or when forced.
     * Example: last fetch 4 s ago is skipped unless force is true. Failures are ignored and the
     * old map stays.
     */
    public void refreshRecordingslist(boolean force) {
        try {
            if ((System.currentTimeMillis() - lastRefreschSched >= 10000 && service != null) || force) {

                scheduledRec = service.queryRecordingsSyncc();
                lastRefreschSched = System.currentTimeMillis();
            }
        } catch (Throwable th) {

        }


    }

    public void asyncRefreshRecordingslist() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    refreshRecordingslist(false);
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        };
        Thread th = new Thread(r);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }


    /**
     * Window from five hours before to five hours after now, in milliseconds; example: at 20:00 it
     * covers 15:00 to 01:00. getFilterParameters turns it into seconds, the query asks for id,
     * name and start and end times, and ParserDataXML parses the reply.
     */
    private List<DTOEvent> getEPGForToday(long channel_id) {
        long start_time = 0;
        Date date = new Date();
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        // window from five hours ago to five hours ahead
        calendar.add(Calendar.HOUR_OF_DAY, -5);
        start_time = calendar.getTimeInMillis();
        calendar.add(Calendar.HOUR_OF_DAY, 10);
        long stop_time = calendar.getTimeInMillis();

        String filter_parameters = getFilterParameters(channel_id, null, start_time, stop_time);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.get(Calendar.DAY_OF_YEAR);
        return ParserDataXML.parseEvents(date, channel_id, query_epgSync(filter_parameters, "id~name~scheduled_start_time~scheduled_end_time"));
    }

    /**
     * Blocking POST to "query" with source=epg plus the optional filter and metadata; returns the
     * raw reply text from HttpRequester.
     */
    public String query_epgSync(String filter_parameters, String metadata) {
        String result = "";
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", "epg");
        if (filter_parameters != null) {
            params.put("filter", filter_parameters);
        }

        if (metadata != null) {
            params.put("metadata", metadata);
        }
        HttpRequester httpPOST = new HttpRequester(HttpRequester.HTTP_POST,
                "query", params, connect);
        httpPOST.run();
        result = httpPOST.getResult();
        return result;
    }

    /**
     * Joins terms with "~" and drops the first one. start_time and stop_time must not be null, as
     * they are unboxed for the division. The integer division truncates before rounding: start
     * 3600500 ms and stop 39600500 ms for channel 7 give
     * "channel_id-7~start_time->=3600~stop_time-<=39600".
     */
    public String getFilterParameters(Long channel_id, Boolean hidden, Long start_time, Long stop_time) {


        Long startSec = Math.round((double) (start_time / 1000));
        Long stopSec = Math.round((double) (stop_time / 1000));
        StringBuffer sb = new StringBuffer();

        if (channel_id != null)
            sb.append("~channel_id-" + channel_id);
        if (startSec != null)
            sb.append("~start_time->=" + startSec);
        if (stopSec != null)
            sb.append("~stop_time-<=" + stopSec);
        if (hidden != null) {
            if (hidden)
                sb.append("~hidden-" + "yes");
            else
                sb.append("~hidden-" + "no");
        }


        return sb.substring(1);
    }

    public boolean isStorageAvailable() {
        return storageAvailable;
    }

    /**
     * True only when MediaCenter/.system on the box exists, is readable and is a directory; any
     * failure gives false.
     */
    private boolean checkStorageAvalible() {
        boolean res = false;
        try {
            String basedir = "smb://" + connect.address + "/MediaCenter/.system/";
            SmbFile file = new SmbFile(basedir);
            file.connect();
            boolean exists = file.exists();
            boolean read = file.canRead();
            boolean directory = file.isDirectory();
            res = exists && read && directory;
            return res;
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }

        return false;
    }

    /**
     * Blocking GET of current_channel, parsed by ParserDataXML.
     */
    public DTOChannel current_channel() {
        HttpRequester httpGET = new HttpRequester(HttpRequester.HTTP_GET,
                "current_channel", null, connect);
        httpGET.run();
        String res = httpGET.getResult();

        return ParserDataXML.parseCurrentChannel(res);
    }

    /**
     * Blocking POST to "query" with source=channels, returned sorted; failures or missing data
     * give an empty list.
     */
    public List<DTOChannel> query_channels() {
        List<DTOChannel> res = new ArrayList<DTOChannel>();

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("source", "channels");
            HttpRequester httpPOST = new HttpRequester(HttpRequester.HTTP_POST,
                    "query", params, connect);
            httpPOST.run();
            Map<Long, DTOChannel> hChannels = ParserDataXML.parseChannels(httpPOST.getResult());
            if (hChannels == null) return res;

            Collection<DTOChannel> c = hChannels.values();
            if (c == null) return res;

            res = new ArrayList<DTOChannel>(c);
            Collections.sort(res);


        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }

        return res;
    }


    /**
     * Creates the pausePlay marker file; isPausePlay reports it and resePausePlay removes it.
     */
    public static void pausePlay() {
        try {
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/TVConnect/pausePlay");
            if (!f.exists()) f.createNewFile();
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }

    public static void resePausePlay() {
        try {

            FileUtils.deleteQuietly(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/TVConnect/pausePlay"));
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }

    public static boolean isPausePlay() {
        boolean res = false;
        try {
            res = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/TVConnect/pausePlay").exists();
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
        return res;
    }

    /**
     * Same 5-second throttle and merge as refreshCurrentChannel, but without refreshing recordings
     * or the channel list, saving to file, or matching the logo.
     */
    public void refreshCurrentChannelNOFrills() {

        try {
            if (System.currentTimeMillis() - lastReqCH > 5000 || lastReqCH == -1 || getCurrentChannel() == null) {
                lastReqCH = System.currentTimeMillis();

                DTOChannel ch = new DTOChannel();

                try {
                    lastReqCH = System.currentTimeMillis();

                    ch = getService().current_channelSync(false);

                    Thread.yield();
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }


                if (ch != null) {
                    setCurrentChannel(ch);
                }

                decorateChannel(getCurrentChannel(), getChannels());
            }

        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }

    }

    /**
     * Null is ignored. For the same id, a blank name, non-positive logical number, blank logo or
     * missing current event in the new object are filled from the old one before it replaces it.
     * Example: old {id 5, name "X", number 3} and new {id 5, name null, number 0} leave name "X"
     * and number 3. A different id is taken as it is.
     */
    protected void setCurrentChannel(DTOChannel newChannel) {
        if (newChannel != null) {
            if (currentChannel == null) {
                currentChannel = newChannel;
                return;
            }
            // same channel: keep the known fields the new data lacks
            if (currentChannel.id == newChannel.id) {
                if(newChannel.name==null||newChannel.name.trim().length()==0)newChannel.name = currentChannel.name;
                if(newChannel.logical_channel_number<=0)newChannel.logical_channel_number = currentChannel.logical_channel_number;
                if(newChannel.logo==null||newChannel.logo.trim().length()==0)newChannel.logo = currentChannel.logo;
                DTOEvent x = newChannel.getEventNow();
                if(x==null||x.name==null||x.name.trim().length()==0){
                    newChannel.setTodayEvents(currentChannel.getTodayEvents());
                }
            }
            currentChannel = newChannel;

        }

    }


    List<DTOChannel> getChannels() {
        return channels;
    }

    /**
     * Null keeps the old list, though savedcl is still cleared. Each new channel without a named
     * current event takes today's events from the old entry with the same id, then the reference
     * is swapped.
     */
    void setChannels(List<DTOChannel> newChannels) {
        savedcl = false;
        if (newChannels != null) {
            Iterator<DTOChannel> itrn = newChannels.iterator();
            if (channels != null) {
                while (itrn.hasNext()) {
                    DTOChannel nch = itrn.next();
                    DTOEvent x = nch.getEventNow();
                    if (x == null || x.name == null || x.name.trim().length() == 0) {
                        Iterator<DTOChannel> itro = channels.iterator();
                        while (itro.hasNext()) {
                            DTOChannel och = itro.next();
                            if (och.id == nch.id)
                                nch.setTodayEvents(och.getTodayEvents());
                        }
                    }
                }
            }
            channels = newChannels;
        }
    }


    /**
     * Blocking version of one ccUpdater pass: it re-reads the box's current channel and channel
     * list until two reads of the current recording agree. The channel's schedule_id then becomes
     * the current recording, a blank one clears it, and a null channel leaves it unchanged.
     */
    public DTOChannel refreshCurrentRecording() {
        savedcl = false;
        DTOScheduledItem prima = getCurrentRecording();

        DTOChannel ch = current_channel();

        List<DTOChannel> lsch = query_channels();

        refreshRecordingslist(false);

        decorateChannel(ch, lsch);

        DTOScheduledItem dopo = getCurrentRecording();


        while (
                (dopo == null && prima != null)
                        ||
                        (dopo != null && prima == null)
                        ||
                        (
                                (dopo != null && prima != null)
                                        && !(dopo.schedule_id.equals(prima.schedule_id))
                        )

                ) {
            prima = getCurrentRecording();
            ch = current_channel();
            lsch = query_channels();
            refreshRecordingslist(false);
            decorateChannel(ch, lsch);
            dopo = getCurrentRecording();
        }

        if (ch != null) {
            if (ch.schedule_id != null && ch.schedule_id.trim().length() > 0) {
                DTOScheduledItem dtoScheduledItem = new DTOScheduledItem();
                dtoScheduledItem.schedule_id = ch.schedule_id;
                Log.d(TAG, "    setCurrentRecording " + dtoScheduledItem);
                setCurrentRecording(dtoScheduledItem);
            } else {
                setCurrentRecording(null);
            }
        }

        return ch;
    }

    public DTOTVConnect getTvConnect() {
        return connect;
    }


    /**
     * Clears the flag of any previous keeper, sends one keep_timeshift request on its own thread,
     * and starts a new TimeShiftKeeper.
     */
    public void startKeepTimeShift() {
        stopKeepTimeshift();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                keepTimeshiftSync();

            }
        };
        Thread thkt = new Thread(r);
        thkt.start();
        timeShiftKeeper = new TimeShiftKeeper();
        thrKeepTS = new Thread(timeShiftKeeper);
        thrKeepTS.setPriority(Thread.MIN_PRIORITY);
        thrKeepTS.start();

    }

    public void stopKeepTimeshift() {
        if (timeShiftKeeper != null) timeShiftKeeper.run = false;

    }

    /**
     * Blocking GET of keep_timeshift with no parameters; returns the reply text.
     */
    public String keepTimeshiftSync() {
        Log.d(TAG, "keepTimeshiftSync");
        String res = "";

        Map<String, String> params = new HashMap<String, String>();

        HttpRequester httpGET = new HttpRequester(HttpRequester.HTTP_GET,
                "keep_timeshift", params, connect);
        httpGET.run();
        res = httpGET.getResult();

        Log.d(TAG, "keepTS " + res);
        return res;


    }

    /**
     * Sends a keep request at once, then each minute tunes the first channel in the list if the
     * box is not on a live channel, and sends another keep request. run is checked once per loop,
     * so a stop takes effect within about a minute.
     */
    class TimeShiftKeeper implements Runnable {
        public boolean run = true;

        @Override
        public void run() {
            try {
                keepTimeshiftSync();
            } catch (Throwable th) {
                Log.e(TAG, "", th);

            }
            while (run) {

                try {
                    if (!isInLive()) {
                        Log.d(TAG, "NO LIVe cambio canale");
                        setChannel(channels.get(0).logical_channel_number);
                    }
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
                try {
                    keepTimeshiftSync();
                    Thread.sleep(60000L);
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        }

    }


    /**
     * Copies the growing live stream file from the box into a local .ts file, round after round,
     * tracking an offset into the remote file. It holds back polling and the guide while it runs,
     * and starts over whenever a tune marker appears, the stream vanishes or a copy fails.
     */
    public class LiveDownloader implements Runnable {
        boolean running = true;
        File destination = null;

        LiveDownloader() {
        }

        /**
         * Clearing running ends the loop after the current round; the streamjcifs stop flag aborts
         * a copy in progress.
         */
        public void stop() {
            running = false;
            streamjcifs.smb.SmbFile.stop = true;
        }

        @Override
        public void run() {
            streamjcifs.smb.SmbFile.stop = false;
            long remoteSizePrima = 0;
            long remoteSizeDopo = 0;
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/TVConnect/live");
            if (!dir.exists()) dir.mkdirs();
            SmbFile newLive;
            SmbFile oldLive = null;
            // A random name means each downloader writes a new file, exposed through getLiveFile.
            String destFileName = UUID.randomUUID() + ".ts";
            liveFile = new File(dir, destFileName);
            File dest = liveFile;
            destination = dest;
            inLive = true;
            stopSMBActivity();
            setPauseEPG(true);
            stopSMBActivity();

            LiveExplorer.lastBaseDir = "";
            long offset = -1;
            oldDir = null;
            long tempoPrima = 0, tempoDopo = 0;
            long tempoTrascorso = 1;
            long incremendoDimension = 0;
            long sizePrima = 0;
            long diffSize = 0;

            // The first run of skipped rounds lasts 11 rounds (10 down to -1), and later runs last
            // 21, after which oldDir is forgotten.
            int contaSkip = 10;
            while (running) {
                mac:
                {
                    try {


                        newLive = LiveExplorer.findLiveStream(address);
                        // still on the directory left by the last tune: skip a few rounds
                        if (!(oldDir == null || LiveExplorer.lastBaseDir == null || !LiveExplorer.lastBaseDir.equals(oldDir))) {
                            --contaSkip;
                            if (contaSkip < 0) {
                                contaSkip = 20;
                                oldDir = null;
                            }
                            break mac;
                        }

                        // A tune discards the local file, waits 3 seconds and resets the offset,
                        // so the next round starts near the end of the new stream.
                        if (isTuneRequested()) {
                            oldDir = LiveExplorer.lastBaseDir;
                            targetSpeed = 800;
                            FileUtils.deleteQuietly(destination);
                            if (requestShutDown)
                                return;
                            Thread.sleep(3000);

                            if (requestShutDown)
                                return;
                            oldLive = null;
                            offset = -1;
                            resetTuneRequest();
                            FileUtils.deleteQuietly(destination);
                            LiveExplorer.lastBaseDir = "";
                            break mac;

                        } else if (newLive == null) {
                            oldLive = null;
                            offset = -1;
                            FileUtils.deleteQuietly(destination);
                            break mac;
                        } else {
                            // A different remote file means a new stream, which is copied from its
                            // start.
                            if (oldLive != null && !newLive.equals(oldLive)) offset = 0;

                            // Example: remote length 10000000 and a buffer of 6553600 give 0.8 *
                            // 6553600 = 5242880 and an offset of 4757120; a shorter remote file
                            // clamps to 0.
                            if (offset < 0) {
                                offset = (long) ((double) newLive.length() - ((double) requiredBuffer() * 0.8));
                            }

                            if (offset < 0) offset = 0;
                            tempoPrima = System.currentTimeMillis();
                            sizePrima = dest.length();


                            diffSize = 0;

                            tempoTrascorso = 0;
                            incremendoDimension = 0;
                            if (requestShutDown)
                                return;

                            speed = downloadeFromSMBToLocal(newLive, dest, offset + 1);


                            if (requestShutDown)
                                return;

                            // A tune marker raised during the copy is handled at the top of the
                            // next round.
                            if (isTuneRequested()) continue;

                            tempoDopo = System.currentTimeMillis();
                            diffSize = (dest.length() - sizePrima);
                            // The offset advances by the bytes added locally, so the next copy
                            // resumes where this one stopped.
                            if (diffSize > 0) offset += diffSize;

                            tempoTrascorso = (tempoDopo - tempoPrima) / 1000L;

                            incremendoDimension = (remoteSizeDopo - remoteSizePrima) / 1024;
                            if (tempoTrascorso != 0 && incremendoDimension > 0)
                                targetSpeed = incremendoDimension / tempoTrascorso;
                            if (incremendoDimension == 0) {
                                if (requestShutDown)
                                    return;
                                Thread.sleep(100);
                                if (requestShutDown)
                                    return;
                            }
                            oldLive = newLive;
                            if (speed > targetSpeed + 500 && tempoTrascorso > 1000) {

                                if (requestShutDown)
                                    return;
                                Thread.sleep(100);
                                if (requestShutDown)
                                    return;
                            }

                        }
                    } catch (Throwable th) {
                        // Any failure forgets the stream, deletes the local file and resets the
                        // speed, so the next round starts over near the live end.
                        oldLive = null;
                        offset = -1;
                        Log.e(TAG, "", th);
                        targetSpeed = 800;
                        try {


                            FileUtils.deleteQuietly(destination);

                        } catch (Throwable ign) {

                            Log.e(TAG, "", th);
                        }
                        try {
                            if (requestShutDown)
                                return;
                            Thread.sleep(100);
                            if (requestShutDown)
                                return;

                        } catch (Throwable ign) {
                            Log.e(TAG, "", th);
                        }
                    }
                }
            }
            // Reached only when running is cleared; the early returns on shutdown leave the guide
            // pause set.
            setPauseEPG(false);
        }


    }


    /**
     * Guide cacher: while running, it sleeps 10 seconds when live, paused or guide-paused, waits
     * for a channel list, then fetches the guide for today and the next seven days. Only today's
     * result is stored on the channels. After the eight days it sleeps an hour; break mac acts as
     * a continue of the outer loop.
     */
    class EPGcacher implements Runnable {


        @Override
        public void run() {
            while (running) mac:
            {
                try {
                    if (inLive) {

                        if (requestShutDown)
                            return;
                        Thread.sleep(10000);
                        if (requestShutDown)
                            return;
                        break mac;
                    }
                    if (pause) {

                        if (requestShutDown)
                            return;
                        Thread.sleep(10000);
                        if (requestShutDown)
                            return;
                        break mac;
                    }
                    if (isPauseEPG()) {

                        if (requestShutDown)
                            return;
                        Thread.sleep(10000);
                        if (requestShutDown)
                            return;
                        break mac;

                    }
                    while (getChannels() == null || getChannels().size() == 0) {
                        if (requestShutDown)
                            return;
                        Thread.sleep(1000);
                        if (requestShutDown)
                            return;
                    }

                    Calendar calendar = GregorianCalendar.getInstance();

                    calendar.setTime(new Date());
                    // incDate 0 to 7 covers eight days, and the calendar moves one day after each.
                    for (int incDate = 0; incDate < 8; ++incDate) {
                        while (isPauseEPG()) {
                            if (requestShutDown)
                                return;
                            Thread.sleep(1000);
                            if (requestShutDown || running == false) return;

                        }
                        while (inLive) {
                            if (requestShutDown)
                                return;
                            if (requestShutDown) return;
                            Thread.sleep(20000);
                            if (requestShutDown || running == false) return;

                        }
                        Date date = new Date(calendar.getTimeInMillis());
                        updateEPG(incDate, date, -1, false);
                        Thread.yield();
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                        Thread.sleep(20);
                    }
                    if (requestShutDown)
                        return;
                    Thread.sleep(3600000);
                    if (requestShutDown)
                        return;
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }
        }

    }


}
