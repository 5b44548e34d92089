/*
 * Shows a dialog listing the favourite events for the selected TV box that are about to start and
 * have not been discarded, loaded through a CursorLoader from PreferitiProvider. Each row has
 * watch, record or stop-record, and share buttons; the buttons' tags carry a channel id or event
 * id, and the handlers use them to look up full event data in the host activity's preferitiTable.
 * Recording and cancelling run in AsyncTasks that call tvcd, then rebind the list and try to
 * refresh the EPG indicator. While the dialog is resumed, a timer closes it once the list is
 * empty, and on cancel or dismiss every shown row is written back as discarded. ctx and act are
 * filled in onAttach, which the fragment lifecycle calls before onCreate, where the adapter first
 * needs ctx.
 */
package com.miteren.multiscreen.components;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtetra.player.VideoPlayer;
import com.miteren.multiscreen.phone.AbstractActivity;
import com.miteren.multiscreen.phone.EPGActivity;
import com.miteren.multiscreen.phone.HomeMenuActivity;
import com.miteren.multiscreen.phone.LiveActivity;
import com.miteren.multiscreen.task.DownloadFilesTask;
import com.miteren.tvconnect.common.PreferitiProvider;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTOScheduledItem;
import com.miteren.tvconnect.ng.LocatorDefault;
import com.miteren.tvconnect.ng.ShareDialog;
import com.miteren.tvconnect.ng.TVConnectDefault;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class PreferitiReminderDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Set to the host activity in onAttach; used for toasts, the loader and the adapter, and cast
     * to Activity or AbstractActivity where needed.
     */
    private Context ctx;
    /**
     * Matched against the provider's stb column in both the loader query and the discard update;
     * the watch button refuses to act while it is null.
     */
    private String tvcName;
    private TVConnectDefault tvcd;
    private final String TAG = PreferitiReminderDialog.class.getSimpleName(); 
    private PreferitiReminderDialogAdapter adap;
    private ListView lv;
    private AbstractActivity act;
    /**
     * Hour and minute only, in 24-hour form, so a start time of 21:05 shows as "21:05" with no
     * date.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
    
    /**
     * Null while the fragment is paused; onResume only creates a timer when this is null, so at
     * most one polling timer runs.
     */
    private Timer emptyTimer;
    
    /**
     * Disables the tapped button so repeated taps cannot start parallel cancellations; the task
     * enables it again in onPostExecute.
     */
    private View.OnClickListener rimuoviRegistrazione = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setEnabled(false);
            new CancellaRegistrazioneTask().execute(v);
        }
    };
    
    /**
     * Dispatches on the view id; the tag each button carries is set in bindView.
     */
    private View.OnClickListener buttonsOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Log.d(TAG, "buttonsOnClickListener " + v);
            switch(v.getId()){
            case R.id.preferiti_reminder_dialog_item_registra_button:{
                    v.setEnabled(false);
                    new ProgrammaRegistrazioneTask().execute(v);
                }
                break;
            case R.id.preferiti_reminder_dialog_item_condividi_button:
                // The share button's tag is the row's eventid, which is also the key into
                // preferitiTable.
                String eId = (String) v.getTag();
                if (eId!=null){
                    try{
                        // A failed cast or a missing table entry throws here; the exception is
                        // logged and nothing is shared.
                        ShareDialog sd = ((AbstractActivity)ctx).getShareDialogFromFragment();
                        ContentValues currentValue = ((AbstractActivity)ctx).preferitiTable.get(eId);
                        sd.setImage(currentValue.getAsString("immagine"));
                        sd.setName(currentValue.getAsString("nome"));
                        sd.show();
                    }
                    catch(Exception ex){
                        Log.e(TAG,"impossibile condividere questo item:" + ex.getMessage());
                    }
                }
                break;
            case R.id.preferiti_reminder_dialog_item_guarda_button:
                if (tvcName==null) {
                    Toast.makeText(ctx,"NESSUNA TVC SELEZIONATA",Toast.LENGTH_SHORT).show();
                    break;
                }
                try{
                    if (tvcName!=null) {
                        // The watch button's tag is the idtochannel text; a value that is not a
                        // number makes Long.valueOf throw, which the catch below logs.
                        final String channel = (String) v.getTag();
                        if (channel != null){
                        	Log.d(TAG, "ctx:" + ctx.getClass());
                        	Intent intent = new Intent();
                        	LiveActivity.toStart = true;
                        	LiveActivity.run = true;
                        	intent.putExtra("KEY_IP", tvcd.getTvConnect().address);
                        	intent.putExtra("changeChannel", true);
                        	intent.putExtra("canaleToGo", Long.valueOf(channel));
                        	intent.setClass(ctx, LiveActivity.class);
                        	// When the host is already the video player it switches channel in
                        	// place; otherwise LiveActivity is started with the target channel.
                        	// Both paths dismiss, which also marks the shown reminders as
                        	// discarded.
                        	if (ctx instanceof VideoPlayer) {
                        		((VideoPlayer) ctx).cambiaCanaleById(Long.valueOf(channel));
                        	}
                        	else{
                        		intent.setClass(ctx, LiveActivity.class);
                        		ctx.startActivity(intent);
                        	}
                            dismiss();
                        }                    
                    }
                }
                catch(Throwable th){
                    Log.e(TAG, "", th);
                }
                break;
                default:
                    break;
            }
        }};    
    
    /**
     * Cancels a recording in two calls: it first asks the box for the event's schedule, then
     * deletes that schedule by its schedule_id.
     */
    public class CancellaRegistrazioneTask extends AsyncTask<View, Void, DTOScheduledItem>{
        private DTOEvent ev;
        private TextView btnRegistra;
        
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(ctx, "Attendere...",Toast.LENGTH_SHORT).show();
        }        
        @Override
        protected DTOScheduledItem doInBackground(View... v) {
            DTOScheduledItem res=null;
            String eId = (String) v[0].getTag();
              try{
                  // Kept so onPostExecute can enable the button again after the work finishes.
                  btnRegistra = (TextView)v[0];
                  ContentValues value = act.preferitiTable.get(eId);
                  ev = new DTOEvent();
                  ev.id=eId;
                  ev.idDtoChannel=value.getAsLong("idtochannel");
                  ev.scheduled_start_time = value.getAsLong("starttime");
                  ev.channel_id = value.getAsLong("channelid");
                  // If the lookup returns null, reading schedule_id throws and res stays null; any
                  // exception here is logged and whatever res held at that point is returned.
                  res = tvcd.getEventScheduling(ev);
                  res = tvcd.deleteScheduledRecording(res.schedule_id);
                  
              }
              catch(Throwable th){
                  Log.e(TAG, "", th);
              }
            return res;
        }
        @Override
        protected void onPostExecute(DTOScheduledItem result) {
            try{
                Log.d(TAG, "ProgrammaRegistrazioneTask:" + result);
            	if (result==null) {
                    Toast.makeText(ctx,"Errore di collegamento", Toast.LENGTH_SHORT).show(); 
                }
                if ("0".equals(result.status_code)) {
                    Toast.makeText(ctx,"Registrazione impostata correttamente", Toast.LENGTH_SHORT).show();
                }
                
                if ("4".equals(result.status_code)) {
                    Toast.makeText(ctx,"Conflitto con un'altra registrazione", Toast.LENGTH_SHORT).show();
                }
            }
            catch(Throwable th){
                Log.d(TAG, "errore programma registrazione:",th);
            }
            // On a non-null result the adapter is notified, so bindView runs again, asks for the
            // schedule and swaps the button icon and listener. The indicator refresh only works
            // when the host is EPGActivity; a failed cast is ignored.
            btnRegistra.setEnabled(true);
            if (result!=null){
                adap.notifyDataSetChanged();
                try{
                    ((EPGActivity)getActivity())._refreshIndicatoriItemButton(ev.id);
                }catch(Exception e){
                }
            }
        }        
    }
    
    // Closes the dialog once there are no reminders left to show
    private class EmptyTimerTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, which is why the check is posted to the UI thread.
         */
        @Override
        public void run() {
            // Dismisses once the list is empty, for example after every reminder was discarded or
            // before any row loaded. The timer's thread hands the check to the UI thread.
            ((Activity)ctx).runOnUiThread(new Runnable() {
                public void run() {
                    if (adap==null || adap.getCount()==0){
                        PreferitiReminderDialog.this.dismiss();
                    }
                }
            });
        }        
    }
    
    /**
     * The act passed here is kept, because onAttach only replaces act when it is null.
     */
    public PreferitiReminderDialog(String tvcName, TVConnectDefault tvcd, AbstractActivity act) {
        this.tvcName=tvcName;
        this.tvcd=tvcd;
        this.act=act;
    }    

    /**
     * Reads the statically selected box; when none is selected, tvcName and tvcd stay null.
     */
    public PreferitiReminderDialog() {
        if (HomeMenuActivity.tvConnectSelected!=null) tvcName = HomeMenuActivity.tvConnectSelected.composeName();
        if (HomeMenuActivity.tvConnectSelected!=null) tvcd = LocatorDefault.getInstance().getTvConnect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with no cursor; onCreateView builds the adapter that the list actually uses.
        adap = new PreferitiReminderDialogAdapter(ctx,null);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);  
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.preferitireminderdialog, null);
        lv = (ListView)v.findViewById(R.id.preferiti_reminder_dialog_listview);
        adap = new PreferitiReminderDialogAdapter(ctx,null);
        lv.setAdapter(adap);        
        // Uses loader id 0 on the activity's loader manager with this fragment as callbacks, so
        // rows arrive through onLoadFinished.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
        return v;
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        if (emptyTimer==null){
            emptyTimer = new Timer();
            // First emptiness check after 200 ms, then one every 1000 ms.
            emptyTimer.scheduleAtFixedRate(new EmptyTimerTask(), 200, 1000);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
        // onResume builds a new one.
        emptyTimer.cancel();
        emptyTimer=null;
    }
    
    /**
     * Rebinding every visible row also asks tvcd again for each row's recording state.
     */
    public void refreshReminders(){
        adap.notifyDataSetChanged();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection and no sort order; only rows for this box with reminderdescarded 0 and
        // abouttostart 1 are returned.
        return new CursorLoader(ctx,
                PreferitiProvider.CONTENT_URI,
                null,
                "stb == ? AND reminderdescarded == '0' AND abouttostart == '1'",
                new String[]{String.valueOf(tvcName)},
                null);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursor; swapCursor hands back the old one without closing it.
        adap.swapCursor(cursor);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it no longer reads a cursor the loader is releasing.
        adap.swapCursor(null);
    }


    private class PreferitiReminderDialogAdapter extends CursorAdapter{


        public PreferitiReminderDialogAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        public PreferitiReminderDialogAdapter(Context context, Cursor c) {
            super(context, c);
        }

        /**
         * Each bind starts an image download for the row, fills title and time, tags the buttons,
         * and asks tvcd whether the event already has a recording scheduled.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView image = (ImageView)view.findViewById(R.id.preferiti_reminder_dialog_item_image);
            DTOEvent ev = new DTOEvent();
            ev.thumbnail = cursor.getString(cursor.getColumnIndex("immagine"));
            new DownloadFilesTask(image).execute(ev);
            
            TextView titolo = (TextView)view.findViewById(R.id.preferiti_reminder_dialog_item_title);
            titolo.setText(cursor.getString(cursor.getColumnIndex("nome")));
            TextView ora = (TextView)view.findViewById(R.id.preferiti_reminder_dialog_item_ora);
            ora.setText(getDataFormattata(cursor.getLong(cursor.getColumnIndex("starttime"))));
            
            TextView guarda = (TextView)view.findViewById(R.id.preferiti_reminder_dialog_item_guarda_button);
            // The watch button carries the channel id, while the record and share buttons below
            // carry the event id.
            guarda.setTag(cursor.getString(cursor.getColumnIndex("idtochannel")));
            guarda.setOnClickListener(buttonsOnClickListener);
            
            TextView registra = (TextView)view.findViewById(R.id.preferiti_reminder_dialog_item_registra_button);
            registra.setTag(cursor.getString(cursor.getColumnIndex("eventid")));
            TextView condividi = (TextView)view.findViewById(R.id.preferiti_reminder_dialog_item_condividi_button);
            condividi.setTag(cursor.getString(cursor.getColumnIndex("eventid")));
            condividi.setOnClickListener(buttonsOnClickListener);
            
            ev.idDtoChannel = cursor.getLong(cursor.getColumnIndex("idtochannel"));
            ev.scheduled_start_time = cursor.getLong(cursor.getColumnIndex("starttime"));
            DTOScheduledItem res = tvcd.getEventScheduling(ev);
            
            // A schedule found means a recording exists: the stop icon is shown and a tap cancels
            // it. Otherwise the start icon is shown and a tap goes through buttonsOnClickListener
            // to ProgrammaRegistrazioneTask.
            if (res!=null){
                registra.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.reminder_stop_rec_no_text), null, null);
                registra.setOnClickListener(rimuoviRegistrazione);
            }
            else{
                registra.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.reminder_start_rec_no_text), null, null);
                registra.setOnClickListener(buttonsOnClickListener);
            }            
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent){
            LayoutInflater li = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            Typeface font = AbstractActivity.getFont("fonts/HelveticaNeueLight.ttf",ctx);            
            Typeface fontB = AbstractActivity.getFont("fonts/HelveticaNeueBold.ttf",ctx);            
            View v = li.inflate(R.layout.preferitireminderdialoglistitem,null);

            TextView titolo = (TextView)v.findViewById(R.id.preferiti_reminder_dialog_item_title);
            titolo.setTypeface(font);
            TextView ora = (TextView)v.findViewById(R.id.preferiti_reminder_dialog_item_ora);
            ora.setTypeface(fontB);
            TextView cond = (TextView)v.findViewById(R.id.preferiti_reminder_dialog_item_condividi_button);
            cond.setTypeface(font);
            TextView registra = (TextView)v.findViewById(R.id.preferiti_reminder_dialog_item_registra_button);
            registra.setTypeface(font);
            TextView guarda = (TextView)v.findViewById(R.id.preferiti_reminder_dialog_item_guarda_button);
            guarda.setTypeface(font);

            guarda.setTypeface(font);

            return v;
        }        
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            ctx = activity;
            if (act==null){
                act = (AbstractActivity) activity;
            } 
        }catch(Exception e){}
    }
    
    // Marks every reminder shown in the dialog as discarded
    private void removeReminders(){
        // For each row, the table's ContentValues are changed in place, so the cached entry also
        // reads reminderdescarded 1 and abouttostart 0. The update then makes the row fail the
        // loader's selection, and it does not show again.
        if(act!=null && adap!=null){
            Hashtable<String, ContentValues> table = act.preferitiTable;
            Cursor c = adap.getCursor();
            if(c!=null && c.moveToFirst()){
                while(!c.isAfterLast()){
                    String eId = c.getString(c.getColumnIndex("eventid"));
                    ContentValues values = table.get(eId);
                    values.put("reminderdescarded", 1);
                    values.put("abouttostart", 0);
                    act.getContentResolver().update(PreferitiProvider.CONTENT_URI, 
                            values, "stb == ? AND eventid == ?", new String[]{String.valueOf(tvcName), eId});
                    c.moveToNext();
                }
            }
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling a dialog also leads to onDismiss, so the rows may be updated twice; the
        // second update writes the same values.
        removeReminders();
        super.onCancel(dialog);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        removeReminders();
        super.onDismiss(dialog);
    }    
    
    /**
     * Takes seconds since the epoch and multiplies by 1000 for milliseconds; for example 0 formats
     * as "01:00" on a device whose default time zone is UTC+1.
     */
    private String getDataFormattata(long seconds) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(1000 * seconds);
        return formatter.format(calendar.getTime());
    }    
    
    /**
     * Schedules a recording for the tapped event, using the start, end and channel values stored
     * in preferitiTable under the button's event id.
     */
    public class ProgrammaRegistrazioneTask extends AsyncTask<View, Void, DTOScheduledItem>{
        private DTOEvent ev;
        private TextView btnRegistra;
        
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(ctx, "Attendere...",Toast.LENGTH_SHORT).show();
        }        
        @Override
        protected DTOScheduledItem doInBackground(View... v) {
            DTOScheduledItem res=null;
            String eId = (String) v[0].getTag();
              try{
                  btnRegistra = (TextView)v[0];
                  // A missing table entry or column makes these lookups throw; the catch logs it
                  // and null is returned, which onPostExecute reports as a connection error.
                  long startTime = act.preferitiTable.get(eId).getAsLong("starttime");
                  long endTime = act.preferitiTable.get(eId).getAsLong("endtime");
                  long idToChannel = act.preferitiTable.get(eId).getAsLong("idtochannel");
                  long channelId = act.preferitiTable.get(eId).getAsLong("channelid");
                  
                  ev = new DTOEvent();
                  ev.id=eId;
                  ev.idDtoChannel=idToChannel;
                  ev.scheduled_start_time = startTime;
                  ev.scheduled_end_time = endTime;
                  ev.channel_id = channelId;
                  res = tvcd.scheduleRecording(ev);
              }
              catch(Throwable th){
                  Log.e(TAG, "", th);
              }
            return res;
        }
        @Override
        protected void onPostExecute(DTOScheduledItem result) {
            try{
                Log.d(TAG, "ProgrammaRegistrazioneTask:" + result);
                // Maps the box reply to a message: null is a connection error, "0" is success, "1"
                // means PVR disabled, "4" a conflict, and any other code is shown as a connection
                // error.
                if (result==null) {
                    Toast.makeText(ctx,"Errore di collegamento", Toast.LENGTH_SHORT).show(); 
                }
                else
                if ("0".equals(result.status_code)) {
                    Toast.makeText(ctx,"Registrazione impostata correttamente", Toast.LENGTH_SHORT).show();
                }
                else{
                    if ("1".equals(result.status_code)){
                        Toast.makeText(ctx,"PVR disabilitato", Toast.LENGTH_SHORT).show();
                    }
                    else 
                    if ("4".equals(result.status_code)){
                        Toast.makeText(ctx,"Conflitto con un'altra registrazione", Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(ctx,"Errore di collegamento", Toast.LENGTH_SHORT).show();                        
                }
            }
            catch(Throwable th){
                Log.d(TAG, "errore programma registrazione:",th);
            }
            btnRegistra.setEnabled(true);
            // Always notifies the adapter, so the tapped row rebinds and shows the stop icon if
            // the recording now exists.
            adap.notifyDataSetChanged();
            try{
                ((EPGActivity)getActivity())._refreshIndicatoriItemButton(ev.id);
            }catch(Exception e){
            }
        }
    }    
}
