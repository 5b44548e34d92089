/*
 * Stands in for a networked TV connection by reading its data from files on external storage. The
 * constructor starts a low-priority background thread that copies a .ts stream from demo/live into
 * demo/tmp under a timestamped name and publishes it through the static liveFile. Meanwhile the
 * calling thread parses demo/dati/elenco_canali.xml into a channel map and sorts its values into
 * channelsList. getChannelsList, query_channels and getChannels return that list, and getLiveFile
 * returns the copied stream or copies it again when needed. Most other overrides either do nothing
 * or return fixed values such as null, "", "1", true or 1000.
 */
package com.miteren.tvconnect.ng;

import android.os.Environment;
import android.util.Log;

import com.miteren.tvconnect.common.ParserDataXML;
import com.miteren.tvconnect.common.TvConnectWebServices;
import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOChannelDemo;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTOLive;
import com.miteren.tvconnect.dto.DTOScheduledItem;
import com.miteren.tvconnect.dto.DTOTVConnect;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.FileUtils;

/*
    Demo implementation: channels and the live stream are read from files on external storage.
*/
public class TVConnectDemo extends TVConnectDefault {


    private static final String TAG = "TVConnectDemo";
    /**
     * Map of parsed channels keyed by Long, filled by ParserDataXML.parseChannels; it is read only
     * in the constructor to build channelsList.
     */
    private Hashtable<Long, DTOChannel> hChannels;
    /**
     * Static, so it is shared by every instance; written by the constructor's copy thread and by
     * getLiveFile, and set only after a copy has completed.
     */
    static File liveFile=null;



    /**
     * The copy thread starts before the XML parse, so both run at once; if the parse fails, the
     * error is logged and channelsList keeps the empty list from its field initializer.
     */
    public TVConnectDemo() {

        // copies the demo live stream into a temporary file in background
        Runnable copyLive=new Runnable() {

            @Override
            public void run() {
                try {

                    File dir=new File(Environment.getExternalStorageDirectory() .getAbsolutePath() + "/demo/live/");
                    // File.list returns null when the directory does not exist; the lst.length
                    // check below would then throw, and the Throwable handler logs it, leaving
                    // liveFile unchanged.
                    String[] lst=dir.list();
                    File srcFile = new File(dir, "live.ts");
                // live.ts is preferred; otherwise the first name in the listing is used, and
                // File.list guarantees no particular order, so which file is picked is not fixed.
                if (!srcFile.exists())
                {
                    if (lst.length>0)
                    {
                        srcFile = new File(dir, lst[0]);
                    }
                }
                    File tmpDir=new File(Environment.getExternalStorageDirectory() .getAbsolutePath() + "/demo/tmp/");
                    tmpDir.mkdirs();
                    // Naming the file "live" plus the current milliseconds gives each copy a new
                    // name, so an earlier copy is not overwritten while it may still be read.
                    File destFile = new File(tmpDir, "live" + System.currentTimeMillis() + ".ts");
                    FileUtils.copyFile(srcFile, destFile);
                    // Assigned only after copyFile returns, so a reader of liveFile never gets a
                    // file that is still being written by this thread.
                    liveFile=destFile;
                }
                catch  (Throwable e)
                {
                    Log.e(TAG,"",e);
                }

            }
        };
        Thread thcl=new Thread(copyLive);
        // Minimum priority lets the large file copy yield to the constructor's own parsing and to
        // the rest of the app.
        thcl.setPriority(Thread.MIN_PRIORITY);
        thcl.start();
        try {
            File f = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/demo/dati/elenco_canali.xml");
            String s = FileUtils.readFileToString(f);
            hChannels = ParserDataXML.parseChannels(s);

            // The values are copied into a new ArrayList so they can be sorted; Collections.sort
            // uses DTOChannel's natural ordering.
            Collection<DTOChannel> c = hChannels.values();
            if (c != null) {
                ArrayList<DTOChannel> res = new ArrayList<DTOChannel>(c);
                Collections.sort(res);
                channelsList = res;
            }
        }
        catch (Throwable th)
        {
            Log.e(TAG, "", th);
        }

    }

    /**
     * Field initializers run before the constructor body in Java, even though this line comes
     * later in the file, so the constructor's assignment replaces this empty list.
     */
    List<DTOChannel> channelsList = new ArrayList<DTOChannel>();


