/*
 * Watches favourite programmes kept in a content provider and alerts a bound client shortly before
 * each one starts. onStartCommand starts a looping background task and stops any previous one.
 * Each cycle waits about two seconds, reads the favourites for the registered TV name, and deletes
 * those whose start has passed. It marks those starting within ten minutes, messages the client if
 * any were marked, then waits up to a minute. Client messages set the TV name and reply Messenger
 * or cut the wait short; waitForMe is the monitor used both for waking the task and for stopping
 * it.
 */
package com.miteren.tvconnect.common;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class ServicePreferiti extends Service {

  public static final int PREFERITI_SERVICE_REGISTER_ACTIVITY=123;
  public static final int PREFERITI_SERVICE_SHOW_UPDATE_DIALOG=1234;
  public static final int PREFERITI_SERVICE_FORCE_CHECK=124;

  /**
   * Set by PREFERITI_SERVICE_REGISTER_ACTIVITY; every query, delete and update filters the stb
   * column by this value.
   */
  private String TVConnectName="";
  private CheckAsyncTask runningCheckTask;
  private Messenger incoming = new Messenger(new IncomingHandler());
  private Object waitForMe = new Object();
  /**
   * Reply Messenger of the registered client, cleared on unbind; sendMessageToActivity copies it
   * to a local first, so an unbind between the null check and the send cannot clear it mid-call.
   */
  private Messenger outgoing;


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The check loops until stopped, so it runs on the pool: on the serial executor it would
    // block every later AsyncTask.
    if (runningCheckTask!=null) runningCheckTask.stop();

    runningCheckTask=new CheckAsyncTask();
    runningCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return incoming.getBinder();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    outgoing=null;
    if (runningCheckTask!=null) runningCheckTask.stop();
    return super.onUnbind(intent);
  }

  private void sendMessageToActivity(int what) {
    Message message=Message.obtain(null, what);
    Messenger out=outgoing;
    try {
      if (out!=null) out.send(message);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }


  private class CheckAsyncTask extends AsyncTask<Void,Void,Void> {
    private volatile boolean stopped=false;
    @Override
    protected Void doInBackground(Void... voids) {
      Thread.currentThread().setName("ServicePreferitiCheck");

      while (!stopped) {
        try {
          synchronized (waitForMe) {
            // stop() or a forced check can cut this wait short; stopped is rechecked while holding
            // the monitor, so a stop during the wait exits before the database is touched.
            waitForMe.wait(2000);
            if (stopped) return null;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        boolean sendMessage=false;
        ArrayList<ContentValues> list= getPreferitiToCheck();
        // Removal is tested before the reminder, so a programme that has already started is
        // deleted and never marked.
        for (ContentValues preferito:list) {
          //se starttime<currentTime allora vai alla prossima
          if (checkIniziato(preferito)) {
            removePreferito(preferito);
            continue;
          }

          //se è nei prossimi 10 minuti segna in db come da mostrare
          if (checkReminder(preferito)) {
            markPreferitoToShow(preferito);
            sendMessage=true;
          }
        }

        //se ho segnato come da mostrare, invia messaggio all'ui
        if (sendMessage) sendMessageToActivity(PREFERITI_SERVICE_SHOW_UPDATE_DIALOG);
        try {
          synchronized (waitForMe) {
            // A FORCE_CHECK notifyAll ends this wait early, and the next cycle then starts after
            // the short two-second wait.
            waitForMe.wait(60000);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      return null;
    }

    public void stop() {
      // The flag is set before notifying, so the woken loop sees it and returns instead of
      // starting another cycle.
      stopped=true;
      synchronized (waitForMe) {
        waitForMe.notify();
      }
    }
  }

  /**
   * starttime is stored in seconds and converted to milliseconds. A start 300 s away gives 300000
   * < 600000, so the reminder fires unless it was dismissed or is already flagged. Past starts
   * also pass the time test, but checkIniziato has already removed them.
   */
  private boolean checkReminder(ContentValues pref) {
    return ( (pref.getAsLong("starttime")*1000)-System.currentTimeMillis()<10*60*1000 &&
           pref.getAsInteger("reminderdescarded")==0 &&
           pref.getAsInteger("abouttostart")==0 );
  }

  private boolean checkIniziato(ContentValues pref) {
    // True once the current time in milliseconds is past the start time converted from seconds.
    return System.currentTimeMillis()-pref.getAsLong("starttime")*1000>0;
  }

  /**
   * Every column is read as a string; the ContentValues getAsLong and getAsInteger calls convert
   * them later.
   */
  private ArrayList<ContentValues> getPreferitiToCheck() {
    ArrayList<ContentValues> res=new ArrayList<ContentValues>();
    Cursor cursor=getContentResolver().query(PreferitiProvider.CONTENT_URI,
        null,
        "stb == ?",
        new String[] { String.valueOf(TVConnectName) },null);
    if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {
      String eventId=cursor.getString(cursor.getColumnIndex("eventid"));
      String immagine=cursor.getString(cursor.getColumnIndex("immagine"));
      String nome=cursor.getString(cursor.getColumnIndex("nome"));
      String description=cursor.getString(cursor.getColumnIndex("description"));
      String attori=cursor.getString(cursor.getColumnIndex("attori"));
      String starttime=cursor.getString(cursor.getColumnIndex("starttime"));
      String endtime=cursor.getString(cursor.getColumnIndex("endtime"));
      String abouttostart=cursor.getString(cursor.getColumnIndex("abouttostart"));
      String reminderdescarded=cursor.getString(cursor.getColumnIndex("reminderdescarded"));

      ContentValues preferito=new ContentValues();
      preferito.put("eventid", eventId);
      preferito.put("immagine", immagine);
      preferito.put("nome", nome);
      preferito.put("description", description);
      preferito.put("attori", attori);
      preferito.put("starttime", starttime);
      preferito.put("endtime", endtime);
      preferito.put("abouttostart", abouttostart);
      preferito.put("reminderdescarded", reminderdescarded);

      res.add(preferito);
      cursor.moveToNext();
    }
    cursor.close();
    return res;
  }

  private void removePreferito(ContentValues pref) {
    getContentResolver().delete(PreferitiProvider.CONTENT_URI,
        "eventid == ?" +
        " AND "+
        "stb == ?",
        new String[] { String.valueOf(pref.getAsString("eventid")), String.valueOf(TVConnectName) });
  }

  private void markPreferitoToShow(ContentValues pref) {
    // The flag is written back with the other columns read, so checkReminder fails for this row in
    // later cycles and the client is not alerted twice.
    pref.put("abouttostart",1);
    getContentResolver().update(PreferitiProvider.CONTENT_URI,
        pref,
        "eventid == ? AND stb == ?",
        new String[] { String.valueOf(pref.getAsString("eventid")), String.valueOf(TVConnectName) });
  }

  private class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case PREFERITI_SERVICE_REGISTER_ACTIVITY:
          // A name in the Bundle under "tvcName" takes priority; otherwise msg.obj must be a
          // String.
          if (msg.getData().getString("tvcName") != null)
            TVConnectName = msg.getData().getString("tvcName");
          else
            TVConnectName = (String) msg.obj;
          outgoing = msg.replyTo;
          break;
          case PREFERITI_SERVICE_FORCE_CHECK:
          // Wakes the waiting task so a check runs without the full one-minute delay.
          synchronized (waitForMe) {
            waitForMe.notifyAll();
          }
          break;
        default:
          super.handleMessage(msg);
      }
    }
  }

}
