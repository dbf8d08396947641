package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("DefaultLocale")
public class MelrerelManager{

	private final static String TAG = "MelrerelManager";
	static Context mContext = null;
	/*
	 * Keys for shared preferences.
	 */
	public static final String INBOX_STATUS = "MELREREL_INBOX_STATUS";
	public final static String INBOX_UPDATED = "MELREREL_INBOX_UPDATE";
	public final static String REGISTERED_ON_MELREREL = "REGISTERED_ON_MELREREL";
	public final static String LAYOUT_PREFIX = "melrerel";
	public final static String LAYOUT_DEFAULT_PREFIX = "default";
	public final static String LAYOUT_CUSTOM_PREFIX = "custom";

	private static Melrerel mApi = null;
	
	public static final String VERSION = "1.23";
	public static final int VERSION_CODE = 6;
	
	/**
	 * Connection timeout in milliseconds
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	
	/**
	 * Message loading max number of tries
	 */
	private static final int MESSAGE_LOAD_TRY_NUMBER = 3;
	
	/**
	 * The time to wait between messages load tries in milliseconds
	 */
	private static final int MESSAGE_LOAD_TRY_WAIT = 1000;
	
	private static MelrerelClient client;
	
	static Configuration mConfiguration;

	static Context mSDKContext;
	
	static HashMap<String, Integer> layoutResources = new HashMap<String, Integer>();
	
	private static boolean DEBUG = false;

	public static boolean isDebug() {
		return DEBUG;
	}

	public static boolean setDebug(boolean d) {
		boolean d_old = DEBUG;
		DEBUG = d;
		return d_old;
	}

	/**
	 * The base url for Melrerel services
	 */
	public static String baseUrl = "https://saas.melrerel.com/";
	
	// Paths under baseUrl, joined to it when used
	private static String url = "api/";
	public static  String feedbackUrl = "AppBoxWebClient/feedback/feedback.aspx";
	public static  String moreAppsUrl = "/MoreApps/";

	static boolean mReady=false;


	/**
	 * Creates a notification
	 * @param id The id of the notification in the device.
	 * @param title The title of the notification.
	 * @param tickerText The ticker text when the notification appears. The description is used if it is null.
	 * @param description The description of the notification.
	 * @param soundResource Sound resource to be played when notification arrives, if sound behavior is enabled and sound resource provided
	 * @param intent The intent that will be invoked when the notification is clicked. 
	 */
	@SuppressLint("DefaultLocale")
	public static void SendNotification( long id, String title, String tickerText, String description, String soundResource, Intent intent )
	{
		final String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);                

		long when = System.currentTimeMillis();
		
		String notificationTicker = tickerText;
		if (notificationTicker == null)
		{
			notificationTicker = description;
		}

		Notification notification = new Notification(MelrerelManager.getResourceId("icon"), notificationTicker, when);

		Context ctx = mContext.getApplicationContext();

		// Setting the intent action to be unique, so it will always be different
		intent.setAction(Long.toString(System.currentTimeMillis()));

		intent.putExtra("OPENED_FROM_NOTIFICATION", true); // Mark as opened from notification

		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(ctx, title, description, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if ( isSoundEnabled() )
		{ 
			if ( soundResource != null )
			{
				String s = soundResource.toLowerCase();	// Convert to lower case since all resource items must be lower case
				if ( s.contains(".") ) {	// If there's a file extension
					// Remove extension from file name
					s = s.substring(0, s.lastIndexOf('.')).toLowerCase();
				}

				Uri path = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + "raw/" + s);
				notification.sound = path;
			}
			
		}

