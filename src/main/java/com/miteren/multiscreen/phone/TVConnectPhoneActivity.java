/*
 * Discovers TV connects on the network and lets the user pick one, then opens the home menu for
 * it. On each resume, onResume does one of three things: it finishes if chiuditi is set, reopens
 * the home menu for the TV picked earlier, or starts a fresh search. A search shows a waiting
 * screen and runs LocateTVCTask, which clears temporary directories under a wake lock and asks the
 * locator for TVs. The result lands in the static lConnectTV, either from the task or from a
 * ServiceDiscovery message, and foundTVC then calls _showTvConnect. That method sends the user to
 * RecActivity when no TV was found, straight to the home menu for a single TV, or lays out up to
 * four TV buttons. The primo and selectedTVC fields carry the state that onResume uses to choose
 * its branch.
 */
package com.miteren.multiscreen.phone;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtetra.player.VideoPlayer;
import com.miteren.multiscreen.components.TvButton;
import com.miteren.tvconnect.common.ServiceDiscovery;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOTVConnect;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.TVConnectDefault;
import com.miteren.tvconnect.utils.TestMock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import streamjcifs.smb.SmbFile;

public class TVConnectPhoneActivity extends AbstractActivity {

    final static String TAG = "TVConnectPhoneActivity";

    /**
     * When true, the next onResume finishes the activity instead of showing or searching anything.
     */
    public static boolean chiuditi = false;

    /**
     * Static list of discovered TVs, written by the message handler or by the task's onPostExecute
     * and indexed by selectedTVC.
     */
    static List<DTOTVConnect> lConnectTV = null;
    /**
     * The four arrays below are indexed by nTV - 1, which picks the sizing for the current count,
     * or by the button position i; each array holds four entries. For example, three TVs give a
     * scale of 0.5 and a font size of 15sp.
     */
    static float[] TV_CONNECT_SCALE = new float[]{0.7f, 0.7f, 0.5f, 0.4f};
    static float[] TV_CONNECT_FONT_SIZE = new float[]{20f, 20f, 15f, 13f};
    static int[] TV_CONNECT_LAYOUT = new int[]{R.layout.tv_button_1, R.layout.tv_button_2, R.layout.tv_button_3, R.layout.tv_button_4};
    static int[] TV_CONNECT_TITLE = new int[]{R.id.title_TV_button_1, R.id.title_TV_button_2, R.id.title_TV_button_3, R.id.title_TV_button_4};
    static int[] TV_CONNECT_BUTTON = new int[]{R.id.tvButton1, R.id.tvButton2, R.id.tvButton3, R.id.tvButton4};

    static boolean show_first = true;

    private LinearLayout[] tv_button_array = null;
    /**
     * Zero-based index into lConnectTV; it stays -1 until a TV is chosen, and while it is -1
     * onResume never takes the home-menu branch.
     */
    private int selectedTVC = -1;
    LocateTVCTask locateTVCTask = null;

    /**
     * Is the service bound to this Activity?
     */
    boolean mIsBound = false;

    /**
     * Stays true until a search result arrives or a non-WiFi redirect happens; onResume reopens
     * the home menu only after it becomes false.
     */
    boolean primo = true;

