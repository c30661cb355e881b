/*
 * Plain value holder for one sponsor event: each setter stores its value as passed, with no check,
 * and each getter returns the stored string.
 */
package com.calraren.prosimity.models;

/**
 * Sponsor event for the current location (WSSponsorEvent). Every field starts as an empty string.
 */
public class SponsorEventModel {

	private String eventId;
	private String eventTitle;
	private String sponsorImage;
	private String sponsorName;
	private String sponsorImageUrl;
	private String endDate;

	/**
	 * A getter returns null only after a setter was given null, so a caller that never sets a
	 * field still reads an empty string.
	 */
	public SponsorEventModel() {
		eventId = "";
		eventTitle = "";
		sponsorImage = "";
		sponsorName = "";
		sponsorImageUrl = "";
		endDate = "";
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

	public String getSponsorImage() {
		return sponsorImage;
	}

	public void setSponsorImage(String sponsorImage) {
		this.sponsorImage = sponsorImage;
	}

	public void setSponsorName(String sponsorName) {
		this.sponsorName = sponsorName;
	}

	public String getSponsorImageUrl() {
		return sponsorImageUrl;
	}

	public void setSponsorImageUrl(String sponsorImageUrl) {
		this.sponsorImageUrl = sponsorImageUrl;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
