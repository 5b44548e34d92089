/*
 * Copies a recording, stored as a series of SMB chunk files, into one local file, with one task
 * per recording kept in a static map keyed by the recording's toString. doInBackground finds the
 * first chunk, copies it into fileToPlay, and then asks for the chunk after the previous one's
 * last-modified time until none is left. The stop flag is checked before and after each copy;
 * stopping or any error returns null. onPostExecute deletes the local copy on null; on success it
 * marks the recording local, stores it and posts a notification. In both cases it notifies the
 * context if that context implements Update4DownloadEnded.
 */
package com.miteren.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.utils.LiveExplorer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;

public class DownloadRecTask extends AsyncTask<DTORecording, Void, String> {

    static final String TAG = "DownloadRecTask";
    /**
     * Entries are replaced by getOrCreateInstance but never removed.
     */
    static Map<String, DownloadRecTask> instances = new HashMap();


    /**
     * Returns the stored task whatever its status, possibly a finished one, or null if the
     * recording is null or unknown.
     */
    public static DownloadRecTask getInstance(DTORecording rec) {

        if (rec == null) return null;
        return instances.get(rec.toString());

    }


    /**
     * restituisce l'instanza di un task
     * se il task era conosciuto
     * e ha finito il lavoro trasmesso
     * allora ne crea uno nuovo
     * altrimenti lascia quello di prima
     *
     * @param rec
     */
    public static DownloadRecTask getOrCreateInstance(DTORecording rec, Context context) {
        // rec must not be null, because its toString is the map key.
        DownloadRecTask ret = instances.get(rec.toString());
        // A finished task is replaced because an AsyncTask instance can be executed only once.
        if (ret != null && ret.getStatus().equals(AsyncTask.Status.FINISHED)) {
            ret = null;
        }
        if (ret == null) {
            ret = new DownloadRecTask(context);
            instances.put(rec.toString(), ret);
        }

        return ret;
    }


    boolean run = true;

    /**
     * Fixed notification id, so each completed download replaces the previous notification.
     */
    private static final int HELLO_ID = 1;

    DTORecording record = null;

    private Context context = null;

    /**
     * Polled by doInBackground before and after each chunk copy; setting it ends the task with
     * null, which deletes the local copy.
     */
    public boolean stop = false;
    public boolean abort = false;

    public File fileToPlay = null;

    @Override
    public String toString() {
        // Gives, for example, "false:RUNNING".
        return stop + ":" + this.getStatus();
    }

    private DownloadRecTask(Context context) {
        this.context = context;


    }

    @Override
    protected String doInBackground(DTORecording... recordings) {

        // find first recording

        if (recordings == null) return null;

        if (recordings.length <= 0) return null;

        if (recordings[0] == null) return null;

        record = recordings[0];


        // fileToPlay is set from this path before any chunk is copied.
        String local = ToolsUtilities.getLocalFileNameAndCreateStructureRecording(record);
        Log.d(TAG, local);
        fileToPlay = new File(local);
        Log.d(TAG, Thread.currentThread() + "Copia su " + fileToPlay);

        // Passes -1L for the first chunk; later calls pass the previous chunk's last-modified
        // time.
        SmbFile next = LiveExplorer.findNextFile(recordings[0], -1L);

        try {
            fileToPlay.getParentFile().mkdirs();
        } catch (Throwable th) {
            Log.d(TAG, "", th);
        }
        try {
            // Clears any earlier copy so the first chunk starts from an empty file.
            FileUtils.deleteQuietly(fileToPlay);
        } catch (Throwable th) {
            Log.d(TAG, "", th);
        }


        while (next != null && run) {
            try {

                Log.d(TAG, Thread.currentThread() + "stop : " + stop);

                if (stop) return null;

                Log.d(TAG, Thread.currentThread() + "Downloading Copy from " + next);

                // Rebuilds the jcifs file as a streamjcifs file from its canonical path so that
                // its copyToFile can be used.
                streamjcifs.smb.SmbFile smbFile2Copy = new streamjcifs.smb.SmbFile(next.getCanonicalPath());

                smbFile2Copy.connect();

                smbFile2Copy.copyToFile(fileToPlay, true, false);
                Log.d(TAG, Thread.currentThread() + "...done copy");


                // Checked again because a copy can take long, so a stop requested during it ends
                // the task here.
                if (stop) return null;

                Thread.yield();

                Log.d(TAG, Thread.currentThread() + "Find chunk...");
                next = LiveExplorer.findNextFile(recordings[0], next.getLastModified());

                Log.d(TAG, Thread.currentThread() + "...found" + next);
            } catch (Throwable th) {
                Log.d(TAG, "", th);
                return null;
            }
        }

        if (!run) return null;


        // Only whether the result is null matters to onPostExecute.
        return "" + recordings[0];

    }


    @Override
    protected void onPostExecute(String result) {

        try {
            // null covers a stop, an error or a missing recording; in each case the local copy is
            // deleted.
            if (result == null) {
                Log.d(TAG, "Scaricamento Interrotto");

                ToolsUtilities.deleteLocalRec(record);
                if (context instanceof Update4DownloadEnded) {
                    ((Update4DownloadEnded) context).notifyDownloadEnded(record);
                }
            } else {
                Log.d(TAG, "Scaricamento Completato");
                Toast.makeText(context, "Completato", Toast.LENGTH_LONG).show();

                record.is_recording_local = true;

                ToolsUtilities.storeRecording(record);
                if (context instanceof Update4DownloadEnded) {
                    ((Update4DownloadEnded) context).notifyDownloadEnded(record);
                }
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                int icon = R.drawable.icon;
                CharSequence tickerText = "TVConnect";
                long when = System.currentTimeMillis();

                Notification notification = new Notification(icon, tickerText, when);


                CharSequence contentTitle = "Download terminato";
                CharSequence contentText = "Il download di " + record.getName() + " registrazione \u00e8 terminato";
                // Tapping the notification reopens an activity of the context's own class.
                Intent notificationIntent = new Intent(context, context.getClass());
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

                mNotificationManager.notify(HELLO_ID, notification);

            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);

        }

    }
}
