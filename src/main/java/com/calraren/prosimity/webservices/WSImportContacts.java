/*
 * Uploads the phone's contacts and returns the matching profiles the server sends back.
 * generateJSONRequest wraps the user id, access token, a fixed "android" device tag and a JSON
 * array built by getUserContactsJsonArray. parseResponse reads status, status message and
 * already_users into fields exposed by getters. It then maps contact_list into ProfileModel
 * entries with id, names and picture URL. A blank reply, a failure status, an empty contact_list
 * or a parse error yields null.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.models.UserContactModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description This class is responsible for importing phone contacts to server
 *              from the phone.
 * */
public class WSImportContacts {
	private Context context;
	private ProsimityApplication application;
	/**
	 * This holds the reply's already_users value as a raw string. It is read before the status
	 * check, so it is updated on failed replies too, becoming empty when the key is absent.
	 */
	private String alreadyUsers = "";
	private String wsStatus = "";
	private String statusMessage = "";

	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getAlreadyUsers() {
		return alreadyUsers;
	}

	public WSImportContacts(Context context) {
		this.context = context;
		this.application = (ProsimityApplication) context
				.getApplicationContext();
	}

	/**
	 * executes webservice call for importing list of contacts to the server.
	 * 
	 * @param phoneContacts
	 *            user phone contact list
	 * @return contact list returned by the server, or null
	 */
	public ArrayList<ProfileModel> executeService(
			ArrayList<UserContactModel> phoneContacts) {

		return parseResponse(WebService.postDataJSON(
				context.getString(R.string.ws_url)
						+ context.getString(R.string.ws_import_phone_contacts),
				generateJSONRequest(phoneContacts)));
	}

	private String generateJSONRequest(
			ArrayList<UserContactModel> phoneContacts) {
		JSONObject requestObject = new JSONObject();
		try {

			requestObject.put(context.getString(R.string.param_user_id),
					application.getProsimityUserId());
			requestObject.put(context.getString(R.string.param_access_token),
					application.getWEB_ACCESS_TOKEN());
			// The device tag is always the literal "android", not a resource string.
			requestObject.put("device", "android");

			// getUserContactsJsonArray catches only JSONException. A null phoneContacts therefore
			// throws NullPointerException there, which the catch below absorbs, and the request is
			// sent without the contact-list key.
			requestObject.put(context.getString(R.string.param_contact_list),
					getUserContactsJsonArray(phoneContacts));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestObject.toString();
	}

	private JSONArray getUserContactsJsonArray(
			ArrayList<UserContactModel> phoneContacts) {

		JSONArray array = new JSONArray();
		try {

			// This produces one object per contact in list order, so an empty list sends an empty
			// array. Each object carries email, first and last name, phone number, and the picture
			// id rather than any image data.
			for (int i = 0; i < phoneContacts.size(); i++) {

				JSONObject object = new JSONObject();
				object.put("email", phoneContacts.get(i).getEmail());
				object.put("first_name", phoneContacts.get(i).getFirst_name());
				object.put("last_name", phoneContacts.get(i).getLast_name());
				object.put("phone_number", phoneContacts.get(i)
						.getPhone_number());
				object.put("picture", phoneContacts.get(i).getPicture_id());

				array.put(object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	private ArrayList<ProfileModel> parseResponse(String shortWSResponse) {
		if (shortWSResponse != null && !shortWSResponse.trim().equals("")) {
			try {
				JSONObject responseObject = new JSONObject(shortWSResponse);
				wsStatus = responseObject.optString("status");
				statusMessage = responseObject.optString("status_message");
				alreadyUsers = responseObject.optString("already_users");
				// Success means status_message equals exactly "SUCCESS". A reply without that key
				// reads as an empty string and takes the error branch.
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {
					JSONArray contactListJsonArray = responseObject
							.optJSONArray("contact_list");

					// A success reply with a missing or empty contact_list falls through to return
					// null.
					if (contactListJsonArray != null && contactListJsonArray.length() > 0) {

						ArrayList<ProfileModel> profileDataList = new ArrayList<ProfileModel>();

						for (int i = 0; i < contactListJsonArray.length(); i++) {
							// getJSONObject throws for a non-object element, and getString throws
							// for any absent key among id, firstName, lastName and pictureUrl.
							// Either way the catch drops the whole list.
							JSONObject singleObject = contactListJsonArray.getJSONObject(i);
							if (singleObject != null) {
								ProfileModel profileModel = new ProfileModel();

								// The server's id goes into the LinkedIn id slot, as the
								// pending-import service also does.
								profileModel
										.setLinkedinId(singleObject
												.getString("id"));
								profileModel
										.setFirstName(singleObject
												.getString("firstName"));
								profileModel
										.setLastName(singleObject
												.getString("lastName"));
								profileModel
										.setPictureUrl(singleObject
												.getString("pictureUrl"));

								profileDataList.add(profileModel);
							}
						}

						return profileDataList;
					}
				} else {
					String ErrorCode = responseObject.optString("error_code");
					String ErrorMessage = responseObject.optString("error_msg");
					application.handleWSError(context, ErrorCode);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
