/*
 * A share dialog that turns a click on its Facebook or Twitter button into a post built from an
 * event name and thumbnail given by the caller. onCreate inflates the layout and routes three
 * views to onClick, which builds the "Mi piace" or "Sto guardando" text from msg and name. The
 * Facebook path shows an editable box and posts through a FacebookConnector created on first use,
 * logging in first when the session is not valid. That post runs on a worker thread, and a Handler
 * brings the confirmation toast back to the thread that built the dialog. The Twitter path hands
 * the text to an installed client found by package name, or to the browser when none matches.
 * parentActivity must be set before any button is used, since the connector, the package manager
 * and every startActivity call go through it.
 */
package com.miteren.tvconnect.ng;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.harrison.lee.twitpic4j.TwitPic;
import com.harrison.lee.twitpic4j.TwitPicResponse;
import com.miteren.tvconnect.common.R;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.facebook.FacebookConnector;
import com.miteren.tvconnect.facebook.SessionEvents;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The dialog is also the click listener for its own buttons, so onClick dispatches on the clicked
 * view's id.
 */
public class ShareDialog extends AlertDialog implements View.OnClickListener{
	    
		/**
		 * Must be set through setParentActivity before sharing; findTwitterClient, the share
		 * intents and getFacebookConnector all dereference it.
		 */
		Activity parentActivity = null;
		
		
		public ShareDialog(Context context) {
				super(context);
				
		} 
		   
		
		 /**
		  * Chooses the wording in onClick: MSG_STO_GUARDANDO gives "Sto guardando ...", and any
		  * other value gives the default "Mi piace ..." text.
		  */
		 int msg = MSG_MI_PIACE;
		 public void setMsg(int msg)
		 { 
			 this.msg = msg;
		 }
		 
		 /**
		  * Event name inserted into the post text and passed on as the title; if both name and
		  * image are null, onClick only closes the dialog.
		  */
		 String name = null;
		 
		 public void setName(String name)
		 {
		   this.name = name;
		 }
		   
		   
		 /**
		  * Thumbnail URL, passed to Facebook as the image and to the Twitter path as imgUrl.
		  */
		 String image = null;
		   
		   public void setImage(String image) {
				this.image = image;
			}
		 
			public Activity getParentActivity() {
				return parentActivity;
			}
			
			public void setParentActivity(Activity parentActivity) {
				this.parentActivity = parentActivity;
			}
		   
			/**
			 * A null event clears both name and image, which makes onClick only call dismiss().
			 * Needs the window to exist, because it rewrites the layout attributes.
			 */
			public void setEvent(DTOEvent event) {
				Log.d(TAG, "setEvent " + event);
				
				if (event != null) {
				   this.name = event.name;
				   this.image = event.thumbnail;
				} else {
					this.name = null;
					this.image =null;
				}
				Log.d(TAG, "name " + name);
				Log.d(TAG, "image " + image);
				
				Resources res = getContext().getResources();
				
				int h = res.getDisplayMetrics().heightPixels;
				
				int ydpi = (int) res.getDisplayMetrics().ydpi;
		
				WindowManager.LayoutParams att = getWindow().getAttributes();
	
				Log.d(TAG, "h:" + ydpi);
				
				Log.d(TAG, "att.y:" + att.y);
			
				// Replacing gravity with CENTER_HORIZONTAL drops any vertical gravity the window
				// had, and y is then fixed at 5.
				att.gravity=Gravity.CENTER_HORIZONTAL;
				
				Log.d(TAG, "att.height:" + att.height);
	
				att.y = 5;
				
				Log.d(TAG, "att.y:" + att.y);
				
				// The edited attribute object takes effect only once it is written back here.
				getWindow().setAttributes(att);
			}
		   
			
			public String TAG= "ShareDialog";

