package com.melrerel;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.Update;
import com.melrerel.utils.ObjectSerializer;
import com.melrerel.utils.Utils;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The Class Melrerel.
 */
public class Melrerel {

	/** The m client. */
	private static MelrerelClient mClient;

	/**
	 * Setup.
	 *
	 * @param context the context
	 * @param conf the conf
	 */
	public static void Setup(Context context, Configuration conf) {
		MelrerelManager.mContext = context;
		MelrerelManager.mConfiguration = conf;
		
		setAppVersion();
		if (MelrerelManager.getAppId() == 0){
			MelrerelManager.setConfiguration("mailboxTitle", "Inbox");
			MelrerelManager.setConfiguration("RTL", true);
			MelrerelManager.setConfiguration("moreAppsEnabled", false);
			MelrerelManager.setConfiguration("feedbackEnabled", false); 
		 }
		
		Utils.setupLogger();
		
		new Setup().execute();
	}

		
	private static void setAppVersion() {
		if (Configuration.AppVersion == null){
		MelrerelManager.mConfiguration.setAppVersion(MelrerelManager.VERSION_CODE);
		Configuration.setAppClientVersion (MelrerelManager.VERSION);
		}
	}

	
	/**
	 * Checks if is ready.
	 *
	 * @return true, if is ready
	 */
	public static boolean isReady() {
		if (MelrerelManager.mReady == false)
			Utils.Debug("Melrerel is not ready yet!");
		
		return MelrerelManager.mReady;
	}

