/*
 * Carries one event's detail from setters to getters with no checks or conversion. eventId,
 * timezoneName, statusMessage and eventPrice have only setters, so this class cannot hand them
 * back.
 */
package com.calraren.prosimity.models;

import java.util.ArrayList;

/**
 * Full detail of one event (WSEventDetail). Strings start empty, the counts at 0; imageList stays
 * null when the server sent no images.
 */
public class EventDetailModel {

	private String eventId;
	private String eventTitle;
	private String sponserName;
	private String sponsorUrl;
	private String eventDesc;
	private String timezoneId;
	private String timezoneName;
	/**
	 * Start and end dates are stored as text, in whatever format the setter receives.
	 */
	private String startDate;
	private String endDate;
	private String location;
	/**
	 * Coordinates are kept as text and never parsed here; an unset coordinate is "" rather than 0.
	 */
	private String latitude;
	private String longitude;
	private String eventUrl;
	private String statusMessage;
	private String regUrl;
	private boolean checkedIn;
	private int eventPrice;
	private int totalAttendees;
	/**
	 * Unlike the string fields it gets no empty default, so readers of getImageList must handle
	 * null.
	 */
	private ArrayList<String> imageList;

	public EventDetailModel() {
		eventId = "";
		eventTitle = "";
		sponserName = "";
		sponsorUrl = "";
		eventDesc = "";
		timezoneId = "";
		timezoneName = "";
		startDate = "";
		endDate = "";
		location = "";
		latitude = "";
		longitude = "";
		eventUrl = "";
		statusMessage = "";
		regUrl = "";
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public String getSponserName() {
		return sponserName;
	}

	public void setSponserName(String sponserName) {
		this.sponserName = sponserName;
	}

	public String getSponsorUrl() {
		return sponsorUrl;
	}

	public void setSponsorUrl(String sponsorUrl) {
		this.sponsorUrl = sponsorUrl;
	}

	public String getEventDesc() {
		return eventDesc;
	}

	public void setEventDesc(String eventDesc) {
		this.eventDesc = eventDesc;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}

	public void setTimezoneName(String timezoneName) {
		this.timezoneName = timezoneName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getEventUrl() {
		return eventUrl;
	}

	public void setEventUrl(String eventUrl) {
		this.eventUrl = eventUrl;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getRegUrl() {
		return regUrl;
	}

	public void setRegUrl(String regUrl) {
		this.regUrl = regUrl;
	}

	public boolean isCheckedIn() {
		return checkedIn;
	}

	public void setCheckedIn(boolean checkedIn) {
		this.checkedIn = checkedIn;
	}

	public void setEventPrice(int eventPrice) {
		this.eventPrice = eventPrice;
	}

	public int getTotalAttendees() {
		return totalAttendees;
	}

	public void setTotalAttendees(int totalAttendees) {
		this.totalAttendees = totalAttendees;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this model.
	 */
	public ArrayList<String> getImageList() {
		return imageList;
	}

	/**
	 * Keeps the caller's list rather than a copy; passing null returns the model to the no-images
	 * state.
	 */
	public void setImageList(ArrayList<String> imageList) {
		this.imageList = imageList;
	}
}
