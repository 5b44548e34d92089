/*
 * Downloads a single APK over HTTP into a fixed temporary folder under external storage, saved as
 * temp.apk, and hands it to the system installer. doInBackground clears and recreates the folder,
 * then streams the response body into the file. onPostExecute dismisses the given dialog and
 * either starts installAPK on a low-priority thread or shows a failure toast. installAPK launches
 * the package installer, then deletes the file once a minute until it is gone.
 */
package com.miteren.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.miteren.tvconnect.common.ToolsUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadAndInstallAPKTask extends AsyncTask<String, Void, Boolean> {
    public static final String TAG = "DownloadAndInstallAPKTask";
    public Context contextUI = null;
    public String nameAPK = null;
    /**
     * Set to true whenever doInBackground returns, including when the URLs are rejected, so it
     * marks completion, not success.
     */
    public boolean downloaded = false;
    private AlertDialog ad;

    public DownloadAndInstallAPKTask(Context context, AlertDialog ad) {
        super();
        this.contextUI = context;
        this.ad = ad;

    }

    @Override
    protected Boolean doInBackground(String... urls) {

        int count = urls.length;
        // More than one URL is refused without downloading anything. With zero URLs the loop is
        // skipped and true is returned.
        if (count > 1) {
            downloaded = true;
            return false;
        }

        boolean ok = true;
        for (int i = 0; i < count; i++) {

            String apkurl = urls[i];
            nameAPK = "temp.apk";

            String PATH = Environment.getExternalStorageDirectory() + "/Android/data/com.miteren.tvconnect.common/"
                    + ".temp/";

            File myFilesDir = new File(PATH);

            try {
                // Deleting a non-empty folder fails, so removeDirectory follows; each step
                // swallows its own errors so that mkdirs is still reached.
                myFilesDir.delete();
            } catch (Throwable th) {
            }

            try {
                ToolsUtilities.removeDirectory(myFilesDir);
            } catch (Throwable th) {
            }

            try {
                myFilesDir.mkdirs();
            } catch (Throwable th) {
            }


            try {
                File f = new File(PATH, nameAPK);
                // The file is also scheduled for deletion when the virtual machine exits.
                f.deleteOnExit();

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(apkurl);
                HttpResponse response = httpClient.execute(httpGet);

                HttpEntity entity = response.getEntity();

                // The body is written straight to the file, and the stream is closed in the
                // finally block even if the write fails.
                FileOutputStream out = new FileOutputStream(f);
                try {
                    entity.writeTo(out);
                } finally {
                    out.close();
                }

            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                ok = false;
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                ok = false;
            } catch (IOException e1) {
                e1.printStackTrace();
                ok = false;
            }


        }
        downloaded = true;
        return ok;
    }

    protected void onPostExecute(Boolean result) {

        if (ad != null) {
            try {
                ad.dismiss();
            } catch (Throwable th) {
                Log.d(TAG, "", th);
            }
        }

        if (result) {
            // The install runs on its own thread because installAPK blocks in its sleep-and-delete
            // loop.
            Runnable r = new Runnable() {
                public void run() {
                    installAPK(nameAPK);
                }
            };

            Thread th = new Thread(r);
            th.setPriority(Thread.MIN_PRIORITY);
            th.start();
        } else {
            Toast.makeText(
                    contextUI.getApplicationContext(),
                    "Problemi durante il download...",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void installAPK(String nameAPK) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // This path must match the folder and file name that doInBackground wrote.
        String PATH = Environment.getExternalStorageDirectory() + "/Android/data/com.miteren.tvconnect.common/"
                + ".temp/" + nameAPK;

        intent.setDataAndType(Uri.fromFile(new File(PATH)), "application/vnd.android.package-archive");
        contextUI.startActivity(intent);


        File f = new File(PATH);

        // remove the downloaded package once the installer is done with it
        while (f.exists()) {

            try {
                Thread.sleep(60000L);
            } catch (Throwable th) {
            }

            try {
                FileUtils.deleteQuietly(f);
            } catch (Throwable th) {
            }

        }
    }
}
