/*
 * Pairs a LinkedIn id with a user id. Because the constructor starts both as empty strings, the
 * getters return "" rather than null until a setter is called.
 */
package com.calraren.prosimity.models;

public class RecommendUserListModel {

	private String linkedinId;
	private String userId;
	
	/**
	 * Constructor Of this Model Class
	 */
	public RecommendUserListModel() {
		linkedinId="";
		userId="";
	}

	public String getLinkedinId() {
		return linkedinId;
	}

	public void setLinkedinId(String linkedinId) {
		this.linkedinId = linkedinId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	
}
