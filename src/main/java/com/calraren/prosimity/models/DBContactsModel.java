package com.calraren.prosimity.models;

/**
 * One row of tblContacts: a contact of the user userId, also the target of a chat. status is the
 * contact's online flag, inradius whether the contact is within the user's radius. Strings start
 * as "" so they are never null. Sorted with the most recent conversation first.
 */
public class DBContactsModel implements Comparable<DBContactsModel> {

	private int serial;
	private boolean inradius;
	private String jabberId;
	private String name;
	private String pictureUrl;
	private String targetUserId;
	private String userId;
	private String emailAddress;
	private long lastConvTimeStamp;
	private boolean status;
	private boolean deleteVisible;

	public DBContactsModel() {
		jabberId = "";
		name = "";
		pictureUrl = "";
		targetUserId = "";
		userId = "";
		emailAddress = "";
	}

	public void setSerial(int serial) {
		this.serial = serial;
	}

	public boolean getInradius() {
		return inradius;
	}

	public void setInradius(boolean inradius) {
		this.inradius = inradius;
	}

	public String getJabberId() {
		return jabberId;
	}

	public void setJabberId(String jabberId) {
		this.jabberId = jabberId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getTargetUserId() {
		return targetUserId;
	}

	public void setTargetUserId(String targetUserId) {
		this.targetUserId = targetUserId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public long getLastConvTimeStamp() {
		return lastConvTimeStamp;
	}

	public void setLastConvTimeStamp(long lastConvTimeStamp) {
		this.lastConvTimeStamp = lastConvTimeStamp;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isDeleteVisible() {
		return deleteVisible;
	}

	public void setDeleteVisible(boolean deleteVisible) {
		this.deleteVisible = deleteVisible;
	}

	/**
	 * Newest last_conversation_timestamp first (the chat and XMPP listener update it on every
	 * message); contacts with the same timestamp, e.g. never chatted with, by name.
	 */
	@Override
	public int compareTo(DBContactsModel another) {
		if (lastConvTimeStamp != another.lastConvTimeStamp) {
			return lastConvTimeStamp > another.lastConvTimeStamp ? -1 : 1;
		}
		return name.compareToIgnoreCase(another.name);
	}
}