		    @Override
		    protected void onCreate(Bundle savedInstanceState) {
		    	
		            // Android requires window features to be requested before setContentView, so
		            // this call has to stay first.
		            super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		            
		            Log.d(TAG, "Setcontentview...");
		            
		            this.setContentView(R.layout.dialog_share);
		            
		            Log.d(TAG, "DONE Setcontentview");
		            
		            
					 // Applies the HelveticaNeueUltraLight font to the whole view tree under
					 // dialog_share_main.
					 AbstractTVConnectActivity.setTypeFaceGlobal(
				                findViewById(R.id.dialog_share_main),
				                AbstractTVConnectActivity.getFont("fonts/HelveticaNeueUltraLight.ttf", getContext()));
					
					
		            // All three clickable views share this.onClick, which tells them apart by
		            // their ids.
		            ImageButton facebookButton = (ImageButton) findViewById(R.id.btn_facebook);
		            facebookButton.setOnClickListener(this);

		            ImageButton twitterButton = (ImageButton) findViewById(R.id.btn_twitter);
		            twitterButton.setOnClickListener(this);

		            TextView tv = (TextView) findViewById(R.id.title_chiud);
		            tv.setOnClickListener(this);
		            
		            // A colour of 0 is fully transparent, so only the layout's own background is
		            // drawn.
		            getWindow().setBackgroundDrawable(new ColorDrawable(0));
		            
		            getWindow().setAttributes(getWindow().getAttributes());
		            
		            
		            setTitle("DDDD");
		            
		            
		    }

		    
		    
		    /**
		     * Il nome del permesso richiesto per l'applicazione su Facebook.
		     */
		    private static final String FACEBOOK_PERMISSION = "publish_stream";
		    
		    /**
		     * Created by getFacebookConnector on first use and then reused, so the login state and
		     * the activity it was given persist for the life of the dialog.
		     */
		    FacebookConnector fbc = null;
		    
		    private FacebookConnector getFacebookConnector() {
		    	if (fbc == null)
		    	{
		    		Log.d(TAG, "getFacebookConnector () parentActivity= " + parentActivity);
		    		// The connector keeps the activity present at this first call; a later
		    		// setParentActivity does not reach it.
		    		fbc = new FacebookConnector("YOUR_FACEBOOK_APP_ID", parentActivity, getContext(), new String[] {FACEBOOK_PERMISSION});  
		    	}
		    	return fbc;
		    }
		    
		    /**
		     * Handler usato per la gestione delle sincronizzazioni tra main thread e postMessageInThread()
		     * @see #mUpdateFacebookNotification
		     */
		    private final Handler mFacebookHandler = new Handler();
		    /**
		     * Posted to mFacebookHandler from the worker thread, so the toast is shown on the
		     * thread that created the dialog rather than on the worker.
		     */
		    final Runnable mUpdateFacebookNotification = new Runnable() {
		    	public void run() 
		    	{
		    		Toast.makeText(ShareDialog.this.getContext(), "Messaggio pubblicato", Toast.LENGTH_LONG).show();    		
		    	}
		    };


		    /**
		     * Post a message on wall of current logged account
		     * 
		     * @param message
		     *            Message context
		     * @param imgUrl
		     *            The WebURL of imgUrl
		     * @param title
		     *            Title's message
		     */
		    public void postMessage(final String message, final String imgUrl, final String title) {
		        Log.d(TAG, "postMessage() "+ message + ":" + imgUrl);
		        // With a valid session the post goes out at once; otherwise the listener is
		        // registered before login() so the post is sent from onAuthSucceed when login
		        // completes, and onAuthFail only logs.
		        if (getFacebookConnector().getFacebook().isSessionValid()) {
		            Log.d(TAG, "postMessageInThread()");
		            postMessageInThread(message, imgUrl, title);
		        } else {

		            SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {

		                @Override
		                public void onAuthSucceed() {
		                    Log.d(TAG, "onAuthSucceed()");
		                    postMessageInThread(message, imgUrl, title);
		                }

		                @Override
		                public void onAuthFail(String error) {
		                    Log.d(TAG, "onAuthFail" + error);
		                }
		            };

		            SessionEvents.addAuthListener(listener);
		            getFacebookConnector().login();

		        }

		    }
		    
		    
		    /**
		     * Post a message on wall in thread
		     * 
		     * @param message
		     *            Message context
		     * @param imgUrl
		     *            The WebURL of imgUrl
		     * @param title
		     *            Title's message
		     */
		    private void postMessageInThread(final String message, final String imgUrl, final String title) {
		        // The network call runs off the calling thread; the success toast is posted only
		        // after postMessageOnWall returns, so any exception skips it and is just logged.
		        Thread t = new Thread() {
		            @Override
		            public void run() {
		                try {
		                    getFacebookConnector().postMessageOnWall(message,imgUrl, title);

		                    mFacebookHandler.post(mUpdateFacebookNotification);

		                } catch (Exception ex) {
		                    Log.e(TAG, "Error sending msg",ex );
		                }
		            }
		        };
		        t.start();
		    }