    private Messenger serviceDiscovery = null;
    /**
     * Lets ServiceDiscovery post MSG_TVC_LIST messages to IncomingHandler, which is bound to the
     * looper of the thread that builds the activity.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends android.os.Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage from ServiceDiscovery");

            switch (msg.what) {
                // list of discovered TV connects
                case ServiceDiscovery.MSG_TVC_LIST:
                    // msg.obj is cast without a check; the list then goes through the same
                    // foundTVC path as a search result.
                    lConnectTV = (List<DTOTVConnect>) msg.obj;
                    foundTVC();
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "OnDestroy");
        super.onDestroy();
        // Saves the channel list of the selected TV connect, if there is one; any failure is
        // swallowed so the exit below still runs.
        try {
            if (LocatorDefault.getInstance().getTvConnect() != null) {
                LocatorDefault.getInstance().getTvConnect().saveChannelsListToFile(LocatorDefault.getInstance().getTvConnect().getChannelsList());
            }
        } catch (Throwable e) {
        }

        // Ends the whole process, so all static fields, including lConnectTV and chiuditi, start
        // fresh on the next launch.
        System.exit(0);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume primo=" + primo);
        Log.d(TAG, "onResume chiuditi=" + chiuditi);

        super.onResume();

        if (chiuditi) {
            this.finish();
        } else if (!primo && selectedTVC >= 0) {

            if (chiuditi) {
                this.finish();
            }

            // Returning here from the home menu reopens it for the same TV instead of searching
            // again.
            _showHomeMenu(selectedTVC);
        } else {
            resetActivities();

            // A new search starts only when none exists or the previous one has finished, so
            // repeated resumes never run two searches at once.
            if (locateTVCTask == null || locateTVCTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (!ToolsUtilities.isWIFI(this)) {
                    // primo becomes false but selectedTVC stays -1, so coming back from
                    // RecActivity re-enters this branch and checks WiFi again.
                    primo = false;
                    Intent in = new Intent(this, RecActivity.class);
                    Bundle b = new Bundle();
                    in.putExtra("noreturn", true);
                    startActivity(in);
                } else {

                    // The waiting screen stays up until _showTvConnect replaces it or starts
                    // another activity.
                    setContentView(R.layout.home_attesa);

                    ToolsUtilities.deleteDirectoryXML();

                    TestMock.context = getApplicationContext();

                    locateTVCTask = new LocateTVCTask();
                    locateTVCTask.execute();

                    TVConnectDefault.resetTuneRequest();
                    VideoPlayer.resetChiuditi();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    public void onStop() {
        super.onStop();
        // Discovery is stopped whenever the activity leaves the screen.
        stopService(new Intent(this, ServiceDiscovery.class));
        Log.d(TAG, "onStop..." + show_first);
        show_first = true;
    }

    public void clickTv(View v) {

        TvButton tvButton = (TvButton) v;
        Log.d(TAG, "clickTv #" + tvButton.getIdTv());

        // TvButton ids are one-based, so button 2 selects index 1.
        this.selectedTVC = tvButton.getIdTv() - 1;
        _showHomeMenu(selectedTVC);
    }

    /**
     * Tells the locator which address is selected and passes the chosen DTO as the
     * "tvConnectSelected" extra. If the list is null or the index is out of range, the error is
     * logged and HomeMenuActivity still starts, without that extra.
     */
    private void _showHomeMenu(int id_tv_selected) {

        try {
            if (lConnectTV != null) {
                LocatorDefault.getInstance().selectTVC(lConnectTV.get(id_tv_selected).address);
            }
            Thread.yield();
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }

        Bundle bundle = new Bundle();

        try {
            if (lConnectTV != null) {
                bundle.putParcelable("tvConnectSelected", lConnectTV.get(id_tv_selected));
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }

        Intent intent = new Intent();
        intent.setClass(this, HomeMenuActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    private void _showTvConnect() {
        // At most four buttons are shown; with six TVs found, only the first four in list order
        // appear.
        int nTV = Math.min(lConnectTV.size(), TV_CONNECT_LAYOUT.length);
        tv_button_array = new LinearLayout[nTV];

        switch (nTV) {
            // With no TVs the user goes to RecActivity, and primo is cleared as it is in the
            // no-WiFi path.
            case 0:
                primo = false;
                Intent in = new Intent(this, RecActivity.class);
                Bundle b = new Bundle();
                in.putExtra("noreturn", true);
                startActivity(in);
                break;
            // A single TV skips the selection screen entirely.
            case 1:
                _showHomeMenu(0);
                break;
            default:


                setContentView(R.layout.home_tv_connect);

                LayoutInflater linflater = getLayoutInflater();

                DTOTVConnect tvConnect;

                LinearLayout tv_button;
                LinearLayout title_TV_button;
                TvButton tv_button_image;

                TextView text_TV_Connect;
                TextView text_num;
                LinearLayout.LayoutParams lp;

                int size;

                for (int i = 0; i < nTV; i++) {
                    tvConnect = lConnectTV.get(i);

                    // Each button uses its own layout for its position and is inflated without a
                    // parent, then added to home_tv_selection after the loop.
                    tv_button = (LinearLayout) linflater.inflate(TV_CONNECT_LAYOUT[i], null);

                    title_TV_button = (LinearLayout) tv_button.findViewById(TV_CONNECT_TITLE[i]);
                    tv_button_image = (TvButton) tv_button.findViewById(TV_CONNECT_BUTTON[i]);

                    text_TV_Connect = (TextView) title_TV_button.findViewById(R.id.text_TV_Connect);
                    text_TV_Connect.setTypeface(getFont("fonts/HelveticaNeueLight.ttf", text_TV_Connect.getContext()));
                    text_TV_Connect.setTextSize(TypedValue.COMPLEX_UNIT_SP, TV_CONNECT_FONT_SIZE[nTV - 1]);

                    text_num = (TextView) title_TV_button.findViewById(R.id.text_num_TV);
                    text_num.setText(tvConnect.composeName());
                    text_num.setTypeface(getFont("fonts/HelveticaNeueBold.ttf", text_num.getContext()));
                    text_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, TV_CONNECT_FONT_SIZE[nTV - 1]);

                    // The button edge is 350 pixels times the scale; for example, four TVs give
                    // 350 * 0.4 = 140.
                    size = (int) (350 * TV_CONNECT_SCALE[nTV - 1]);
                    lp = new LinearLayout.LayoutParams(size, size);
                    lp.gravity = Gravity.CENTER;

                    tv_button_image.setLayoutParams(lp);

                    tv_button_array[i] = tv_button;
                }


                LinearLayout home_tv_selection = (LinearLayout) findViewById(R.id.home_tv_selection);

                // Buttons are added in discovery order, matching the ids that clickTv maps back
                // into lConnectTV.
                for (int i = 0; i < tv_button_array.length; i++) {
                    home_tv_selection.addView(tv_button_array[i]);
                }
                break;
        }
    }

    protected void onRestart() {
        super.onRestart();
    }

    private void foundTVC() {
        Log.d(TAG, "FOUND TVC LIST " + lConnectTV.size());

        // primo is cleared before the buttons are laid out, so a later resume with a selection
        // opens the home menu directly.
        primo = false;
        _showTvConnect();
    }

    protected void onPause() {
        super.onPause();
    }

    class LocateTVCTask extends AsyncTask<Void, Void, List<DTOTVConnect>> {
        private Exception exception;

        protected List<DTOTVConnect> doInBackground(Void... params) {

            PowerManager pm = (PowerManager) TVConnectPhoneActivity.this.getSystemService(Context.POWER_SERVICE);

            // A screen-dim wake lock is held through cleanup and location; it is acquired before
            // the try and released in the finally below.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TVSolution");
            wl.acquire();
            try {
                // clean up the temporary directories
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TVConnect/tmp");
                ToolsUtilities.removeDirectory(dir);

                dir.mkdirs();
                dir.mkdir();


                try {

                    // The SMB cache is cleared in its own try, so a failure there does not stop
                    // the tmp folder cleanup.
                    File d = SmbFile.getCacheDir();
                    ToolsUtilities.removeDirectory(d);

                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            } catch (Throwable th) {
                Log.e(TAG, "", th);
            }

            // Starts as an empty list, so if locateTVC throws, the activity takes the zero-TV path
            // to RecActivity.
            List<DTOTVConnect> located = new ArrayList<DTOTVConnect>();
            try {

                located = LocatorDefault.getInstance().locateTVC();

            } catch (Throwable th) {
                Log.e(TAG, "", th);
            } finally {
                try {
                    wl.release();
                } catch (Throwable th) {
                }
            }

            return located;

        }

        /**
         * Runs on the UI thread, so foundTVC can change the layout safely.
         */
        protected void onPostExecute(List<DTOTVConnect> result) {
            lConnectTV = result;
            foundTVC();
        }
    }
}
