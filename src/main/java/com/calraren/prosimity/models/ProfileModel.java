/*
 * Holds a profile whose fields are set one by one and which can be flattened into a Parcel.
 * writeToParcel writes the thirteen strings and then the two flags in a fixed order. The private
 * Parcel constructor, reached through CREATOR, reads them back in that same order. The checked
 * flag is the per-item selection state that ImportContactFragment reads through isChecked and
 * resets through setChecked. No equals or hashCode is defined, so list lookups such as contains
 * and removeAll match only the same object.
 */
package com.calraren.prosimity.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A LinkedIn profile: the logged-in user's own (APIProfile) or one of the user's connections or
 * imported contacts. Every string starts as "" and both flags false. Parcelable, because a list of
 * them travels to PendingLinkedinImportsService as the "ProfileDataList" extra.
 */
public class ProfileModel implements Parcelable {

	private String firstName;
	private String lastName;
	private String headLine;
	/**
	 * ImportContactFragment compares it, ignoring case, to drop connections that were already
	 * imported.
	 */
	private String linkedinId;
	private String lastModifiedTimeStamp;
	/**
	 * Held as text, not as a number.
	 */
	private String numConnections;
	private String pictureUrl;
	private String emailAddress;
	private String publicProfileUrl;
	private String siteStandardProfileUrl;
	private String userId;
	private String message;
	private String subject;
	private boolean prosimityConnection;
	/**
	 * Also written to the Parcel, so a selected state survives the trip.
	 */
	private boolean checked;

	public ProfileModel() {
		firstName = "";
		lastName = "";
		headLine = "";
		linkedinId = "";
		lastModifiedTimeStamp = "";
		numConnections = "";
		pictureUrl = "";
		emailAddress = "";
		publicProfileUrl = "";
		siteStandardProfileUrl = "";
		userId = "";
		message = "";
		subject = "";
	}

	/**
	 * Reads the fields back in the order writeToParcel wrote them.
	 */
	private ProfileModel(Parcel in) {
		// Each read must match the write at the same position in writeToParcel. A field added to
		// one but not the other shifts every later field.
		firstName = in.readString();
		lastName = in.readString();
		headLine = in.readString();
		linkedinId = in.readString();
		lastModifiedTimeStamp = in.readString();
		numConnections = in.readString();
		pictureUrl = in.readString();
		emailAddress = in.readString();
		publicProfileUrl = in.readString();
		siteStandardProfileUrl = in.readString();
		userId = in.readString();
		message = in.readString();
		subject = in.readString();
		// Booleans come back from ints: 1 gives true, any other value false.
		prosimityConnection = in.readInt() == 1;
		checked = in.readInt() == 1;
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

	public String getHeadLine() {
		return headLine;
	}

	public void setHeadLine(String headLine) {
		this.headLine = headLine;
	}

	public String getLinkedinId() {
		return linkedinId;
	}

	public void setLinkedinId(String linkedinId) {
		this.linkedinId = linkedinId;
	}

	public String getLastModifiedTimeStamp() {
		return lastModifiedTimeStamp;
	}

	public void setLastModifiedTimeStamp(String lastModifiedTimeStamp) {
		this.lastModifiedTimeStamp = lastModifiedTimeStamp;
	}

	public String getNumConnections() {
		return numConnections;
	}

	public void setNumConnections(String numConnections) {
		this.numConnections = numConnections;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPublicProfileUrl() {
		return publicProfileUrl;
	}

	public void setPublicProfileUrl(String publicProfileUrl) {
		this.publicProfileUrl = publicProfileUrl;
	}

	public String getSiteStandardProfileUrl() {
		return siteStandardProfileUrl;
	}

	public void setSiteStandardProfileUrl(String siteStandardProfileUrl) {
		this.siteStandardProfileUrl = siteStandardProfileUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isProsimityConnection() {
		return prosimityConnection;
	}

	public void setProsimityConnection(boolean prosimityConnection) {
		this.prosimityConnection = prosimityConnection;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel writes a null string as null and reads it back as null, so the "" defaults are
		// not restored for fields set to null.
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(headLine);
		dest.writeString(linkedinId);
		dest.writeString(lastModifiedTimeStamp);
		dest.writeString(numConnections);
		dest.writeString(pictureUrl);
		dest.writeString(emailAddress);
		dest.writeString(publicProfileUrl);
		dest.writeString(siteStandardProfileUrl);
		dest.writeString(userId);
		dest.writeString(message);
		dest.writeString(subject);
		// Flags go last, as 1 or 0, since they are written as ints.
		dest.writeInt(prosimityConnection ? 1 : 0);
		dest.writeInt(checked ? 1 : 0);
	}

	/**
	 * The Parcelable contract requires this public static field named CREATOR. Android uses it to
	 * rebuild a ProfileModel, or an array of them, on the receiving side.
	 */
	public static final Parcelable.Creator<ProfileModel> CREATOR = new Parcelable.Creator<ProfileModel>() {

		@Override
		public ProfileModel createFromParcel(Parcel in) {
			return new ProfileModel(in);
		}

		@Override
		public ProfileModel[] newArray(int size) {
			// Returns an array of nulls for the Parcel code to fill.
			return new ProfileModel[size];
		}
	};
}
