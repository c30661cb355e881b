/*
 * Plain holder for one stored chat message: each setter stores its argument unchanged, with no
 * checks or conversion.
 */
package com.calraren.prosimity.models;

/**
 * One chat message as stored in tblChatHistory. status is "U" (unread) or "R" (read); timeStamp is
 * in milliseconds. Strings start empty.
 */
public class DBChatHistoryModel {

	/**
	 * serial has only a setter, so this class cannot hand its value back.
	 */
	private int serial;
	private String sender;
	private String senderName;
	private String receiver;
	private String body;
	private String date;
	private String messageDate;
	private String status;
	/**
	 * The constructor does not set timeStamp, so it stays 0 until setTimeStamp is called.
	 */
	private long timeStamp;
	private String messageId;

	/**
	 * The empty defaults hold only until a setter is given null, since setters do not replace null
	 * with "".
	 */
	public DBChatHistoryModel() {
		sender = "";
		senderName = "";
		receiver = "";
		body = "";
		date = "";
		messageDate = "";
		status = "";
		messageId = "";
	}

	public void setSerial(int serial) {
		this.serial = serial;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMessageDate() {
		return messageDate;
	}

	public void setMessageDate(String messageDate) {
		this.messageDate = messageDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
