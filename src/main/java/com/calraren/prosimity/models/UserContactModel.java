package com.calraren.prosimity.models;

/**
 * One phone contact sent by WSImportContacts. Fields stay null until set; WSImportContacts leaves a
 * null field's key out of the request.
 */
public class UserContactModel {

	private String email;
	private String first_name;
	private String last_name;
	private String phone_number;
	private String picture_id;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public void setPhone_number(String phone_number) {
		this.phone_number = phone_number;
	}

	public String getPicture_id() {
		return picture_id;
	}

	public void setPicture_id(String picture_id) {
		this.picture_id = picture_id;
	}
}
