/*
 * Mutable data holder for a nearby user, together with event details that share the same object.
 * The constructor sets most String fields to "" and both lists to new empty lists, so those
 * getters do not return null unless a setter stores null. Some fields are left at Java defaults:
 * eventStatus is null, alreadyFriend and alreadyAccepted are false and imageId is 0. The counts
 * and the attendee total are kept as strings with non-empty starting values. No setter copies or
 * validates its argument.
 */
package com.calraren.prosimity.models;

import java.util.ArrayList;

/*
Model class for user info around a location.
 */
public class UsersAroundLocationModel {

    private String firstName;
    private String lastName;
    private String arrivalTime;
    private String pictureUrl;
    private String advertisementText;
    private String userType;
    /**
     * Kept as a string and starts as "00", not "" like the other text fields, so callers can show
     * it before it is set.
     */
    private String similaritiesCount;
    private String userId;
    /**
     * Same convention as similaritiesCount: a string that starts as "00".
     */
    private String complementriesCount;
    private String latitude;
    private String longitude;
    private String radius;
    private String linkedinId;
    private String networkingMood;
    /**
     * The two lists start empty in the constructor; their setters store the caller's list
     * reference itself, so later changes to that list show through here.
     */
    private ArrayList<String> similaritiesList;
    private ArrayList<String> complementsList;
    private boolean inLinkedIn;
     private String headline;
    private String industry;
    private String summaryVisibility;
    private String summary;
    private String jabberId;
    /**
     * Never set in the constructor, so both friend flags start false.
     */
    private boolean alreadyFriend;
    private boolean alreadyAccepted;
    private String siteStandardProfileUrl;
    /**
     * Not set in the constructor, so it reads 0 until setImageId is called.
     */
    private int imageId;
    /**
     * The only String field the constructor leaves out, so getEventStatus returns null on a new
     * instance.
     */
    private String eventStatus;
    private String eventName;
    private String eventTitle;
    private String profileType;
    private String location;
    private String sponsorName;
    private String eventImageUrl;
    private String eventId;
    private boolean checkedIn;
    private String eventDescription;
    private boolean future;
    /**
     * Starts as "0", a different default from the "00" used for the two counts.
     */
    private String totalAttendees;
    private boolean status;
    private String emailAddress;
    private String profileUrl;

    /**
     * constructor to initialize user info
     */
    public UsersAroundLocationModel() {
        firstName ="";
        lastName = "";
        arrivalTime = "";
        pictureUrl = "";
        advertisementText = "";
        userType = "";
        similaritiesCount = "00";
        userId = "";
        complementriesCount = "00";
        // New list instances per object, so two models never share a default list.
        similaritiesList=new ArrayList<String>();
        complementsList=new ArrayList<String>();
        latitude="";
        longitude="";
        radius="";
        linkedinId="";
        headline="";
        industry = "";
        inLinkedIn = false;
        summaryVisibility="";
        summary="";
        jabberId ="";
        networkingMood = "";
        siteStandardProfileUrl="";
        eventId = "";
        eventName = "";
        eventTitle = "";
        profileType = "";
        location = "";
        sponsorName = "";
        eventImageUrl = "";
        eventDescription = "";
        emailAddress = "";
        checkedIn=false;
        status = false;
        future = false;
        totalAttendees = "0";
        profileUrl="";
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getAdvertisementText() {
        return advertisementText;
    }

    public void setAdvertisementText(String advertisementText) {
        this.advertisementText = advertisementText;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getSimilaritiesCount() {
        return similaritiesCount;
    }

    public void setSimilaritiesCount(String similaritiesCount) {
        this.similaritiesCount = similaritiesCount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getComplementriesCount() {
        return complementriesCount;
    }

    public void setComplementriesCount(String complementriesCount) {
        this.complementriesCount = complementriesCount;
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

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getLinkedinId() {
        return linkedinId;
    }

    public void setLinkedinId(String linkedinId) {
        this.linkedinId = linkedinId;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getSummaryVisibility() {
        return summaryVisibility;
    }

    public void setSummaryVisibility(String summaryVisibility) {
        this.summaryVisibility = summaryVisibility;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getJabberId() {
        return jabberId;
    }

    public void setJabberId(String jabberId) {
        this.jabberId = jabberId;
    }

    public String getNetworkingMood() {
        return networkingMood;
    }

    public void setNetworkingMood(String networkingMood) {
        this.networkingMood = networkingMood;
    }

    /**
     * Returns the stored list itself, so a caller that adds to it changes this model.
     */
    public ArrayList<String> getSimilaritiesList() {
        return similaritiesList;
    }

    /**
     * A null argument is stored as is, and the non-null default is then lost.
     */
    public void setSimilaritiesList(ArrayList<String> similaritiesList) {
        this.similaritiesList = similaritiesList;
    }

    public ArrayList<String> getComplementsList() {
        return complementsList;
    }

    public void setComplementsList(ArrayList<String> complementsList) {
        this.complementsList = complementsList;
    }

    /**
     * Uses a get prefix although the field is a boolean; callers must use this name, not
     * isInLinkedIn.
     */
    public boolean getInLinkedIn() {
        return inLinkedIn;
    }

    public void setInLinkedIn(boolean inLinkedIn) {
        this.inLinkedIn = inLinkedIn;
    }

    public boolean isAlreadyFriend() {
        return alreadyFriend;
    }

    public void setAlreadyFriend(boolean alreadyFriend) {
        this.alreadyFriend = alreadyFriend;
    }

    public boolean isAlreadyAccepted() {
        return alreadyAccepted;
    }

    public void setAlreadyAccepted(boolean alreadyAccepted) {
        this.alreadyAccepted = alreadyAccepted;
    }

    public String getSiteStandardProfileUrl() {
        return siteStandardProfileUrl;
    }

    public void setSiteStandardProfileUrl(String siteStandardProfileUrl) {
        this.siteStandardProfileUrl = siteStandardProfileUrl;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    /**
     * Can return null, unlike the other String getters, because the constructor never sets this
     * field.
     */
    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public void setSponsorName(String sponsorName) {
        this.sponsorName = sponsorName;
    }

    public String getEventImageUrl() {
        return eventImageUrl;
    }

    public void setEventImageUrl(String eventImageUrl) {
        this.eventImageUrl = eventImageUrl;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
    
    /**
     * Starts false from the constructor and changes only through setCheckedIn.
     */
    public boolean isCheckedIn() {
		return checkedIn;
	}

	public void setCheckedIn(boolean checkedIn) {
		this.checkedIn = checkedIn;
	}

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public boolean isFuture() {
        return future;
    }

    public void setFuture(boolean future) {
        this.future = future;
    }

    /**
     * A string, so any arithmetic needs parsing first; a new instance returns "0".
     */
    public String getTotalAttendees() {
        return totalAttendees;
    }

    public void setTotalAttendees(String totalAttendees) {
        this.totalAttendees = totalAttendees;
    }

    /**
     * Starts false; the constructor sets it on purpose, along with checkedIn and future.
     */
    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
   
    /**
     * Starts as ""; it is a separate field from siteStandardProfileUrl and pictureUrl, and each is
     * set on its own.
     */
    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }


}