	/**
	 * On start.
	 */
	public static void onStart() {
		Utils.Debug("onStart is called");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				int trying = 0;
				for (trying = 0; trying < 5; trying++) {
					if (!isReady()) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							Utils.Debug("reportApplicationActive error: failed to sleep while waiting to isReady()");
							Utils.DebugException(e);
						}
						continue;
					}
					try {
						MelrerelManager.reportApplicationActive();
						new Update().execute("Regular");
					} catch (MelrerelClientException e) {
						Utils.DebugException(e);
					}
					break;
				}
				
				if (trying >= 5)
					Utils.Debug("reportApplicationActive error: failed to notify even after 5 times");
				
				return null;
			}
		}.execute();
	}
	
	/**
	 * On stop.
	 */
	public static void onStop() {
		Utils.Debug("onStop is called");
		if (isReady())
			MelrerelManager.setTimeInAppT1();
	}

	/**
	 * Sets the device alias.
	 *
	 * @param alias the alias
	 * @return true, if successful
	 */
	public static boolean setDeviceAlias(String alias) {
		boolean success = true;
		String stored = MelrerelManager.getSharedPreferences().getString("alias", null);
		
		if (stored == null || stored.equals(alias) == false) {
			if (isReady()) {
				JSONObject json = mClient.alias("set", alias);
				success = mClient.getBooleanResult(json);
				
				// Keep in cache only successfully
				if (success)
					success = MelrerelManager.setConfiguration("alias", alias);
				
			} else
				success = false;
		}
		
		return success;
	}

	/**
	 * Removes the device alias.
	 *
	 * @return true, if successful
	 */
	public static boolean removeDeviceAlias() {
		boolean success = false;
		
		if (isReady()) {
			JSONObject json = mClient.alias("remove", null);
			success = mClient.getBooleanResult(json);
			if (success)
				MelrerelManager.removeConfiguration("alias");
		}
		
		return success;
	}
	
	/**
	 * Gets the device alias.
	 *
	 * @return the device alias
	 */
	public static String getDeviceAlias() {
		String alias = null;
		if (isReady()) {
			JSONObject json = mClient.alias("get", null);
			alias = mClient.getStringResult(json);
		}
		
		return alias;
	}
	
	/**
	 * Clean alias cache.
	 *
	 * @return true, if successful
	 */
	public static boolean cleanAliasCache() {
		return MelrerelManager.removeConfiguration("alias");
	}

	/**
	 * Adds the tags to device.
	 *
	 * @param tags the tags
	 * @return true, if successful
	 */
	public static boolean addTagsToDevice(ArrayList<String> tags) {
		boolean success = true;
		String string = MelrerelManager.getSharedPreferences().getString("tags", null);
		
		ArrayList<String> arr = null;
		try {
			arr = (ArrayList<String>) ObjectSerializer.deserialize(string);
		} catch (Exception e) {}
		
		if (arr == null || arr.hashCode() != tags.hashCode()) {
			if (isReady()) {
				JSONObject json = mClient.tag("set", tags);
				success = mClient.getBooleanResult(json);
				
				// Keep in cache only successfully
				if (success)
					success = MelrerelManager.setConfiguration("tags", tags);

			} else
				success = false;
		}
		
		return success;
	}

	/**
	 * Removes the tags from device.
	 *
	 * @param tags the tags
	 * @return true, if successful
	 */
	public static boolean removeTagsFromDevice(ArrayList<String> tags) {
		boolean success = false;
		if (isReady()) {
			JSONObject json = mClient.tag("remove", tags);
			success = mClient.getBooleanResult(json);
			if (success)
				MelrerelManager.removeConfiguration("tags");
		}
		
		return success;
	}
	
	/**
	 * Gets the device tags.
	 *
	 * @return the device tags
	 */
	public static ArrayList<String> getDeviceTags() {
		ArrayList<String> tags = null;
		if (isReady()) {
			JSONObject json = mClient.tag("get");
			if (json != null)
				tags = mClient.getArrayResult(json);
		}
		
		return tags;
	}
	
	/**
	 * Gets the tag list.
	 *
	 * @return the tag list
	 */
	public static ArrayList<String> getTagList() {
		ArrayList<String> tags = null;
		if (isReady()){
			JSONObject json = mClient.tag("tagList");
			if (json != null)
				tags = mClient.getArrayResult(json);
		}
		return tags;
	}
	
	/**
	 * Clean tag cache.
	 *
	 * @return true, if successful
	 */
	public static boolean cleanTagCache() {
		return MelrerelManager.removeConfiguration("tags");
	}
	
	/**
	 * Gets the device os name.
	 *
	 * @return the device os name
	 */
	public static String getDeviceOsName() {
		String osName = null;
		if (isReady())
			osName = mClient.getStringAttribute("osName");

		return osName;
	}

	/**
	 * Gets the device os number.
	 *
	 * @return the device os number
	 */
	public static String getDeviceOsNumber() {
		String osNumber = null;
		if (isReady())
			osNumber = mClient.getStringAttribute("osNumber");

		return osNumber;
	}

	/**
	 * Gets the hardware type.
	 *
	 * @return the hardware type
	 */
	public static String getHardwareType() {
		String hardwareType = null;
		if (isReady())
			hardwareType = mClient.getStringAttribute("hardwareType");

		return hardwareType;
	}

	/**
	 * Gets the device locale.
	 *
	 * @return the device locale
	 */
	public static String getDeviceLocale() {
		String locale = null;
		if (isReady())
			locale = mClient.getStringAttribute("locale");

		return locale;
	}
	
	/**
	 * Gets the device country.
	 *
	 * @return the device country
	 */
	public static String getDeviceCountry() {
		String countryCode = null;
		if (isReady())
			countryCode = mClient.getStringAttribute("countryCode");

		return countryCode;
	}
	
	/**
	 * Gets the device platform.
	 *
	 * @return the device platform
	 */
	public static String getDevicePlatform() {
		String platform = null;
		if (isReady())
			platform = mClient.getStringAttribute("platform");

		return platform;
	}
	/**
	 * Gets the device sdk version.
	 *
	 * @return the device sdk version
	 */
	public static String getDeviceSdkVersion() {
		return MelrerelManager.getAppClientVersion();
	}
	
	/**
	 * Gets the device resolution.
	 *
	 * @return the device resolution
	 */
	public static String getDeviceResolution(){
		String resolution = null;
		if (isReady()){
			resolution =  mClient.getStringAttribute("resolution");
		}
		return resolution;
	}
	/**
	 * Gets the device density.
	 *
	 * @return the device density
	 */
	public static String getDeviceDensity(){
		String density = null;
		if (isReady()){
			density = mClient.getStringAttribute("density");
		}
		return density;
	}
	
	/**
	 * Increase in app payment.
	 *
	 * @param amount the amount by which to increase the payment
	 * @return true, if successful
	 */
	public static boolean increaseInAppPayment(float amount) {
		boolean success = false;
		if (isReady()) {
			success = mClient.assignAttribute("increase", "payment", amount);
		}
		return success;
	}
	
	/**
	 * Increase num product purchased.
	 *
	 * @param numProduct the number by which to increase the purchased products count
	 * @return true, if successful
	 */
	public static boolean increaseNumProductPurchased(int numProduct) {
		boolean success = false;
		if (isReady()) {
			success = mClient.assignAttribute("increase", "numProductPurchased", numProduct);
		}
		return success;
	}
	/**
	 * Gets the in app payment.
	 *
	 * @return the in app payment
	 */
	public static Double getInAppPayment() {
		Double payment = null;
		Object o = null;
		if (isReady()) {
			o = mClient.getAttribute("payment");
			if (o == null) {
				Utils.Log("getInAppPayment: attribute value is null");
			} else if (o instanceof Double) {
				
				payment = (Double) o;
			} else {
				Utils.Log("getInAppPayment: " + o  + " is not a valid float number");
			}
			
		}
		return payment;
	}
	
	/**
	 * Gets the num product purchased.
	 *
	 * @return the num product purchased
	 */
	public static Integer getNumProductPurchased() {
		Object o;
		Integer numProduct = null;
		if (isReady()) {
			o = mClient.getAttribute("numProductPurchased");
			if (o == null) {
				Utils.Log("getNumProductPurchased: attribute value is null");
				
			} else if (o instanceof Integer) {
				numProduct = (Integer) o;
			} else {
				Utils.Log("getNumProductPurchased: " + o  + " is not a valid Integer number");
			}
		}
		return numProduct;
	}
	
   /**
    * Sets the client.
    *
    * @param client the new client
    */
   public static void setClient(MelrerelClient client) {
		  Melrerel.mClient  = client;
	}

	
	public static int getUnreadMessages(){
		return countReadMessages(false);
	}
	
	public static int getReadMessages(){
		return countReadMessages(true);
	}
	
	private static int countReadMessages(boolean read){
		int numRead = 0;
		Cursor c = null;
		
		try {
			QueryBuilder<Message, Long> queryBuilder = MelrerelManager.getHelper().getMessageDao().queryBuilder();
			PreparedQuery<Message> query = queryBuilder.selectColumns("_id").where().eq("read", read).prepare();
			AndroidCompiledStatement stmt = (AndroidCompiledStatement) query.compile(MelrerelManager.getHelper().getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);
			c = stmt.getCursor();
			numRead = c.getCount();
			
		}  catch (SQLException e) {
			Utils.Debug("countReadMessages API: problem: " + e.getMessage());
			Utils.DebugException(e);
		} catch ( IllegalArgumentException e){
			Utils.Debug("countReadMessages problem -IllegalArgumentException:" +  e.getMessage());
			Utils.DebugException(e);
		}
		catch (Exception e) {
			Utils.Debug("countReadMessages problem :" +  e.getMessage());
			Utils.DebugException(e);
		}
		finally{
			if(c != null){
				c.close();
			}
		}
		return numRead;	
	}


}