    int ch = 1;
    /**
     * Returned by getCurrentChannel; setCurrentChannel ignores its argument, so this object is the
     * one always returned.
     */
    DTOChannelDemo currentChannel=new DTOChannelDemo();

    public boolean checkShare(String address) {
        return super.checkShare(address);
    }

    /**
     * Live is always reported as available, whether or not the background copy has finished.
     */
    public boolean checkLive() {
        return true;
    }
    @Override
    public void startEPGUpdate() {
    }

    public void asyncInitservice() {
    }

    public boolean isPauseEPG() {
        return super.isPauseEPG();
    }

    public void setPauseEPG(boolean pauseEPG) {
        super.setPauseEPG(pauseEPG);
    }

    public void refreshChannelsList() {
    }

    public void asyncScheduleRecording(DTOEvent event) throws TVCException {
    }

    public void asyncSetChannel(int channel) throws TVCException {
    }

    public void asyncSetChannelById(long channelId) throws TVCException {
    }

    /**
     * Channel changes return the fixed string "1" and leave currentChannel as it is.
     */
    public String channelDown() throws TVCException {
        return "1";
    }

    public String channelRoll(int channelStep) throws TVCException {
        return "1";
    }

    public String channelUp() throws TVCException {
        return "1";
    }

    public DTOScheduledItem deleteScheduledRecording(DTOEvent event)
            throws TVCException {
        return null;
    }

    public DTOScheduledItem deleteScheduledRecording(
            String scheduledRecordingId) throws TVCException {
        return null;
    }

    /**
     * Returns the field itself rather than a copy, so callers share the list built in the
     * constructor.
     */
    public List<DTOChannel> getChannelsList() {
         return channelsList;
    }

    public DTOChannel getCurrentChannel() {
        return currentChannel;
    }

    public DTOScheduledItem getEventScheduling(DTOEvent event) {
        return null;
    }

    public String getFirmwareVersion() {
        return "";
    }

    public DTOLive getLive() {
        return null;
    }

    public boolean isEPGAvailable() {
        return true;
    }

    public boolean isRecordingInProgress() throws TVCException {
        return false;
    }

    public boolean isRecordingsAvailable() {
        return true;
    }

    public void pausePolling() {
    }

    public void restarttPolling() {
    }

    public void saveStatus() {
    }

    public DTOScheduledItem scheduleRecording(DTOEvent event)
            throws TVCException {
        return null;
    }

    public String setChannel(int channel) throws TVCException {
        return "";
    }

    public String setChannelById(long channelId) throws TVCException {
        return "";
    }

    public void shutdown() {
    }

    public DTOScheduledItem startRecording() throws TVCException {
        return null;
    }

    public void startSMBActivity() {
        super.startSMBActivity();
    }

    public void startup() {
        super.startup();
    }

    public void stopRecording() throws TVCException {
        super.stopRecording();
    }

    public void stopSMBActivity() {
        super.stopSMBActivity();
    }

    public void asyncRefreshChannelsList() throws TVCException {
        super.asyncRefreshChannelsList();
    }

    @Override
    List<DTOChannel> updateChannelsList() {
        return null;
    }

    @Override
    void updateEPG(List<DTOChannel> listaDTOCanali) {
    }

    public DTOChannel refreshCurrentChannel() {
        return null;
    }

    public void decorateCC() {
    }

    public void asyncRefreshCurrentChannel() {
    }

    public void asyncChannelDown() throws TVCException {
    }

    public void asyncChannelUp() throws TVCException {
    }

    @Override
    public void startLiveCopy() {
    }