		if ( isVibrateEnabled() )
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		// Use the id as the notification identifier, to enable overriding of old messages
		mNotificationManager.notify( (int)id, notification);
	}	

	public static String getmAppSecret() {
		return Configuration.GetAppSecretKey();
	}

	public static String GetUrl() {return baseUrl + url;}
	
	protected static boolean getLayoutIds()
	{
		boolean result = true;
		try
		{
			//resources for fragments
			getIdentifier("inbox_list_item_view", "layout");
			
			getIdentifier("feedback_layout", "layout");
			getIdentifier("feedback_progress_bar", "id");
			getIdentifier("feedback_webview", "id");
			getIdentifier("feedback_error_message", "id");
			
			getIdentifier("moreapps_layout", "layout");
			getIdentifier("moreapps_progress_bar", "id");
			getIdentifier("moreapps_webview", "id");
			getIdentifier("moreapps_error_message", "id");
			
			getIdentifier("inbox_message", "layout");
			getIdentifier("inbox_message_progress_bar", "id");
			getIdentifier("inbox_message_error_message", "id");
			getIdentifier("inbox_message_webview", "id");
			
			getIdentifier("inbox_layout", "layout");
			getIdentifier("inbox_list", "id");
			getIdentifier("delete_button", "id");
			getIdentifier("inbox_title", "id");
			getIdentifier("inbox_message_date", "id");
			getIdentifier("inbox_message_title", "id");
			getIdentifier("inbox_message_description", "id");
			getIdentifier("inbox_message_layout", "id");
			getIdentifier("inbox_message_read_color", "color");
			
			getIdentifier("inbox_message_read_backgound_color", "color");
			getIdentifier("inbox_message_content_read_color", "color");
			
			getIdentifier("inbox_message_unread_color", "color");
			getIdentifier("inbox_message_unread_backgound_color", "color");
			getIdentifier("inbox_message_content_unread_color", "color");
			
			getIdentifier("inbox_message_pressed_color", "color");
			getIdentifier("inbox_message_pressed_backgound_color", "color");
			getIdentifier("inbox_message_content_pressed_color", "color");
			
			getIdentifier("empty_inbox", "id");
			getIdentifier("icon", "drawable");
			
			getIdentifier("pull_to_refresh_header", "layout");
			getIdentifier("pull_to_refresh_progress", "id");
			getIdentifier("pull_to_refresh_image", "id");
			getIdentifier("pull_to_refresh_text", "id");
			getIdentifier("pull_to_refresh_updated_at", "id");
			
			getSimpleIdentifier("app_name", "string");
			getSimpleIdentifier("inbox_buttons", "id");
			getSimpleIdentifier("separator", "id");
			getSimpleIdentifier("feedback_button", "id");
			getSimpleIdentifier("moreapps_button", "id");
			getSimpleIdentifier("pressed", "color");
			
		}
		catch(IdentifierNotFoundException e)
		{
			Utils.Log("Melrerel layout problem. Could not find resource from type " + e.type +" named " + e.id);
			Utils.Log("Please read documentation regarding to resources requirements");
			result = false;
		}
		return result;
	}
	
	/**
	 * Simply get the identification integer of the given type, from the Android resources. Throws IdentifierNotFoundException() if not found !
	 * @param suffix the resource name
	 * @param defType i.e. layout, id, etc.
	 * @return the integer identifier of requested name
	 * @throws IdentifierNotFoundException
	 */
	private static int getSimpleIdentifier(String suffix, String defType) throws IdentifierNotFoundException {
		Resources resources = getContext().getResources();
		int result = resources.getIdentifier(suffix, defType, MelrerelManager.getContext().getPackageName());
		if(result == 0)
		{
			throw new IdentifierNotFoundException("Identifier not found",suffix,defType);
		}
		layoutResources.put(suffix,result);
		return result;
	}
	
	/**
	 * Get the identification integer of the given type from the Android resources. First searchs for custom layout resources, then Melrerel defaults Throws IdentifierNotFoundException() if not found !
	 * @param suffix the resource name without the Melrerel prefix
	 * @param defType i.e. layout, id, etc.
	 * @return the integer identifier of requested name
	 * @throws IdentifierNotFoundException
	 */
	private static int getIdentifier(String suffix, String defType) throws IdentifierNotFoundException {
		String defaultString = MelrerelManager.LAYOUT_PREFIX + "_" + MelrerelManager.LAYOUT_DEFAULT_PREFIX + "_" + suffix;
		String customString  = MelrerelManager.LAYOUT_PREFIX + "_" + MelrerelManager.LAYOUT_CUSTOM_PREFIX + "_" + suffix;
		Resources resources = getContext().getResources();
		int result = resources.getIdentifier(customString, defType, MelrerelManager.getContext().getPackageName());
		if(result == 0)
		{
			result = resources.getIdentifier(defaultString, defType, MelrerelManager.getContext().getPackageName());
		}
		if(result == 0)
		{
			throw new IdentifierNotFoundException("Identifier not found", suffix,defType);
		}
		layoutResources.put(suffix,result);
		return result;
	}

	/**
	 * Get the resource identifier stored for the given key, loading the layout ids if needed.
	 * @param key The string name of the resource.
	 * @return The identifier of the specified key if found, null otherwise.
	 */
	public static Integer getResourceId(String key){
		Integer result = null;
		if(MelrerelManager.layoutResources.containsKey(key) && MelrerelManager.layoutResources.get(key) != null)
		{
			result = MelrerelManager.layoutResources.get(key);
		}
		else
		{
			//try to get resource from the layout.xml files
			MelrerelManager.getLayoutIds();
			if(MelrerelManager.layoutResources.containsKey(key) && MelrerelManager.layoutResources.get(key) != null)
			{
				result = MelrerelManager.layoutResources.get(key);
			}
			else
			{
				result = null;
			}			
		}
		
		return result;
	}

	/**
	* Re-registers the device in Melrerel server only if there is some change to any of the
	* registration values or there was an update of the installation files.
	* @throws MelrerelClientException
	*/
	public static boolean reRegisterDevice() throws MelrerelClientException {
		
		boolean result = true;
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		
		SharedPreferences pref = getSharedPreferences();
		
		if (pref.getBoolean(REGISTERED_ON_MELREREL,false)) {
			String key = pref.getString("registration_values_key","");
			String pt = pref.getString("registration_values_pt","");
			String apv = pref.getString("registration_values_apv","");
			String apcv = pref.getString("registration_values_apcv","");
			String ht = pref.getString("registration_values_ht","");
			String onm = pref.getString("registration_values_onm","");
			Integer onu = pref.getInt("registration_values_onu",0);
			String cl = pref.getString("registration_values_cl","");
			String tzn = pref.getString("registration_values_tzn","");
			Integer tzs = pref.getInt("registration_values_tzs",0);
			String platform = pref.getString("registration_values_platform","");
			String resolution = pref.getString("registration_values_resolution", "");
			Integer density = pref.getInt("registration_values_density",0);
			boolean isPushEnabled = pref.getBoolean("registration_values_doPush", true);
			boolean isSoundEnabled = pref.getBoolean("registration_values_doSound", true);
			boolean isVibrateEnabled = pref.getBoolean("registration_values_doVib", true);
			
			String regId = GCMRegistrar.getRegistrationId(getContext());
			
			String newResolution = new StringBuilder()
					.append(metrics.widthPixels)
					.append("x")
					.append(metrics.heightPixels)
					.toString();

		    long lastRegistrationTime = getSharedPreferences().getLong("registration_values_timestamp", 0);

		    long lastFilesUpdateTime = 0;

			// Get package file timestamp
			PackageManager pm = getContext().getPackageManager(); 
			try { 
			    ApplicationInfo appInfo = pm.getApplicationInfo(getContext().getPackageName(), 0); 
			    String appFile = appInfo.sourceDir; 
			    lastFilesUpdateTime = new File(appFile).lastModified(); // Epoch Time
			    
			} catch (PackageManager.NameNotFoundException e) {
				// If no file can be found, re-register in order be on the safe side ...
				Utils.Debug("reRegisterDevice error: failed to get package file timestamp, hence re-registration will occour");
				Utils.DebugException(e);
				lastRegistrationTime = 0;
			}
		    
			if ( lastRegistrationTime == 0
					  || lastFilesUpdateTime > lastRegistrationTime 
					  || !key.equals(MelrerelManager.getDeviceID())
					  || !pt.equals(regId)
					  || !apv.equals(MelrerelManager.getAppVersion())
					  || !apcv.equals(MelrerelManager.getAppClientVersion())
					  || !ht.equals(android.os.Build.MODEL)
					  || !onm.equals(android.os.Build.VERSION.RELEASE)
					  || android.os.Build.VERSION.SDK_INT != onu.intValue() 
					  || !cl.equals(locale.toString())
					  || !tzn.equals(timezone.getID())
					  || timezone.getOffset(System.currentTimeMillis())/1000 != tzs.intValue()
					  || !"Android".equals(platform)
					  || !newResolution.equals(resolution)
					  || metrics.densityDpi != density.intValue()
					  || isPushEnabled != isPushEnabled()
					  || isSoundEnabled != isSoundEnabled()
					  || isVibrateEnabled != isVibrateEnabled()) {
				result = false;
				Utils.Debug("reRegisterDevice due to change in registration values or update of installation files");
				if (getClient() != null) {
					result = getClient().registerDevice(regId);
				}
			}
		}
		
		return result;
	}
	
	/**
	* Checks whether 12 hours have passed from last configuration update from server or not.
	* @return true if 12 hours were passed from last configuration update or no update was saved, false otherwise
	*/
	public static boolean timeToUpdateConfiguration() {
		boolean timeToUpdate = false;
		
		long now = new Date().getTime();

	    long lastConfigurationUpdate = MelrerelManager.getSharedPreferences().getLong("configuration_values_timestamp", 0);

	    if ( now - lastConfigurationUpdate > 1000*60*60*12 ) {	// If last update was more then 12 hours ago
	    	timeToUpdate = true;
	    }
		
	    return timeToUpdate;
	   
	}
	
	private static long mOldTimeInAppT1 = 0;
	private static long mOldTimeInAppT0 = 0;
	private static DatabaseHelper databaseHelper = null;

	/**
	 * Gets the sender id for GCM messages.
	 * @return The sender id as saved in the shared preferences. Empty if not found.
	 */
	public static String getSenderId(){
		String senderId = null;
		if(MelrerelManager.getSharedPreferences() != null){
			senderId = MelrerelManager.getSharedPreferences().getString("projectId", "");
		}
		Utils.Debug("DEBUG - getSenderId1 = " + senderId);
		return senderId;
	}
	
	/**
	 * Gets the sender id for GCM messages with given context.
	 * @return The sender id as saved in the shared preferences. Empty if not found.
	 */
	public static String getSenderId(Context context){
		String senderId = MelrerelManager.getSharedPreferences(context).getString("projectId", "");
		Utils.Debug("DEBUG - getSenderId2 = " + senderId);
		return senderId;
	}
	
	/**
	 * Gets the SharedPreferences where app configuration values are saved, and keeps the given context.
	 * @return The shared preferences with mode MODE_PRIVATE.
	 */
	public static SharedPreferences getSharedPreferences(Context context)
	{
		mContext = context;
		return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences getSharedPreferences()
	{
		return  mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Gets the Context of the application.
	 * @return The Context object which initiated the SDK.
	 */
	public static Context getContext() {
		return mContext;
	}
	
	/**
	 * Gets the Feedback url.
	 * @return The Feedback url.
	 */
	public static String getFeedbackUrl(){
		return baseUrl + feedbackUrl;
	}

	/**
	 * Gets the More Apps url.
	 * @return The More Apps url.
	 */
	public static String getMoreAppsUrl(){
		return baseUrl + moreAppsUrl;
	}
	
	public static long getAppInboxMessageTimeout() {
		return Configuration.GetAppInboxMessageTimeout();
	}
	
	public static String getAppSDKId() {
		return Configuration.GetAppSDKKey();
	}
	
	/**
	 * Gets the application version, configured by the developer.
	 * @return Application version string.
	 */
	public static String getAppVersion() {
		return Configuration.GetAppVersion();
	}     
	
	/**
	 * Gets the client version of the application.
	 * @return The client version string of the application.
	 */
	public static String getAppClientVersion() {
		return Configuration.getAppClientVersion();
	}     

	public static int getInboxListItemView() {
		return MelrerelManager.getResourceId("inbox_list_item_view");
	}
	
	public static boolean getServerApplicationConfiguration() throws MelrerelClientException {
		return mConfiguration.getServerConfiguration();
	}

	/**
	 * Sets a configuration value
	 * @param key the configuration key
	 * @param value the configuration value can be only: String, Boolean, Integer, Long, ArrayList
	 * @return True if the configuration was set, false otherwise.
	 */
	static public boolean setConfiguration(String key, Object value) {
		boolean result = true;
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		if (value instanceof String) {
			String stringValue = (String)value;
			editor.putString(key, stringValue);
		}
		else if (value instanceof Boolean) {
			boolean booleanValue = (Boolean)value;
			editor.putBoolean(key, booleanValue);
		}
		else if (value instanceof Integer) {
			int intValue = (Integer)value;
			editor.putInt(key, intValue);
		}
		else if (value instanceof Long) {
			long longValue = (Long)value;
			editor.putLong(key, longValue);
		}
		else if (value instanceof ArrayList) {
			try {
				@SuppressWarnings("unchecked")
				String stringValue = ObjectSerializer.serialize((ArrayList<String>) value);
				editor.putString(key, stringValue);
			} catch (IOException e) {
				Utils.Log("Failed saving ArrayList in setConfiguration");
				result = false;
			}
		}
		else { result = false; }
		
		if (result) { result = editor.commit(); }	// Only invoked upon success

		return result;
	}
	
	/**
	 * Removes a configuration value from the local application configuration. 
	 * This will be a simple way to reset and delete the configuration values 
	 * @param key
	 * @return true if removes the key otherwise false
	 */
	static public boolean removeConfiguration(String key){		
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);		
		return editor.commit();
	}
	
	public static Long getAppId() {

		return getSharedPreferences().getLong("AppID", 0 );
	}
	
	public static String getInboxTitle() {
		return getSharedPreferences().getString("mailboxTitle", "" );
	}
	
	public static boolean isFeedbackEnabled() {
		return getSharedPreferences().getBoolean("feedbackEnabled", false);
	}
	
	public static boolean isMoreAppsEnabled() {
		return getSharedPreferences().getBoolean("moreAppsEnabled", false);
	}


	public static String getDeviceID()
	{		
		String ANDROID_ID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		return ANDROID_ID!=null? ANDROID_ID : "";
	}

	public static Melrerel getApi() { return mApi; }

	public static DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	public static void setReady(Boolean result){
		mReady = result;
	}

	public static void setTimeInAppT0(){
		setTimeInApp("TimeInAppT0");
		Utils.Debug("Set start time to " + getSharedPreferences().getLong("TimeInAppT0", 0));
	}

	public static void setTimeInAppT1(){
		setTimeInApp("TimeInAppT1");
		Utils.Debug("Set stop time to " + getSharedPreferences().getLong("TimeInAppT1", 0));
	}
	
	public static void setTimeInApp(String key){
		Date date = new Date();
		long longValue = date.getTime();
		MelrerelManager.setConfiguration(key, longValue);
	}

	public static void getOldTimeInApp(){
		mOldTimeInAppT0 = getSharedPreferences().getLong("TimeInAppT0", 0);
		mOldTimeInAppT1 = getSharedPreferences().getLong("TimeInAppT1", 0);
		Utils.Debug("loaded t0 = " + mOldTimeInAppT0 + ", t1 = " + mOldTimeInAppT1);
	}
	
	public static String getAppName()
	{
		String result = "";
		try
		{
			result = getContext().getResources().getString(getResourceId("app_name"));
		} catch (NullPointerException e) {			
			Log.e(TAG, String.valueOf(e.getMessage()));
			return "";
		}	
		return result;
	}
	
	/**
	 * Interaction code which sends a single message of device being in the "ACTIVE" state to Melrerel server.
	 * @throws MelrerelClientException
	 */
	public static boolean reportApplicationActive() throws MelrerelClientException {

        MelrerelManager.getOldTimeInApp();
        MelrerelManager.setTimeInAppT0();//mark the start time

        long timeInApp = MelrerelManager.mOldTimeInAppT1 - MelrerelManager.mOldTimeInAppT0;

        Utils.Debug("Calculated time in app from : mOldTimeInAppT1 = " + MelrerelManager.mOldTimeInAppT1 + ", mOldTimeInAppT0 = " + MelrerelManager.mOldTimeInAppT0 + ", timeInApp = " + timeInApp);

        if (MelrerelManager.mOldTimeInAppT1 == 0 || MelrerelManager.mOldTimeInAppT0 == 0 || timeInApp < 0){
      	  timeInApp = 0;
        }
		return getClient().reportApplicationActive(timeInApp);
	}	
	
	public static boolean isPushEnabled() {
		return getSharedPreferences().getBoolean("pushEnabled", true);
	}

	public static boolean isSoundEnabled() {
		return getSharedPreferences().getBoolean("soundEnabled", true);
	}
	
	
	public static boolean isVibrateEnabled() {
		return getSharedPreferences().getBoolean("vibrateEnabled", true);
	}
	
	/**
	 * Interaction code which sets whether push is enabled or disabled for the device.
	 * @param value
	 */
	
	public void SetPushEnabled(boolean value) {
		MelrerelManager.setConfiguration("pushEnabled", value);
	}
	
	/**
	 * Interaction code which sets whether sound is enabled or disabled for the device.
	 * @param value
	 */
	public void SetSoundEnabled(boolean value) {		
		MelrerelManager.setConfiguration("soundEnabled", value );
	}
	
	/**
	 * Interaction code which sets whether vibrate is enabled or disabled for the device.
	 * @param value
	 */
	public void SetVibrateEnabled(boolean value) {		
		MelrerelManager.setConfiguration("vibrateEnabled", value );
	}	
	
	public static MelrerelClient getClient() throws MelrerelClientException {
		if(client == null)
			throw new MelrerelClientException();
		else
			return client;
	}
	
	public static void setClient(MelrerelClient client) {
		MelrerelManager.client = client;
	}
	
	public static int getConnectionTimeout(){
		return CONNECTION_TIMEOUT;
	}
	
	public static int getMessageLoadTries(){
		return MESSAGE_LOAD_TRY_NUMBER;
	}
	
	public static int getMessageLoadWait(){
		return MESSAGE_LOAD_TRY_WAIT;
	}

}
