/*
 * Lists stored inbox messages in a pull-to-refresh list whose Cursor comes from a loader.
 * InboxCursorLoader queries for messages that are not deleted and not expired, newest id first,
 * and broadcasts the row count; loaderBroadcast uses that count to show or hide the empty-inbox
 * view. broadcastReceiver restarts the loader when an update broadcast arrives. Tapping a row
 * opens InboxMessage, and a long press reveals that row's delete button, whose tag holds the
 * cursor position that deleteItem reads. Both receivers live only between onResume and onPause,
 * and both onResume and a pull-to-refresh start an Update task.
 */
package com.melrerel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.inbox.Delete;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.SimpleCursorLoader;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.melrerel.widgets.PullToRefreshListView;
import com.melrerel.widgets.PullToRefreshListView.OnRefreshListener;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;

/**
 * Inbox Screen
 */
public class Inbox extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private PullToRefreshListView mPullRefreshListView;
	private InboxCursorAdapter mAdapter;

	/**
	 * Read from the intent extras in onCreate; it decides whether onCreate starts an Update and
	 * whether close launches the app's default activity.
	 */
	private boolean mOpenedFromNotification = false;
	/**
	 * Delete button of the row last long-pressed, or null before any long press; while it is
	 * visible, taps and background touches only hide it.
	 */
	Button deleteButton;

	/**
	 * Broadcast received to update the inbox list <b>MELREREL_INBOX_UPDATE</b>
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Restarting loader 0 runs the query in InboxCursorLoader again, and
				// onLoadFinished then swaps the new cursor into the adapter.
				Inbox.this.getSupportLoaderManager().restartLoader(0, null,
						Inbox.this);
			} catch (Exception ex) {
				Utils.DebugException(ex);
			}
		}
	};

	/**
	 * Broadcast received when the Inbox Loader completes <b>MELREREL_INBOX_STATUS</b>
	 */
	private BroadcastReceiver loaderBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A status broadcast without extras throws here, and the exception is only logged.
				int count = intent.getExtras().getInt("count");
				RelativeLayout emptyInboxView = (RelativeLayout) findViewById(MelrerelManager
						.getResourceId("empty_inbox"));

				if (emptyInboxView != null) {
					// Visibility changes only when it differs: a count of 0 shows the empty view,
					// and a count of 3 hides it.
					if (count == 0 && emptyInboxView.getVisibility() != View.VISIBLE)
						emptyInboxView.setVisibility(View.VISIBLE);

					else if (count > 0 && emptyInboxView.getVisibility() != View.GONE)
						emptyInboxView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				Utils.DebugException(ex);
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
    @Override
    public void onCreate(Bundle state) {
		super.onCreate(state);

        //Intent extras telling whether the inbox was opened from a notification
        Bundle extras = getIntent().getExtras();
    	// With no extras the flag stays false, so the inbox counts as opened normally and an
    	// Update runs at the end of onCreate.
    	if (extras != null)
    		mOpenedFromNotification = extras.getBoolean("OPENED_FROM_NOTIFICATION");

    	LayoutInflater mInflater = getLayoutInflater();

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Setting the XML layout
        RelativeLayout inboxLayout = (RelativeLayout) mInflater.inflate(MelrerelManager.getResourceId("inbox_layout"), null);

        // Title and buttons are set up on the inflated layout before it becomes the content view.
        setInboxTitle(inboxLayout);
        setButtons(inboxLayout);

        setContentView(inboxLayout);

        // A touch on the layout background hides any visible delete button; returning true
        // consumes the touch.
        inboxLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (deleteButton != null && deleteButton.getVisibility() == View.VISIBLE)
					deleteButton.setVisibility(View.GONE);
		        return true;
			}
		});
        
		// The adapter starts without a cursor and only shows rows after onLoadFinished supplies
		// one.
		mAdapter = new InboxCursorAdapter(Inbox.this, null, true);
        mPullRefreshListView = (PullToRefreshListView)findViewById(MelrerelManager.getResourceId("inbox_list"));
        mPullRefreshListView.setAdapter(mAdapter);
        
    	// Loader id 0 here is the same id that broadcastReceiver restarts.
    	getSupportLoaderManager().initLoader(0, null, this);
    	
        // On single item click, show the clicked message
        mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {            	
            	// When a delete button is showing, a tap only hides it; when no row has been
            	// long-pressed yet, the message opens straight away.
            	if (deleteButton != null) {
            		if (deleteButton.getVisibility() != View.VISIBLE) {
            			// The tapped row gets pressed colors before the message opens; bindView
            			// sets the normal colors again when the row is bound next.
            			view.setBackgroundResource(MelrerelManager.getResourceId("inbox_message_pressed_backgound_color"));
            			
            			TextView messageTitle =  (TextView)view.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
            			TextView messageDescription =  (TextView)view.findViewById(MelrerelManager.getResourceId("inbox_message_description"));
                		TextView messageDate =  (TextView)view.findViewById(MelrerelManager.getResourceId("inbox_message_date"));

                		messageTitle.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_pressed_color")));
                		messageDescription.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_content_pressed_color")));
                		messageDate.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_content_pressed_color")));
                		
            			Inbox.this.openInboxItem(position-1); // Minus one because there is a header which gets positioned 0        				
            		} else
            			deleteButton.setVisibility(View.GONE);
            	}
            	
            	else{
        			view.setBackgroundResource(MelrerelManager.getResourceId("inbox_message_pressed_backgound_color"));
        			
        			TextView messageTitle =  (TextView)view.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
        			TextView messageDescription =  (TextView)view.findViewById(MelrerelManager.getResourceId("inbox_message_description"));
            		TextView messageDate =  (TextView)view.findViewById(MelrerelManager.getResourceId("inbox_message_date"));

            		messageTitle.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_pressed_color")));
            		messageDescription.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_content_pressed_color")));
            		messageDate.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_content_pressed_color")));
            		
        			Inbox.this.openInboxItem(position-1); // Minus one because there is a header which gets positioned 0
            	}
            }
        });

        // On item long click, show the DELETE button 
        mPullRefreshListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            // If a delete button is visible it is hidden first. Long-pressing that same row shows
            // it again, because showDeleteButton then finds it GONE; long-pressing another row
            // moves the button to that row.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        		if (deleteButton != null) {
            		if (deleteButton.getVisibility() == View.VISIBLE) {
            			deleteButton.setVisibility(View.GONE);
            			Inbox.this.showDeleteButton(view, position-1); // Minus one because there is a header which gets positioned 0        			
            		} else {
            			Inbox.this.showDeleteButton(view, position-1); // Minus one because there is a header which gets positioned 0        			
            		}
        		} else {
        			Inbox.this.showDeleteButton(view, position-1); // Minus one because there is a header which gets positioned 0        			
        		}
        		
        		//Return true so that the click event will not trigger
        		return true;
            }
        });
        
        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener() {
            // Runs GetDataTask, which ends the refresh indicator when it finishes.
            public void onRefresh() {
                // Do work to refresh the list here.
                new GetDataTask().execute();
            }
        });
        
        //In case the inbox was NOT opened from a notification - send an Update to mark the app 
        // state as regular and also update any messages
        if (! mOpenedFromNotification) 
     	   new Update().execute("Regular");
    }

	/**
	 * Opening an inbox item and passing the link to be opened and the message unique ID
	 * @param position - The Cursor position
	 */
	public void openInboxItem(int position) {
		// Moves the adapter's shared cursor, so list position 3 (header at 0) reads cursor row 2
		// and passes its link and _id to InboxMessage.
		Cursor data = mAdapter.getCursor();
		data.moveToPosition(position);
		
		Intent myIntent = new Intent(Inbox.this, InboxMessage.class);
		myIntent.putExtra("url", data.getString(data.getColumnIndex("link")));
		myIntent.putExtra("messageId", data.getLong(data.getColumnIndex("_id")));
		myIntent.putExtra("hasMessage", true);
		
		Inbox.this.startActivity(myIntent);	
	}
	
	/**
	 * Toggles the delete button inside the given row and keeps a reference to it; the tag is
	 * written only when the button is shown, so it always holds the position from the last show.
	 */
	private void showDeleteButton(View view, int position){
		deleteButton = (Button)view.findViewById(MelrerelManager.getResourceId("delete_button"));
		    
		if (deleteButton.getVisibility() == View.VISIBLE) {
			deleteButton.setVisibility(View.GONE);

        } else {
    		deleteButton.setVisibility(View.VISIBLE);
			
			//We are attaching the position to the delete button to get it on press
        	deleteButton.setTag(position);
        }
    }
    
    /**
     * Receives the delete button itself. With a tag of 2 it reads the _id of cursor row 2 and
     * starts a Delete task for it; the button is hidden whether or not a tag was present.
     */
    public void deleteItem(View button) {
		if (button.getTag() == null)
			Utils.Debug("Error: DELETE button was visible without information about the current row. Note: the DELETE Button visibility in the XML must be set to GONE by default");	
		else {	
			int position = (Integer)button.getTag();
			Cursor data = mAdapter.getCursor();
			data.moveToPosition(position);
			
			// The _id column is read as a long and narrowed to int for Delete.
			int messageId = (int)data.getLong(data.getColumnIndex("_id"));	
			new Delete().execute(messageId);
		}
		
		button.setVisibility(View.GONE); 
	}


	/**
	 * Leaves the layout's default title in place when the configured title is null or empty.
	 */
	private void setInboxTitle(RelativeLayout layout){
    	TextView title = (TextView) layout.findViewById(MelrerelManager.getResourceId("inbox_title"));
    	if(title != null){
    		String titleText = MelrerelManager.getInboxTitle();
    		if(titleText != null && titleText.length() > 0)
    			title.setText(titleText);
    	}
    }

    /**
	 * Checks the validity of the inbox buttons and sets their states accordingly
	 */
	private void setButtons(RelativeLayout layout){
		// The button container is hidden when both features are off. When both are on, it is
		// aligned top-left and the separator is shown; when only one is on, its gravity and the
		// separator stay as the layout defines them.
		RelativeLayout buttons = (RelativeLayout) layout.findViewById(MelrerelManager.getResourceId("inbox_buttons"));
		ImageView separator = (ImageView) layout.findViewById(MelrerelManager.getResourceId("separator"));

		if(buttons != null){
			if (! MelrerelManager.isFeedbackEnabled() && ! MelrerelManager.isMoreAppsEnabled())
				buttons.setVisibility(View.GONE);
			else {
				buttons.setVisibility(View.VISIBLE);

				if (MelrerelManager.isFeedbackEnabled() && MelrerelManager.isMoreAppsEnabled()) {
					buttons.setGravity(Gravity.LEFT|Gravity.TOP);

					if (separator != null)
						separator.setVisibility(View.VISIBLE);
				}
			}
		}

		// The individual buttons are set up even when the container is hidden.
		setFeedbackButton(layout);
		setMoreAppsButton(layout);
	}

	/**
	 * Sets the feedback button state according to the global app configuration.
	 * @param layout
	 */
	private void setFeedbackButton(RelativeLayout layout){
		View feedbackButton = layout.findViewById(MelrerelManager.getResourceId("feedback_button"));
		if(feedbackButton != null) {
			if (MelrerelManager.isFeedbackEnabled()) {
				feedbackButton.setVisibility(View.VISIBLE);
				feedbackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((TextView) view).setTextColor(getResources().getColor(MelrerelManager.getResourceId("pressed")));
						openFeedback();
					}
				});
			}
			else
				feedbackButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the more apps button state according to the global app configuration.
	 * @param layout
	 */
	private void setMoreAppsButton(RelativeLayout layout){
		View moreAppsButton = layout.findViewById(MelrerelManager.getResourceId("moreapps_button"));
		if(moreAppsButton != null){
			if(MelrerelManager.isMoreAppsEnabled()) {
				moreAppsButton.setVisibility(View.VISIBLE);
				moreAppsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((TextView) view).setTextColor(getResources().getColor(MelrerelManager.getResourceId("pressed")));
						openMoreApps();
					}
				});
			}
			else
				moreAppsButton.setVisibility(View.GONE);
		}
	}

    /**
     * Opens the Feedback screen 
     */
    public void openFeedback(){
		Intent myIntent = new Intent(Inbox.this, Feedback.class);
		Inbox.this.startActivity(myIntent);
    }
    
    /**
     * Opens the MoreApps screen 
     */
    public void openMoreApps(){
		Intent myIntent = new Intent(Inbox.this, MoreApps.class);
		Inbox.this.startActivity(myIntent);
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored; every load uses the shared database helper.
		return new InboxCursorLoader(Inbox.this, MelrerelManager.getHelper());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor gives back the previous cursor without closing it, so this method does not
		// close it either.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaching the cursor stops the adapter from reading a cursor the loader has reset.
		mAdapter.swapCursor(null);
	}
		
	   @Override
	    public void onResume(){
	    	super.onResume();

	        //Register on MELREREL_INBOX_UPDATE action for new messages
	        registerReceiver(broadcastReceiver, new IntentFilter("MELREREL_INBOX_UPDATE"));
	        registerReceiver(loaderBroadcast, new IntentFilter("MELREREL_INBOX_STATUS"));
	        
	        //Reload the broadcast in case the cursor is backed
	        if(mAdapter != null && mAdapter.getCursor() != null){
	        	// Sends the current row count again, because the loader's own status broadcast may
	        	// have arrived while loaderBroadcast was unregistered; this keeps the empty view
	        	// in line with the cursor.
	        	Intent inboxIntent = new Intent("MELREREL_INBOX_STATUS");
	        	inboxIntent.putExtra("count", mAdapter.getCursor().getCount());
	        	MelrerelManager.getContext().sendBroadcast(inboxIntent);
	        }
	        
	        //Get new messages from the server
	        new Update().execute("Regular");
	    }
	    
	    @Override
	    public void onPause(){
	    	super.onPause();
	    	
	    	//Unregister MELREREL_INBOX_UPDATE
	    	unregisterReceiver(broadcastReceiver);
	    	unregisterReceiver(loaderBroadcast);
	    }
	    
	    @Override
	    public void onBackPressed() {	    	
		     close(null);
	    }

	    /**
	     * Closing the inbox activity
	     * @param view
	     */
	    public void close(View view){   	
	    	Utils.Debug("Inbox: closing, openedFromNotification is  " + mOpenedFromNotification);
	    	
	    	if (mOpenedFromNotification) {
	       	  	// The class name is started in this app's package. If it is null, nothing is
	       	  	// started and the inbox simply finishes.
	       	  	String packageName = Configuration.GetAppDefaultActivityClass();
		    	if (packageName != null) {
		    		Utils.Debug("Inbox: openning activity class " + packageName);
		            Intent backIntent = new Intent();
		            backIntent.setClassName(this, packageName);
		            startActivity(backIntent);
		    	}
	    	}

	    	finish();
	    }
	    
		/**
		 * PullToRefresh Task, updating messages and adapter
		 */
	    private class GetDataTask extends AsyncTask<Void, Void, Void> {

	    	/**
	    	 * Starts an Update and then waits one second before onPostExecute refreshes the list;
	    	 * an interrupt only ends the wait early.
	    	 */
	    	@Override
	        protected Void doInBackground(Void... params) {
	            // Triggers an update and waits a moment before refreshing the list
	    		new Update().execute("Regular");
	            try {
	                Thread.sleep(1000);
	            } catch (InterruptedException e) {        
	            }
	            return null;
	        }
	    	
	        @Override
	        protected void onPostExecute(Void result) {
	            // Rebinds the visible rows against the current cursor and then ends the
	            // pull-to-refresh indicator.
	            mAdapter.notifyDataSetChanged();
	            mPullRefreshListView.onRefreshComplete();
	        }
	    }
	    
	    /**
	     * Inbox Cursor Adapter
	     */
	    public final class InboxCursorAdapter extends CursorAdapter {
	        private Context mContext;


	        /**
	         * Caches a row's views so bindView does not have to look them up again; newView stores
	         * it as the view's tag.
	         */
	        public class ViewHolder {
	        	RelativeLayout messageLayout;
	            TextView messageTitle;
	            TextView messageDescription;
	            TextView messageDate;
	            View deleteButton;
	        }

	        public InboxCursorAdapter(Context context, Cursor c, int flags) {
	            super(context, c, flags);
	            mContext = context;	       
	        }
	        
	    	public InboxCursorAdapter(Context context, Cursor c, boolean autoRequery) {
	            super(context, c, autoRequery);
	            mContext = context;
	        }
	    	

	    	@Override
	        public View newView(Context context, Cursor cursor, ViewGroup parent) {      	
	    		// The row layout comes from MelrerelManager.getInboxListItemView. It is inflated
	    		// against the parent for layout parameters but not attached to it, as adapters
	    		// require.
	    		View view = LayoutInflater.from(mContext).inflate(MelrerelManager.getInboxListItemView(), parent, false);                                    
	           
	    		ViewHolder holder = new ViewHolder();

	    		holder.messageDate =  (TextView)view.findViewById(MelrerelManager.getResourceId("inbox_message_date"));
	        	holder.messageTitle =  (TextView)view.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
	        	holder.messageDescription =  (TextView)view.findViewById(MelrerelManager.getResourceId("inbox_message_description"));
	        	holder.messageLayout =  (RelativeLayout)view.findViewById(MelrerelManager.getResourceId("inbox_message_layout"));
	        	holder.deleteButton = view.findViewById(MelrerelManager.getResourceId("delete_button"));

	        	view.setTag(holder);
	            
	            return view;
	        }

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				ViewHolder holder = (ViewHolder) view.getTag();
				// Only _id is read from the cursor; the full Message is loaded through the DAO. If
				// that throws SQLException, the row keeps whatever a recycled view showed before.
				final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
				// A recycled row shows no delete button that a long press showed for another message.
				holder.deleteButton.setVisibility(View.GONE);

				try {
					Message msg = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
					
					//Add the date to display to the holder
					Date date = msg.getPostDate();
					String dateText = getDateText(date);
					
					holder.messageDate.setText(dateText);
					holder.messageTitle.setText(msg.getTitle());
					holder.messageDescription.setText(msg.getDescription());
					// Read messages get the read colors and a normal typeface, and unread ones get
					// bold text. Both branches set every view, so a recycled row keeps no style
					// from its last message.
					if(msg.isRead()) {
						holder.messageTitle.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_read_color")));
						holder.messageTitle.setTypeface(null, Typeface.NORMAL);
						
						holder.messageDescription.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_content_read_color")));
						holder.messageDescription.setTypeface(null, Typeface.NORMAL);
						
						holder.messageDate.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_content_read_color")));
						holder.messageLayout.setBackgroundResource(MelrerelManager.getResourceId("inbox_message_read_backgound_color"));
					}
					else {
						holder.messageTitle.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_unread_color")));
						holder.messageTitle.setTypeface(null, Typeface.BOLD);
						
						holder.messageDescription.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_unread_color")));
						holder.messageDescription.setTypeface(null, Typeface.BOLD);
							
						holder.messageDate.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_unread_color")));
						holder.messageLayout.setBackgroundResource(MelrerelManager.getResourceId("inbox_message_unread_backgound_color"));
					}
				} catch (SQLException e) {			
					Utils.Debug("Inbox failure, failed to load message with ID " + messageId);
					Utils.DebugException(e);
				}
			}
			
			/**
			 * Compares the day/month/year strings of the post date and the device's current time.
			 * A message from today shows only the time, such as 2:05PM, and an older one shows its
			 * day/month/year string. The server time difference is not applied here.
			 */
			private String getDateText(Date date){
				
	            android.text.format.DateFormat.getDateFormat(MelrerelManager.getContext());
	            
	            //Get the device's current time
	            Date deviceNow = new Date();

	            String dateText = ""; 
	            //Same day - show the time only
	            if (android.text.format.DateFormat.format("dd/MM/yy", date).toString().compareTo(
	            		android.text.format.DateFormat.format("dd/MM/yy", deviceNow).toString()) == 0)

	                dateText = android.text.format.DateFormat.format("h:mmaa", date).toString();

	            //Otherwise show the date
	            else
	                dateText = android.text.format.DateFormat.format("dd/MM/yy", date).toString();
	            
	            return dateText;
			}
			
	    }
	    
	    /**
	     * Static, so the loader holds no reference to the Inbox activity.
	     */
	    public static final class InboxCursorLoader extends SimpleCursorLoader {

	        private DatabaseHelper mHelper;

	        public InboxCursorLoader(Context context, DatabaseHelper helper) {
	            super(context);
	            mHelper = helper;
	        }

	        @Override
	        public Cursor loadInBackground() {
	            Cursor cursor = null; 

	            QueryBuilder<Message, Long> queryBuilder = mHelper.getMessageDao().queryBuilder();
				// The stored difference is added to the device clock. A value of 60000 moves "now"
				// one minute ahead, and the default 0 leaves the device time unchanged.
				long diffTime = MelrerelManager.getSharedPreferences().getLong("SERVER_DEVICE_TIME_DIFF", 0); // get time diff in milliseconds
				
				Date now = new Date();
				if (diffTime != 0L) {
					now = new Date(now.getTime() + diffTime);
				}
				
	            try {
					// A message expiring in one hour passes the ge test, and one whose expiration
					// is already before "now" is left out; an expiration of Date(0) always passes.
					Where<Message, Long> orderBuilderWhere = queryBuilder.where();		
					//Message that were NOT deleted and had NO expiration date or a back-end time is older than the message time
					orderBuilderWhere.and(orderBuilderWhere.ne("deleted", true), 
							orderBuilderWhere.or(orderBuilderWhere.eq("expiration", new Date(0L)),
									orderBuilderWhere.ge("expiration", now)));
					
	            	queryBuilder.orderBy("_id", false); //DESC ORDER
					
	            	try {
		            	PreparedQuery<Message> preparedQuery = queryBuilder.prepare();
		            	// Compiles the ORMLite query on a read-only connection and takes the
		            	// Android cursor from it directly. This cursor includes the _id column
		            	// that CursorAdapter requires.
		            	AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) preparedQuery.compile(mHelper.getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);
		            	cursor = compiledStatement.getCursor();
		            	
		            	Intent inboxIntent = new Intent("MELREREL_INBOX_STATUS");
		            	// This count drives the empty-inbox view through loaderBroadcast.
		            	inboxIntent.putExtra("count", cursor.getCount());
		            	MelrerelManager.getContext().sendBroadcast(inboxIntent);
	            	} 
	            	catch (SQLException ex) {
						Utils.DebugException(ex);
					}
				} catch (SQLException ex) {
					Utils.Debug("Inbox messages query problem - bad SQL query");
					Utils.DebugException(ex);
				}
	            
	            // Returns null if either SQL step failed, which leaves the list with no rows.
	            return cursor;
	        }
	    }
}