    /*
        Returns the copied live file; if it is not readable, copies the demo live stream again.
    */
    @Override
    public File getLiveFile() {
        File res=null;
        // A new copy is made when no copy has been published yet or the current one is no longer
        // readable; the copy runs on the caller's thread and blocks until it is done.
        if ((liveFile==null) || (!liveFile.canRead()) || (!liveFile.canRead())) {
            File dir=new File(Environment.getExternalStorageDirectory() .getAbsolutePath() + "/demo/live/");
            String[] lst=dir.list();
            File srcFile = new File(dir, "live.ts");
            if (!srcFile.exists())
            {
                // Unlike the constructor, this path guards against a null listing; if the
                // directory is missing or empty, srcFile stays a nonexistent live.ts, so copyFile
                // throws and the error is logged.
                if (lst != null && lst.length>0)
                {
                    srcFile = new File(dir, lst[0]);
                }
            }
            File tmpDir=new File(Environment.getExternalStorageDirectory() .getAbsolutePath() + "/demo/tmp/");
            tmpDir.mkdirs();
            File destFile = new File(tmpDir, "live" + System.currentTimeMillis() + ".ts");
            try {
                FileUtils.copyFile(srcFile, destFile);
                // If the copy fails, liveFile keeps its previous value, which can be null or the
                // old unreadable file, and that value is what gets returned.
                liveFile=destFile;
            } catch (Throwable throwable) {
                Log.e(TAG,"",throwable);
            }
            // Logs the source file chosen, not the temporary copy.
            Log.d(TAG,"livefile "+srcFile);
            res=liveFile;
        } else {
            res=liveFile;
        }
        return res;
    }


    @Override
    public void stopLive() {
    }
    @Override
    public float getSpeed() {
        // The same fixed value as getTargetSpeed, so current and target speed always match.
        return 1000.0f;
    }

    @Override
    public float getTargetSpeed() {
        return 1000.0f;
    }

    public String getAddress() {
        return "";
    }

    public TvConnectWebServices getService() {
        return null;
    }

    @Override
    public void asyncUpdateEPG(int incDate, Date date, final int pause, final boolean onlyNow) throws TVCException {
    }


    /**
     * A fixed buffer requirement; it is not derived from the stream.
     */
    public long requiredBuffer() {
        return 1000;
    }

    @Override
    public void saveChannelsListToFile(List<DTOChannel> channelsList) {
       }

    @Override
    List<DTOChannel> loadChannelsCache() {
        return null;
    }

    public void freeze() {
    }

    @Override
    public void savecurretnChannelToFile(DTOChannel channel) {
   }

    @Override
    DTOChannel loadCurrentChannelCache() {
        return null;
    }

    @Override
    public long logicalToChannelId(int logicalId) throws ConnectException {
        // Every logical number maps to channel id 0, whatever the input.
        return 0;
    }

    @Override
    DTOScheduledItem getCurrentRecording() {
        return null;
    }

    @Override
    void setCurrentRecording(DTOScheduledItem currentRecording) {
    }

    @Override
    public void updateEPGForLive(long timelimitmillis) {
    }

    @Override
    void decorateChannel(DTOChannel channel, List<DTOChannel> channels) {
    }


    public boolean isInLive() {
        return false;
    }

    @Override
    public String getFilterParameters(Long channel_id, Boolean hidden, Long start_time, Long stop_time) {
        return null;
    }

    @Override
    public String query_epgSync(String filter_parameters, String metadata) {
        return null;
    }

    @Override
    public boolean isStorageAvailable() {
        return true;
    }

    @Override
    public DTOChannel current_channel() {
        return null;
    }

    @Override
    public List<DTOChannel> query_channels() {
        // Returns the same list instance as getChannelsList.
        return channelsList;
    }

    @Override
    public Collection<DTOScheduledItem> getRecordingsList() {
        // Returns a new empty list on every call, so callers can modify it without affecting later
        // calls.
        return new ArrayList<DTOScheduledItem>();
    }

    @Override
    public void refreshRecordingslist(boolean forced) {
    }

    public void asyncRefreshRecordingslist() {
    }

    public void refreshCurrentChannelNOFrills() {
    }

    /**
     * The argument is ignored, so currentChannel stays the instance created at construction.
     */
    protected void setCurrentChannel(DTOChannel currentChannel) {
    }

    List<DTOChannel> getChannels() {
        return channelsList;
    }

    void setChannels(List<DTOChannel> channels) {
    }

    @Override
    public DTOChannel refreshCurrentRecording() {
        return null;
    }

    @Override
    public DTOTVConnect getTvConnect() {
        return null;
    }

    public void startKeepTimeShift() {
    }

    public void stopKeepTimeshift() {
    }

    @Override
    public String keepTimeshiftSync() {
        return null;
    }
}
