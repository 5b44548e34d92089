/*
 * Base activity that gathers helpers shared by the app's screens. resetCache, checkVersion,
 * getVersionfile and setVersion work together: a marker file named after the installed
 * versionName, kept in the TVConnect folder on external storage, records that the cache was
 * already cleared for this version. downloadMM tries launchMM and, if the companion app is absent,
 * shows a dialog and starts a download task; onResume later dismisses that dialog. Fonts come from
 * a static cache filled on demand, and the nested AsyncTasks start or stop a recording off the UI
 * thread and report the outcome with toasts.
 */
package com.miteren.tvconnect.ng;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.miteren.task.DownloadAndInstallAPKTask;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOScheduledItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTVConnectActivity extends FragmentActivity {

	public static final int SHARE_DIALOG = -200;
	public static final String DEVICE_ZTE_V11 = "DEVICE_ZTE_V11";
	public static final String DEVICE_UNKNOW = "DEVICE_UNKNOW";
		
	public static final String TAG = "AbstractTVConnectActivity";

	/**
	 * Launch the media manager app. If the app is not found,
	 * return false.
	 */
	public boolean launchMM() {

		// Hits an app's main activity, as if its icon was clicked in the Launcher
		try {
			
		// Compared case-insensitively against every launcher activity. index stops at the first
		// match so it can be reused below to build the component.
		String PV_PCKG_NAME = "com.pv.twonkyremote_voda_it";
			
		PackageManager pm = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
		int index = 0;
		boolean found =false;
		while(!found && index < appList.size()){
			Log.d(TAG, "label: " +appList.get(index).loadLabel(pm));
			String pkg = appList.get(index).activityInfo.applicationInfo.packageName;
			Log.e(TAG, "Pkg :" + pkg);
			if(PV_PCKG_NAME.equalsIgnoreCase(pkg)){
				found= true;
			}else{
				index++;
			}
		}
		if (found) {
			Log.d(TAG, "found " +PV_PCKG_NAME);
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			
			// Opens the target in its own task, resetting that task if it already exists, as a
			// launcher tap would.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.setComponent(new ComponentName(appList.get(index).activityInfo.applicationInfo.packageName,
			                appList.get(index).activityInfo.name));
			
			startActivity(i);
			
			return true;
		} else {
			Log.w(TAG, "did not find " +PV_PCKG_NAME);
			return false;
		}
		
		}catch(Throwable th){
			// Any exception during lookup or launch is logged and reported as false, which makes
			// downloadMM start a download.
			Log.e(TAG,"",th);
		}
		return false;
	}
	
	
	public void resetCache(){
		try{
		
		// Example: with versionName "2.1" the marker is .../TVConnect/2.1.ver. If it is absent,
		// the whole folder is deleted, including markers of older versions, then recreated and the
		// new marker written, so each version clears the cache once. If anything throws, the cache
		// is left as it was.
		if(!checkVersion()){
			Log.d(TAG, "New version " + getVersionName());
		File f = new File(new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/TVConnect/").toString());
		ToolsUtilities.removeDirectory(f);
		f.mkdirs();
		setVersion();
		}else{
			Log.d(TAG, "No new version");
		}
		}catch(Throwable th){
			Log.e(TAG,"",th);
		}
	}
	
	/**
	 * True only when the marker file exists. Errors report false, which leads resetCache to wipe
	 * the folder.
	 */
	public boolean checkVersion(){
		boolean res = false;
		try{
		
			File f = getVersionfile();
			Log.d(TAG, "VErsion file ex " + f.exists());
			res= f.exists();
		
		}catch(Throwable th){
			Log.e(TAG,"",th);
		}
		return res;
	}
	public String getVersionName(){
		String versionName = null;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}
	
	public File getVersionfile(){
		// If versionName is null, StringBuilder appends the text "null", giving null.ver.
		File r = new File(new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/TVConnect/").append(getVersionName()).append(".ver").toString());
		Log.d(TAG, "VErsion file " + r);
		return r;
	}
	
	public void setVersion(){
		try{
			File f = getVersionfile();
			f.createNewFile();
		
		}catch(Throwable th){
			Log.e(TAG,"",th);
		}
	}
	public int getVersionCode(){
		// Stays 0 when the package cannot be found.
		int versionCode = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionCode;
	}
	
	public void downloadMM(View v){
		if(!launchMM()){

	    // Kept in the field ad so onResume can dismiss it once the activity returns to the
	    // foreground.
	    ad= new AlertDialog.Builder(this).create();
	    ad.setCanceledOnTouchOutside(true); 
	    ad.setMessage("Download Vodafone Media Manager in corso...");
	    ad.show();  
		
		task = new DownloadAndInstallAPKTask(this,ad);
		// The download URL comes from the mmURL string resource, and the task also receives the
		// dialog.
		task.execute(getString(R.string.mmURL));
		}
		
	}
	

	/**
	 * Asset paths relative to the assets folder, passed to getFont.
	 */
	public static final String FONT_HELVETICANEUE = "fonts/HelveticaNeue.ttf";
	public static final String FONT_HELVETICANEUEBOLD = "fonts/HelveticaNeueBold.ttf";
	public static final String FONT_HELVETICANEUEBOLDITALIC = "fonts/HelveticaNeueBoldItalic.ttf";
	public static final String FONT_HELVETICANEUECONDENSEDBLACK = "fonts/HelveticaNeueCondensedBlack.ttf";
	public static final String FONT_HELVETICANEUECONDENSEDBOLD = "fonts/HelveticaNeueCondensedBold.ttf";
	public static final String FONT_HELVETICANEUEITALIC = "fonts/HelveticaNeueItalic.ttf";
	public static final String FONT_HELVETICANEUELIGHT = "fonts/HelveticaNeueLight.ttf";
	public static final String FONT_HELVETICANEUELIGHTITALIC = "fonts/HelveticaNeueLightItalic.ttf";
	public static final String FONT_HELVETICANEUEMEDIUM = "fonts/HelveticaNeueMedium.ttf";
	public static final String FONT_HELVETICANEUEULTRALIGHT = "fonts/HelveticaNeueUltraLight.ttf";
	public static final String FONT_HELVETICANEUEULTRALIGHTITALIC = "fonts/HelveticaNeueUltraLightItalic.ttf";

	public Typeface getFont(String font){
		return getFont(font, getApplicationContext());
	}
		
	/**
	 * Static, so all instances share it. Keyed by asset path.
	 */
	static Map<String,Typeface> fontsCache = new HashMap<String,Typeface>();
	
	public static Typeface getFont(String font, Context context){
		Typeface res = Typeface.DEFAULT;
		try{
			res = fontsCache.get(font);
			if(res==null){
				res = Typeface.createFromAsset(context.getAssets(), font);
			}
		}catch(Throwable th){
			Log.e(TAG, "",th);
		}
		if(res ==null) {
			res = Typeface.DEFAULT;
		}
		// The Typeface.DEFAULT fallback is cached too, so a path that failed to load is not tried
		// again.
		fontsCache.put(font, res);
		return res;
	}
	
	public Typeface getLargefont(){
		return getFont(FONT_HELVETICANEUEULTRALIGHT);
	}

	public AbstractTVConnectActivity() {
		super();
	}

	DownloadAndInstallAPKTask task = null;
	AlertDialog ad = null;
	
	/**
	 * Polls once a second until task is set. It then prepares a Looper on this thread so the
	 * dialog can be built, shows the dialog through the UI thread, and spins with Thread.yield
	 * until task.downloaded becomes true. Finally it dismisses the dialog and ends. While task
	 * stays null it keeps looping.
	 */
	Runnable notifier = new Runnable(){
		@Override
		public void run() {
				while(true){
					if(task!=null){
						Looper.prepare();
						
						AlertDialog ad= new AlertDialog.Builder(AbstractTVConnectActivity.this).create();
							
						ad.setCancelable(false);							
						ad.setMessage("Download Vodafone Media Manager in corso...");
						
						
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								ad.show();
							}
						});
						
						while(!task.downloaded){
							Thread.yield();
						}
						
						ad.dismiss();
						return;
					}

					try {
						Thread.sleep(1000);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
	
	};
	
	@Override
	protected void onResume() {
		// Closes the download dialog left open by downloadMM.
		if(ad!=null){
			ad.dismiss();
		}
		super.onResume();
	}
	
	public void listenCall(){
		PhoneStateListener phoneStateListener = new PhoneStateListener() {
	        @Override
	        public void onCallStateChanged(int state, String incomingNumber) {
	        	Log.d(TAG, "onCallStateChanged " + state);
	            // Only the ringing state is acted on, and then it is just logged. Every state
	            // change is still passed to the superclass.
	            if (state == TelephonyManager.CALL_STATE_RINGING) {
	                // phone ringing...
	            	try{
	            		Log.d(TAG, "PAUSING");
	            	}catch(Throwable th){
	            		Log.e(TAG,"",th);
	            	}
	            }

	            super.onCallStateChanged(state, incomingNumber);
	        }
	    };
	    
	    TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    Log.d(TAG, "mgr "+mgr);
	    // Listening is registered only when the telephony service exists.
	    if(mgr != null) {
	        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	    }
	}
	
	public String detectDevice(){
		String res = DEVICE_UNKNOW;
		Log.d(TAG, ">>" +android.os.Build.DEVICE+"<<");
		Log.d(TAG, ">>" +android.os.Build.MODEL+"<<");
		Log.d(TAG, ">>" +android.os.Build.PRODUCT+"<<");
		Log.d(TAG, ">>" +android.os.Build.MANUFACTURER+"<<");
		
		// All three of DEVICE, MODEL and MANUFACTURER must match exactly. PRODUCT is logged but
		// not checked, and any other device reports DEVICE_UNKNOW.
		if("V11A".equals(android.os.Build.DEVICE) && "SmartTab10".equals(android.os.Build.MODEL) && "ZTE".equals(android.os.Build.MANUFACTURER) ){
			res = DEVICE_ZTE_V11;
		}
		return res;
	}
	
	public ShareDialog getShareDialog(){
		ShareDialog dialog = new ShareDialog(this );
		dialog.setMsg(ShareDialog.MSG_MI_PIACE);
		dialog.setParentActivity(this);
		return dialog;
	}
	
	/**
	 * Walks the view tree depth-first. Any TextView, including its subclasses, receives the
	 * typeface, and every child of a ViewGroup is visited. A failure on one child is logged and
	 * its siblings are still processed.
	 */
	public static void setTypeFaceGlobal(View view, Typeface typeface){		
		
				if(view instanceof TextView){
					TextView textView = (TextView) view;
						textView.setTypeface(typeface);
				}
				
			if(view instanceof ViewGroup){		
				
				ViewGroup viewGroup = (ViewGroup)view;
				int n = viewGroup.getChildCount();
				for(int i=0;i<n;i++){
					try{
						setTypeFaceGlobal(viewGroup.getChildAt(i),typeface);
					}catch(Throwable th){
						Log.d(TAG, "",th);
					}
				}				
			}
		
	}
	
	public void setTypeFaceGlobal(View view){	
		// Uses the regular weight from the shared font cache.
		Typeface typeface = getFont(FONT_HELVETICANEUE, this);
		setTypeFaceGlobal(view,typeface);
	}
	
	
	/**
	 * Calls startRecording off the UI thread through the LocatorDefault singleton. Any exception
	 * becomes a null result.
	 */
	public class AvviaRegistrazioneTask extends AsyncTask<Void,Void,DTOScheduledItem>{

		@Override
		protected DTOScheduledItem doInBackground(Void... canale) {
			DTOScheduledItem res = null;
			try{
				res = LocatorDefault.getInstance().getTvConnect().startRecording();
			}catch(Throwable th){
				Log.e(TAG,"",th);
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(DTOScheduledItem result) {
			try{
			Log.d(TAG,"AvviaRegistrazione :" + result);
			
			// null means the call failed and is shown as a connection-error toast. Status code "0"
			// reports success and "4" a conflict with another recording, while any other code
			// shows nothing.
			if(result == null){
				Toast.makeText(getApplicationContext(), "Errore di collegamento", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if("0".equals(result.status_code)){
				Toast.makeText(getApplicationContext(), "Registrazione impostata correttamente", Toast.LENGTH_SHORT).show();				
			}
			if("4".equals(result.status_code)){
				Toast.makeText(getApplicationContext(), "Conflitto con un'altra registrazione", Toast.LENGTH_SHORT).show();				
			}
			
			}catch(Throwable th){
				Log.d(TAG, "",th);
			}
		}
	};

	/**
	 * res is never assigned, so onPostExecute always receives null and shows the Stop toast
	 * whether or not stopRecording threw.
	 */
	public class StopRegistrazioneTask extends AsyncTask<Void,Void,DTOScheduledItem>{

		@Override
		protected DTOScheduledItem doInBackground(Void... canale) {
			DTOScheduledItem res = null;
			try{
				LocatorDefault.getInstance().getTvConnect().stopRecording();
			}catch(Throwable th){
				Log.e(TAG,"",th);
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(DTOScheduledItem result) {
			try{
			Log.d(TAG,"StopRegistrazioneTask :" + result);			
			Toast.makeText(getApplicationContext(), "Stop", Toast.LENGTH_SHORT).show();				
			
			}catch(Throwable th){
				Log.d(TAG, "",th);
			}
		}
	};

	

}
