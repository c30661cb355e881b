package com.calraren.prosimity.models;

/**
 * Pairs a jabber ID with a presence flag; unset fields read as null and false.
 */
public class ConnectionsPresenceModel {

	private String jabberId;
	private boolean isPresent;
	
	public String getJabberId() {
		return jabberId;
	}
	public void setJabberId(String jabberId) {
		this.jabberId = jabberId;
	}
	public boolean isPresent() {
		return isPresent;
	}
	public void setPresent(boolean isPresent) {
		this.isPresent = isPresent;
	}
	
	
	
}