		    public void postMessageOnTwitterAsync(final String message, final String imgUrl, final String title) {

		        // The Twitter post runs on a new thread, so the caller returns immediately; errors
		        // are logged inside postMessageOnTwitter.
		        Runnable r = new Runnable() {
		            @Override
		            public void run() {

		                postMessageOnTwitter(message, imgUrl, title);

		            }
		        };

		        Thread th = new Thread(r);
		        th.start();
		    }
		    

		    /**
		     * Cerca un client Twitter installato tra quelli noti.
		     * 
		     * @return Intent per il client trovato, null se nessuno
		     */
		    public Intent findTwitterClient() {



		        // The outer loop runs over this array, so its order sets priority:
		        // com.twitter.android wins when several clients are installed. Matching uses
		        // startsWith, so a package whose name begins with one of these entries also
		        // matches it.
		        final String[] twitterApps = {
		                "com.twitter.android",
		                        "com.twidroid",
		                        "com.handmark.tweetcaster",
		                        "com.thedeck.android"
		                        };
		                Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		                
		        tweetIntent.setType("text/plain");
		         // Only activities that accept an ACTION_SEND of text/plain in the default
		         // category are considered; the same intent is returned, restricted to the matched
		         // package.
		         List<ResolveInfo> list = parentActivity.getPackageManager().queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

		    	 
		                        for (int i = 0; i < twitterApps.length; i++) {
		                        for (ResolveInfo resolveInfo : list) {
		                            String packageName = resolveInfo.activityInfo.packageName;
		                            if (packageName != null && packageName.startsWith(twitterApps[i])) {
		                                tweetIntent.setPackage(packageName);
		                                return tweetIntent;
		                            }
		                        }
		                    }

		                    return null;
		            }
		    
		    public void postMessageOnTwitter(String message, String p_imgUrl, String title) {
		     
		    	// The outer catch logs any throwable, including a failure from startActivity, so
		    	// nothing escapes to the calling thread.
		    	try
		    	{
		    	 final Intent intent =findTwitterClient();
		    	 
		    	 String imgUrl = "";
		    	  
		    	  
		    	  String mediaUrl=null;

		    	 if (false)
		    	 {
		    		
		    			 try
		    			 {

		    					mediaUrl = null;
			    				String pimgUrl = null;
			    				 
			    				 imgUrl = pimgUrl.replace("https://", "http://");
			    				 
			    				 File f = File.createTempFile("TVC", "PNG");
			    				 URL url = new URL(imgUrl);
			    						URLConnection ucon =url.openConnection();
			    				 ucon.getInputStream();
			    				 
			    				 Log.d(TAG, "SAving " + url + " to " + f);
			    				 
			    				 FileUtils.copyInputStreamToFile(ucon.getInputStream(), f);
			    				 
			    			
			    				 TwitPic twitPic = new TwitPic("account@vendor.example", "YOUR_TWITPIC_PASSWORD");
			    				  TwitPicResponse tpResponse = twitPic.uploadAndPost(f, "");
			    				 
			    				 mediaUrl=tpResponse.getMediaUrl();					

			    				if (tpResponse!=null) {
			    				   tpResponse.dumpVars();
			    				}					
			    		}
		    				catch (Throwable th)
		    				{
		    					Log.e(TAG, "", th);
		    					
		    					mediaUrl =null;
		    				}
		    	}
		    				

		    				        Log.d(TAG, "intent " + intent);
		    								
		    				        
		    				        // With no matching client the browser fallback is used; it
		    				        // takes only the message, not imgUrl or title.
		    				        if (intent == null) {
		    				                 postMessageOnTwitterByBrowser(message,imgUrl,  title);
		    				        }
		    				        else 
		    				        {

		    				                Log.d(TAG, "intent.getClass() " + intent.getClass());
		    				         
		    				                intent.setType("text/plain");
		    				               
		    				                // With a media URL the text is the message, a space
		    				                // and the URL; otherwise it is the message alone.
		    				                if (mediaUrl!=null) {
		    				                   intent.putExtra(Intent.EXTRA_TEXT, message + " " + mediaUrl);
		    				                } else {
		    				                       intent.putExtra(Intent.EXTRA_TEXT, message);
		    				                }
		    				                
		    				                parentActivity.startActivity(intent);
		    				        } 
		    				        
		    				
		    	  }
		    				 catch (Throwable th) {
		    				        Log.e(TAG, "", th);
		    				}
		    				
		    	}   
		    		 

