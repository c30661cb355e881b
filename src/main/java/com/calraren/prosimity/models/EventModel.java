package com.calraren.prosimity.models;

/**
 * One row of the user's own event list (WSGetEventListing). The title and start date start as
 * empty strings, the id and attendee count as 0.
 */
public class EventModel {

	private int eventId;
	private String eventTitle;
	private int numAttendees;
	private String startDate;
	private boolean published;

	public EventModel() {
		eventTitle = "";
		startDate = "";
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public int getNumAttendees() {
		return numAttendees;
	}

	public void setNumAttendees(int numAttendees) {
		this.numAttendees = numAttendees;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}
}
