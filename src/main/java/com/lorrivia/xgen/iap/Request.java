package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>An object used to pass basic information down to the
 * Android Store, giving the Android Store a correlation ID,
 * Package Name and package signature.</p>
 *
 */
public class Request {
	private int iapRequestId;  // Keeps track of the outgoing calls to the Android Store
	private String packageName; // Package name of the requesting application
	private String signature; // The package signature
	/**
	 * <p>A request to the App Store.</p>
	 * 
	 * @param iapRequestId
	 * <p>A number use to keep track of requests and their callbacks. As
	 * this number is returned when the rest of the information obtained with this
	 * request is passed back in the callback.</p>
	 * @param packageName
	 * <p>The name of the application package requesting App Store data.</p>
	 * @param signature
	 * <p>The signature of the requesting package.</p>
	 */
	public Request(int iapRequestId, String packageName, String signature) {
		this.iapRequestId = iapRequestId;
		this.packageName = packageName;
		this.signature = signature;
	}
	
	public int getIapRequestId() {
		return iapRequestId;
	}
	
	protected void setIapRequestId(int iapRequestId) {
		this.iapRequestId = iapRequestId;
	}
	public String getPackageName() {
		return packageName;
	}
	
	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	protected String getSignature() {
		return signature;
	}

	protected void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * <p>Returns a JSON String representation of this object</p>
	 */
	protected String toJSONString() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("iapRequestId", iapRequestId);
		jsonObject.put("packageName", packageName);
		jsonObject.put("signature", signature);
		
		return jsonObject.toString();
	}
	
	@Override
	public String toString() {
		try {
			return toJSONString();
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		
		return "Request [iapRequestId=" + iapRequestId
				+ ", packageName=" + packageName + "]";
	}
}