		    		 /**
		    		  * Fall back when no Twitter Client
		    		  * @param message
		    		  * @param imgUrl
		    		  * @param title
		    		  */
		    public void postMessageOnTwitterByBrowser(String message, String imgUrl, String title) {
		        try {
		                // Only the message goes into the status parameter, percent-escaped by
		                // Uri.encode: "Mi piace X" becomes "Mi%20piace%20X".
		                String url = "http://twitter.com/home?status=" +  Uri.encode(message);
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse(url));
		        parentActivity.startActivity(i)  ;
		        } catch (Throwable th) {
		                Log.e(TAG, "", th);
		        }
		    }
		    
		    public void postMessageOnshare(String message, String imgUrl, String title) {
		        
		            String txt = "";
		            
		            if (message != null)
		            {
		                    txt = txt + message;
		            }
		            
		            if (imgUrl != null) {
		                    imgUrl = imgUrl.replace("https://", "http://");
		            txt = txt + " " + imgUrl;
		            }
		            
		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		    shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
		    parentActivity.startActivity(shareIntent);
		            }
		    
		    /**
		     * caso di default
		     */
		    public static final int MSG_MI_PIACE = 0x01;

		    /**
		     * Caso "Sto guardando"
		     */
		    public static final int MSG_STO_GUARDANDO = 0x02;

		    /**
		     * Gestisce i click sui pulsanti del dialog.
		     * @param v
		     */
		    @Override
		    public void onClick(final View v) {
		    	
		    	Log.d(TAG, "onClick");
		        // With nothing to share the dialog only closes.
		        if (this.name == null && this.image == null)
		        {
		                this.dismiss();
		                return;
		        }

		        // This text is both the starting content of the Facebook box and the whole Twitter
		        // message.
		        String msg = "Mi piace " + name + ", tramite Today TV";
		        if (this.msg == MSG_STO_GUARDANDO) {
		                msg = "Sto guardando " + name + ", tramite Today TV";
		        }

		        // Opens a second dialog with a five-line box prefilled with msg; Invia posts
		        // whatever the user left there, with image as imgUrl and name as title, then
		        // closes this dialog.
		        if (v.getId() == R.id.btn_facebook) {

		            AlertDialog.Builder alert = new AlertDialog.Builder(ShareDialog.this.getContext());
		 
		            alert.setTitle("");
		            alert.setMessage("Facebook");

		            // Set an EditText view to get user input 
		            final EditText input = new EditText(ShareDialog.this.getContext());
		            input.setLines(5);
		            input.setMaxLines(5);
		            input.setText(msg);
		            alert.setView(input);

		            
		            alert.setPositiveButton("Invia", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		              Toast.makeText(ShareDialog.this.getContext(),
		                "Facebook...", Toast.LENGTH_SHORT).show();

		              // Concatenating with an empty string turns the Editable into a String.
		              String value = input.getText() + "";
		           
		              ShareDialog.this.postMessage(value, image, name);
		              
		              ShareDialog.this.dismiss();
		              
		              ShareDialog.this.dismiss();
		              
		            }
		            });
		 
		            alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		             
		                    ShareDialog.this.dismiss();
		              
		            }
		            });

		            // Logout is offered only when the session is valid as the box is built; it
		            // runs on a background thread, and this dialog closes without waiting for it.
		            if (getFacebookConnector().getFacebook().isSessionValid()) {
		            alert.setNeutralButton("Logout", new DialogInterface.OnClickListener() {
		            public void onClick(final DialogInterface dialog, int whichButton) {
		              try {
		                Runnable r = new Runnable() {
		                    @Override
		                    public void run() {
		                        try {
		                                    getFacebookConnector().getFacebook().logout(ShareDialog.this.getContext());
		                                } catch (Throwable th) {
		                                    Log.e(TAG, "", th);
		                                }
		                }
		                };
		                

		                Thread th = new Thread(r);
		                th.start();
		              } catch (Throwable th) {
		                    Log.e(TAG, "", th);

		                }
		              ShareDialog.this.dismiss();
		            }
		            });
		            }
		 
		            alert.show();

		        }

		        // Sends the unedited msg and closes at once while the post continues on its own
		        // thread.
		        if (v.getId() == R.id.btn_twitter) {
		            Toast.makeText(ShareDialog.this.getContext(), "Twitter...", Toast.LENGTH_SHORT).show();
		            postMessageOnTwitterAsync(msg, this.image, this.name);
		            
		            this.dismiss();
		        }

		        // The close label only dismisses the dialog.
		        if (v.getId() == R.id.title_chiud) {
		            this.dismiss();
		        }
		    }

		
	
}
