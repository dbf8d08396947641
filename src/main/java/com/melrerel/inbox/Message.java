/*
 * Inbox message stored as a row of the "message" table through ORMLite annotations, with each
 * column name held in a constant at the end of the class. FromJson builds an instance from a
 * server JSON object, reading ids, text fields and dates, with optional expiration and deleted
 * flags. It returns null when a required key is missing, has the wrong type, or holds a date that
 * does not fit the pattern.
 */
package com.melrerel.inbox;

import com.melrerel.utils.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "message")
public class Message{
	/**
	 * This is the primary key, filled from MessageID. Delete looks rows up by this value and also
	 * casts it to int as the notification id.
	 */
	@DatabaseField (columnName = ID_COLUME, id=true)
	private long id;
	
	@DatabaseField(columnName = GROUP_ID_COLUME)
	private long groupId;
	
	@DatabaseField(columnName = APP_ID_COLUME)
	private long appId;
	
	@DatabaseField(columnName = READ_COLUME)
	private boolean read;
	
	@DatabaseField(columnName = DELETED_COLUME)
	private boolean deleted;
	
	@DatabaseField(columnName = SOUND_COLUME)
	private String sound;
	
	@DatabaseField(columnName = BADGE_COLUME)
	private int bandge;

	@DatabaseField(columnName = LINK_COLUME)
	private String link;
	
	@DatabaseField(columnName = POST_DATE_COLUME)
	private Date postDate;
	
	@DatabaseField(columnName = UPDATE_DATE_COLUME)
	private Date updateDate;
	
	@DatabaseField(columnName = EXPIRATION_DATE_COLUME)
	private Date expirationDate;
	
	@DatabaseField(columnName = TITLE_COLUME)
	private String title;
	
	@DatabaseField(columnName = DESCRIPTION_COLUME)
	private String description;
	
	@DatabaseField(columnName = MESSAGETYPE_COLUME)
	private String messageType;
	
	/**
	 * ORMLite needs a no-argument constructor to create instances when it reads rows back.
	 */
	Message()
	{
		
	}
	
	/**
	 * The message is created only after every key has been read and every date parsed, so a
	 * failure partway through yields null, never a half-filled object. read, sound and bandge are
	 * never set here, so they keep false, null and 0.
	 */
	public static Message FromJson(JSONObject messageJson)
	{
		Message message = null;
		Date messagePostDate;
		Date messageUpdateDate;
		Date expirationDate = null;
		boolean deleted = false;
		
		// The format has no time zone, so times are read in the device's default zone.
		// DateFormat.parse(String) ignores text after the seconds, so a fraction or zone suffix
		// does not cause an error.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			long messageId = messageJson.getLong("MessageID");
			long groupId =  messageJson.getLong("MessageGroupID");
			long appId = messageJson.getLong("AppID");
			String messageType = messageJson.getString("type");
			String messageLink = messageJson.getString("MessageLink");
			String messageHeader = messageJson.getString("MessageHeader");
			String messageDescription = messageJson.getString("MessageDescription");
			messagePostDate = format.parse(messageJson.getString("MessagePostDate"));
			messageUpdateDate = format.parse(messageJson.getString("MessageUpdateDate"));
			
			// A missing Expiration key gives a Date at epoch time 0 rather than null. A present
			// but badly formed value throws ParseException, and the method returns null.
			if(messageJson.has("Expiration")){
				expirationDate = format.parse(messageJson.getString("Expiration"));
			}else {
				expirationDate = new Date(0); 
			}
			// Deleted is optional and defaults to false. A present value that is not a boolean
			// throws JSONException.
			if(messageJson.has("Deleted"))
				deleted = messageJson.getBoolean("Deleted");
			
			message = new Message();
			message.setId(messageId);
			message.setGroupId(groupId);
			message.setAppId(appId);
			message.setMessageType(messageType);
			message.setLink(messageLink);
			message.setTitle(messageHeader);
			message.setDescription(messageDescription);
			message.setPostDate(messagePostDate);
			message.setUpdateDate(messageUpdateDate);
			message.setDeleted(deleted);
			if(expirationDate != null)
				message.setExpirationDate(expirationDate);
		} catch (JSONException e) {
			Utils.Debug("Message FromJson error: JSONException");
			Utils.DebugException(e);
		} catch (ParseException e) {
			Utils.Debug("Message FromJson error: error parsing Date values");
			Utils.DebugException(e);
		}
		
		
		return message;
			
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public long getAppId() {
		return appId;
	}
	public void setAppId(long appId) {
		this.appId = appId;
	}
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public String getSound() {
		return sound;
	}
	public void setSound(String sound) {
		this.sound = sound;
	}
	public int getBandge() {
		return bandge;
	}
	public void setBandge(int bandge) {
		this.bandge = bandge;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public Date getPostDate() {
		return postDate;
	}
	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}
	public Date getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	
	/**
	 * These names are used by the field annotations above, so changing one renames the database
	 * column.
	 */
	public static final String ID_COLUME= "_id";
	public static final String GROUP_ID_COLUME= "group_id";
	public static final String APP_ID_COLUME= "app_id";
	public static final String READ_COLUME = "read";
	public static final String DELETED_COLUME= "deleted";
	public static final String SOUND_COLUME = "sound";
	public static final String BADGE_COLUME = "bandge";
	public static final String LINK_COLUME= "link";
	public static final String POST_DATE_COLUME= "post_date";
	public static final String UPDATE_DATE_COLUME= "update_date";
	public static final String EXPIRATION_DATE_COLUME= "expiration";
	public static final String TITLE_COLUME= "title";
	public static final String DESCRIPTION_COLUME="description";
	public static final String MESSAGETYPE_COLUME= "message_type";
}
