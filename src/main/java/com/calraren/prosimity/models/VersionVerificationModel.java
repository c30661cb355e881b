/*
 * Holds the result of a version check as five strings and four flags, each set and read back by
 * plain accessors with no validation or derived state.
 */
package com.calraren.prosimity.models;

/**
 * Version check result (WSGetVersionVerificationData). Strings start empty and every flag false, so a
 * new model asks for no update.
 */
public class VersionVerificationModel {

	private String imageUrl;
	private String buttonTitle;
	private String message;
	private String redirectUri;
	private String description;
	private boolean dismiss;
	private boolean logoutDisplay;
	private boolean skip;
	private boolean updateVersion;

	/**
	 * Only the strings are assigned here; the boolean fields keep Java's default of false.
	 */
	public VersionVerificationModel() {
		imageUrl = "";
		buttonTitle = "";
		message = "";
		redirectUri = "";
		description = "";
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Like every string setter here, this stores null as given, so a getter can return null even
	 * though the strings start empty.
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getButtonTitle() {
		return buttonTitle;
	}

	public void setButtonTitle(String buttonTitle) {
		this.buttonTitle = buttonTitle;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDismiss(boolean dismiss) {
		this.dismiss = dismiss;
	}

	public boolean isLogoutDisplay() {
		return logoutDisplay;
	}

	public void setLogoutDisplay(boolean logoutDisplay) {
		this.logoutDisplay = logoutDisplay;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	/**
	 * Nothing here ties updateVersion to skip or dismiss; each flag is stored and read on its own.
	 */
	public boolean isUpdateVersion() {
		return updateVersion;
	}

	public void setUpdateVersion(boolean updateVersion) {
		this.updateVersion = updateVersion;
	}
}
