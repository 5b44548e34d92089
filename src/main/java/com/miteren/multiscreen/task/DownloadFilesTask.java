/*
 * Shows an event's thumbnail in an ImageView. The background step takes the file name after the
 * last slash of the thumbnail address and reads it from local storage; if it is missing, the step
 * downloads it under that name and reads it again. onPostExecute then shows that bitmap, or a
 * fallback drawable when none was loaded.
 */
package com.miteren.multiscreen.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOEvent;

public class DownloadFilesTask extends AsyncTask<DTOEvent, Integer, Boolean> {
    public final String TAG = "DownloadFilesTask";


    /**
     * Written on the background thread and read in onPostExecute, which checks this field rather
     * than the returned flag.
     */
    Bitmap bitmap = null;
    ImageView imageView = null;

    public DownloadFilesTask(ImageView imageView) {
        this.imageView = imageView;
    }

    protected Boolean doInBackground(DTOEvent... imgsDTOEvent) {

        if (imgsDTOEvent == null) return false;
        if (imgsDTOEvent.length == 0) return false;
        if (imgsDTOEvent[0] == null) return false;
        if (imgsDTOEvent[0].thumbnail == null) return false;


        // For example, "thumbs/ev1.jpg" gives "ev1.jpg". An address with no slash loads nothing,
        // so the fallback drawable is shown.
        int lastIndexOfSlash = imgsDTOEvent[0].thumbnail.lastIndexOf('/');

        if (lastIndexOfSlash != -1) {
            String filename = imgsDTOEvent[0].thumbnail.substring(lastIndexOfSlash + 1);
            bitmap = ToolsUtilities.getBitmapFromFile(filename);
            if (bitmap == null) {
                ToolsUtilities.downloadImageFromUrl(imgsDTOEvent[0].thumbnail, filename);
                bitmap = ToolsUtilities.getBitmapFromFile(filename);

            }


        }


        // Returns true even when no bitmap could be loaded.
        return true;
    }

    protected void onPostExecute(Boolean result) {

        if (bitmap == null) {
            imageView.setImageResource(R.drawable.myrec_registrati);
        } else {
            imageView.setImageBitmap(bitmap);

            Log.d(TAG, "image.setImageBitmap " + bitmap);
        }

    }
}
