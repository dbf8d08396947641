/*
 * Shows one inbox message's link in a WebView, or closes at once when the launching intent carries
 * no message. onCreate reads OPENED_FROM_NOTIFICATION, messageId and hasMessage from the intent
 * extras and sets up the WebView. When hasMessage is set, onResume registers a receiver for the
 * MELREREL_INBOX_UPDATE action, and a delayed fallback sends that same broadcast if none arrives in
 * time. On the broadcast, openInboxMessage looks the message up in the local DAO, marks it read in
 * the background and loads its link; otherwise the activity closes. Without hasMessage, onResume
 * reports the push open and closes. close() uses Configuration flags and the message field to
 * decide whether to launch the app's default activity before finishing.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

import org.json.JSONException;

/**
 * Needed because onCreate enables JavaScript on the WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class InboxMessage extends Activity {
    /**
     * Set only by openInboxMessage; close() reads null here as a push-only message when choosing
     * where to go next.
     */
    private Message message;
    /**
     * Defaults to 0 when the intent has no extras; onReceive treats 0 as no message, and it is
     * cast to int to cancel the notification.
     */
    private long messageId;
    /**
     * URLs with this prefix are handed to another app through ACTION_VIEW, and load errors on them
     * never show the error view.
     */
    protected static final String MARKET_URL = "market://";
    ProgressBar progressBar = null;
    RelativeLayout errorMessage = null;
    WebView webView = null;
    private boolean mOpenedFromNotification = false;
    /**
     * Gates the WebView setup, the receiver registration and unregistration, and the choice
     * between the message path and the push-only path.
     */
    private boolean hasMessage = false;
    
    /**
     * The delayed runnable in onResume checks this, so the fallback broadcast is sent only when no
     * update arrived within the timeout.
     */
    protected boolean broadcastReceived = false;

    /**
     * How many times openInboxMessage has looked again for a message not stored yet; it stops
     * after getMessageLoadTries().
     */
    private int try_cnt = 0;

	// receives inbox update broadcasts and opens the message once it is available

	private BroadcastReceiver broadcastReceiver =
		new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent) 
			{
				// Set first so a pending fallback runnable sees the flag and does not broadcast
				// again.
				broadcastReceived = true;
				if ((hasMessage) && (messageId != 0))
    			{
	    			// openInboxMessage returns true when a non-deleted message with a non-empty
	    			// link was loaded, or while it waits to look for the message again; for any
	    			// other outcome there is nothing to show, so the activity closes.
	    			if (!openInboxMessage()) //If the message was not opened
					{
	    				try
						{
	    					close(null);
						} 
	    				catch (Exception e)
						{
							Utils.DebugException(e);
						}
					}
    			}
    			else 
    			{
    				Utils.Debug("onReceive: message not opened because id=" + messageId + " hasMessage="+hasMessage);

	    			try 
	    			{
	    				close(null);
					} 
	    			catch (Exception e)
					{
						Utils.DebugException(e);
					}
    			}
			}
		};

    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        // Without extras the flags stay false and messageId stays 0, so onResume takes the
        // push-only path and closes.
        Bundle extras = getIntent().getExtras();
        if(extras != null) 
        {
        	mOpenedFromNotification = extras.getBoolean("OPENED_FROM_NOTIFICATION");
        	messageId = extras.getLong("messageId");
        	hasMessage = extras.getBoolean("hasMessage");
        }

        // Has to come before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mInflater = getLayoutInflater();
        // Layout and view ids are looked up by resource name through MelrerelManager, not through
        // generated R constants.
        RelativeLayout inboxMessageLayout = (RelativeLayout)mInflater.inflate(MelrerelManager.getResourceId("inbox_message"), null);
		
        if(inboxMessageLayout != null)
        {
	        webView = (WebView) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_webview"));
        }
        
        // If either check fails, setContentView is never called; the activity then relies on
        // onResume or the receiver to close it.
        if(webView != null && hasMessage)
        {
	        //Get widgets
	        progressBar = (ProgressBar) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_progress_bar"));
	        errorMessage = (RelativeLayout) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_error_message"));
	
			//Set WebView settings
			WebSettings webSettings = webView.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        
	        //Back key navigates the WebView history, or finishes when there is none
	        webView.setOnKeyListener(new View.OnKeyListener() 
	        {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// The cast holds because this listener is only attached to the WebView.
					WebView mWebView = (WebView) v;
					if (event.getAction() == KeyEvent.ACTION_DOWN) 
					{
					    switch (keyCode) 
					    {
					        case KeyEvent.KEYCODE_BACK:
					            if (mWebView.canGoBack())
					                mWebView.goBack();
					            else 
					            	finish();
					            // Returning true consumes the back key, so while the WebView has
					            // focus onBackPressed, and with it close(), is not called.
					            return true;
					    }
					}
					// Other keys and all key-up events fall through to default handling.
					return false;
				}
			});
	        
	        webView.setWebViewClient(new WebViewClient() 
			    {
			    	@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) 
					{
						// True tells the WebView the app handled the URL itself, which is only the
						// case for market links; other URLs are loaded explicitly into this same
						// view.
						boolean result = false;
			    		if (url.startsWith(MARKET_URL)) 
					    {              
			    			loadMarketUrl(url);
							result = true;
					    } 
			    		else 
					    {
					        view.loadUrl(url);
					    }
			    		return result;
					}
			    	
			    	private void loadMarketUrl(String url)
					{
						try
						{
							// If no app can handle the URI, the exception is only logged and the
							// page stays as it is.
							InboxMessage.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						catch (Exception e)
						{
							Utils.DebugException(e);
						}
					}

			    	@Override
			    	public void onPageFinished(WebView view, String url)
			    	{
			    		super.onPageFinished(view, url);

			    		// Guarded because the layout may not contain the progress bar.
			    		if(progressBar != null)
			    		{
			    			progressBar.setVisibility(View.GONE);
			    		}
			    	}
			    	
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		            {
						// Market links are opened outside the WebView, so an error from loading
						// one in the view does not hide the page.
						if(!failingUrl.startsWith(MARKET_URL))
						{
							Utils.Debug("InboxMessage error, error code:" + errorCode);
							
							super.onReceivedError(view, errorCode, description, failingUrl);
							
							showErrorMessage();
						}
		            }
			    });
	
	        // run only when open from notification
	        if(mOpenedFromNotification)
	        {
		        Utils.Debug("Launch message data load for push inbox messasge");
		        // The same Update call with "Regular" that Setup makes on later runs.
		        new Update().execute("Regular");
			}
	        
	        // The content view is only set on this branch.
	        setContentView(inboxMessageLayout);
        }
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
        try
        {
        	// Mirrors onResume, which only registers the receiver when hasMessage is set; an
        	// unregister failure is only logged.
        	if(hasMessage) this.unregisterReceiver(broadcastReceiver);
        }
        catch (Exception e)
		{
			Utils.DebugException(e);
		}
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        if (hasMessage)
		{
			try
			{
				// Registered again on every resume, paired with the unregister in onPause.
				this.registerReceiver(this.broadcastReceiver, new IntentFilter("MELREREL_INBOX_UPDATE"));
				
				// if no inbox update arrives within the timeout, send one so the message is handled anyway
				Handler handler = new Handler(); 
	             handler.postDelayed(new Runnable() { 
	                  public void run() { 
	                	  if(!broadcastReceived)
	                	  {
		                	   Intent inboxUpdate = new Intent("MELREREL_INBOX_UPDATE");
			    			   inboxUpdate.putExtra("numberOfMessage", 0);
			    			   // The fallback carries numberOfMessage 0 and goes out through the
			    			   // application context, so this activity's own receiver gets it and
			    			   // still tries to open the message.
			    			   MelrerelManager.getContext().sendBroadcast( inboxUpdate );
	                	  }
	                 } 
	             }, MelrerelManager.getAppInboxMessageTimeout());
			}
			catch (Exception e)
			{
				Utils.DebugException(e);
			}
		}
		else // just report device for push and close activity
		{
			try
			{
				Utils.Debug("onResume: message not opened id=" + messageId + " hasMessage="+hasMessage);
				// The report runs on a background task; the finally block closes the activity even
				// if starting it throws.
				reportDevicePushOpen(messageId);
			} 
			catch (Exception e)
			{
				Utils.DebugException(e);
			} 
			finally
			{
				close(null);
			}
		}
    }
    
    /**
     * Queries the message DAO by messageId and, if the message is missing, returns true and looks
     * again through the receiver after getMessageLoadWait(), up to getMessageLoadTries() more
     * times, so the main thread is never held while waiting. With no WebView the
     * lookup still runs, but nothing loads and the result is false. SQL failures are logged and
     * also give false.
     */
    private boolean openInboxMessage()
	{
    	boolean result = false;
    	Utils.Debug("InboxMessage: openning using message ID "+ messageId);
    	try
    	{
	    	message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
	    	
	    	if(webView != null)
	    	{
		    	//If message is null, look again later, up to messageLoadTries times, before loading the url
		    	if((message == null) && (try_cnt < MelrerelManager.getMessageLoadTries()))
				{
			        try_cnt++;
			        Utils.Debug("openInboxMessage: retrieving message " + try_cnt);
			        new Handler().postDelayed(new Runnable() {
			        	public void run() {
			        		broadcastReceiver.onReceive(InboxMessage.this, null);
			        	}
			        }, MelrerelManager.getMessageLoadWait());
			        return true;
				}
		    	// Load the url
		    	if (message != null && !message.isDeleted())
				{
					String url = message.getLink();
					Utils.Debug("openInboxMessage: open url = "+url);
					
					// Runs before the link check, so a message with an empty link is still marked
					// read even though the method returns false and the caller closes.
					markMessageAsReadWrap();
					
					if((url != null) && (url.length() > 0))
					{
						result = true;
						webView.loadUrl(url);
					}
				}
		    	else if(message == null)
		    	{
		    		Utils.Debug("openInboxMessage: message " + messageId + " not opened because it is null");
		    	}
		    	else
		    	{
		    		Utils.Debug("openInboxMessage: message " + messageId + " not opened because it is deleted");
		    	}
	    	}
    	}
    	catch (SQLException e) 
    	{
			Utils.DebugException(e);
		}
    	return result;
	}

	/**
	 * Swaps the page for the error layout by hiding the progress bar and WebView and showing
	 * errorMessage.
	 */
	private void showErrorMessage()
	{
		Utils.Debug("showErrorMessage: launched");
		// Guarded like onPageFinished, because the layout may lack the progress bar or error view.
		if(progressBar != null)
			progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		if(errorMessage != null)
			errorMessage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sends the push-open report on an AsyncTask thread, keeping network work off the main thread;
	 * client and JSON errors are only logged.
	 */
	private void reportDevicePushOpen(final long messageId)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					MelrerelManager.getClient().reportDevicePushOpen(messageId);
				} 
				catch (MelrerelClientException e)
				{
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				}
				catch (JSONException e)
				{
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				}
				
				return null;
			}
		}.execute();
	}

	/**
	 * Updates the database, reports to the server and cancels the notification on a background
	 * thread. The notification id is messageId narrowed to int, so an id of 4294967297 cancels
	 * notification 1.
	 */
	private void markMessageAsReadWrap()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				markMessageAsRead();
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				mNotificationManager.cancel((int) messageId);
				return null;
			}
		}.execute();
	}
    
    private void markMessageAsRead()
    {
    	// Ids of 0 or below are rejected; 0 is the value left when the intent had no messageId.
    	if(messageId <= 0)
    	{
    		Utils.Debug("markMessageAsRead: invalid messageID " + messageId);
    	}
    	else
    	{
	    	try
			{
	    		Message message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
	    		// Only an unread message is updated and reported, so opening it again sends no
	    		// second report.
	    		if (!message.isRead())
    			{
	    			message.setRead(true);
		    		MelrerelManager.getHelper().getMessageDao().update(message);
		    		
		    		// The open is reported by the message's group id, not by messageId.
		    		MelrerelManager.getClient().reportDeviceMessageActionOpen(message.getGroupId());
    			}
			} 
			catch (Exception e)
			{
				Utils.Debug("markMessageAsRead: problem marking message as read " + messageId);
				Utils.DebugException(e);
			}
    	}
    }
     
    /**
     * Sends the back key through close() so the same routing applies as after a failed open.
     */
    @Override
    public void onBackPressed()
    {
    	try
		{
			close(null);
		} 
    	catch (Exception e)
		{
			Utils.DebugException(e);
		}
    }
    
	/**
	 * Picks one of four cases. With NoInbox and a default class set, it launches that class. With
	 * NoInbox but no class, it only finishes. With no message and a default class set, it launches
	 * that class. Otherwise it only finishes, which returns to whatever lies below. The View
	 * parameter fits a layout onClick handler; the callers here pass null.
	 */
	public void close(View view)
	{
		if(Configuration.GetAppNoInbox() && (Configuration.GetAppDefaultActivityClass() != null))
		{
			Utils.Debug("InboxMessage: closing, NoInbox is true and default no inbox class exist");
			Utils.Debug("InboxMessage: openning "+Configuration.GetAppDefaultActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  "+mOpenedFromNotification);
			Intent backIntent = new Intent();
	    	backIntent.setClassName(this, Configuration.GetAppDefaultActivityClass());
	    	backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
	    	
	    	Bundle bundle = getIntent().getExtras();
	    	if (bundle != null) 
	    	{
	    		// Copies the launching extras after the explicit flag; the two agree, because
	    		// mOpenedFromNotification was read from these same extras, and the explicit value
	    		// remains when the key is absent.
	    		backIntent.putExtras(bundle);  
	    	}
	    	
	    	// If the target activity is already in the task, the activities above it are cleared
	    	// instead of a new copy being stacked.
	    	backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(backIntent);
		}
		else if(Configuration.GetAppNoInbox())
		{
			Utils.Debug("InboxMessage: closing, NoInbox is true, but no default no inbox class, so closing");
		}
		else if(message == null && Configuration.GetAppDefaultActivityClass() != null)
		{
			Utils.Debug("InboxMessage: closing, no message means push only, default activity defined, so openning it");
			Utils.Debug("InboxMessage: Openning "+Configuration.GetAppDefaultActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  "+mOpenedFromNotification);
			Intent backIntent = new Intent();
	    	backIntent.setClassName(this, Configuration.GetAppDefaultActivityClass());
	    	backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
	    	
	    	Bundle bundle = getIntent().getExtras();
	    	if (bundle != null) 
	    	{
	    		backIntent.putExtras(bundle);  
	    	}
	    	
	    	backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(backIntent);
		}
		else
		{
			Utils.Debug("InboxMessage: closing, message exist, openning Inbox");
			Utils.Debug("InboxMessage: Setting openedFromNotification to  "+mOpenedFromNotification);
		}
    	// Reached on every branch, so close() always ends this activity.
    	finish();
	}
}
