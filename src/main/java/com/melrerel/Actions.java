package com.melrerel;

/**
 * Constants for all actions in Melrerel SDK.
 */
public class Actions {


	/** The get server time. */
	public static final String GET_SERVER_TIME = "getServerTime";
	
	/** The register device. */
	public static final String REGISTER_DEVICE = "RegisterDevice";
	
	/** The reportdevice push open. */
     public static final String REPORT_DEVICE_PUSH_OPEN = "ReportDevicePushOpen";
	
	/** The reportdevice message action open. */
    public static final String REPORT_DEVICE_MESSAGE_ACTION_OPEN = "ReportDeviceMessageActionOpen";
	
	/** The report application active. */
	public static final String REPORT_APPLICATION_ACTIVE = "ReportApplicationActive";
	
	/** The get device messages. */
	public static final String GET_DEVICE_MESSAGES = "getDeviceMessages";
	
	/** The get application config. */
	public static final String GET_APPLICATION_CONFIGURATION = "getApplicationConfiguration";
	
	/** The change device id. */
	public static final String CHANGE_DEVICE_ID = "ChangeDeviceID";
	
	
	
	
	// Device API
	/** The Constant TAG. */
	public static final String TAG = "tag";

	/** The Constant ALIAS. */
	public static final String ALIAS = "alias";

	/** The Constant ATTRIBUTE. */
	public static final String ATTRIBUTE = "attribute";	

	// Segmentation API
	/** The Constant SEGMENT. */
	public static final String SEGMENT = "segment";
	
	/** The Constant KEY_VALUE. */
	public static final String KEY_VALUE = "key-value";
	
	/** The Constant PUSH. */
	public static final String PUSH = "push";
}
