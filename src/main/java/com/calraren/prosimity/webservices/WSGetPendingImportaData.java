/*
 * Fetches the user's pending LinkedIn contacts by posting the user id and access token, then maps
 * each entry of the reply's connections array into a ProfileModel. Each model carries an id,
 * names, a picture URL, and the import message and subject. parseResponse also records the reply's
 * lastImportedTimeStamp, which getLastImportedTimeStamp returns after executeService finishes.
 * Fields missing inside an entry become empty strings rather than aborting the parse.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.ProfileModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetPendingImportaData {

	private Context context;
	private ProsimityApplication application;
	private String wsStatus = "";
	private String statusMessage = "";
	/**
	 * This is set from every non-blank reply that parses, before the status check. A failed reply
	 * therefore overwrites it too, with an empty string if the key is absent.
	 */
	private String lastImportedTimeStamp = "";

	public WSGetPendingImportaData(Context context) {
		this.context = context;
		this.application = (ProsimityApplication) context
				.getApplicationContext();
	}

	public ArrayList<ProfileModel> executeService() {

		return parseResponse(WebService.postDataJSON(
				context.getString(R.string.ws_url)
						+ context.getString(R.string.ws_get_pending_linkedin_contact),
				generateRequest()));
	}

	private final String generateRequest() {
		JSONObject requestObject = new JSONObject();

		try {
			requestObject.put(context.getString(R.string.param_user_id),
					application.getProsimityUserId());
			requestObject.put(context.getString(R.string.param_access_token),
					application.getWEB_ACCESS_TOKEN());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestObject.toString();
	}

	private ArrayList<ProfileModel> parseResponse(String shortWSResponse) {
		// This stays null unless a success reply carries a non-empty connections array, so callers
		// get null both for a failure and for an empty result.
		ArrayList<ProfileModel> profileDataList = null;
		if (shortWSResponse != null && !shortWSResponse.trim().equals("")) {
			try {

				JSONObject responseObject = new JSONObject(shortWSResponse);
				wsStatus = responseObject.optString("status");
				statusMessage = responseObject.optString("status_message");
				setLastImportedTimeStamp(responseObject.optString("lastImportedTimeStamp"));

				if (wsStatus != null && statusMessage.equals("SUCCESS")) {
					JSONArray connectionsArray = responseObject
							.optJSONArray("connections");

					if (connectionsArray != null && connectionsArray.length() > 0) {

						profileDataList = new ArrayList<ProfileModel>();
						for (int i = 0; i < connectionsArray.length(); i++) {
							JSONObject profileObject = connectionsArray
									.optJSONObject(i);
							if (profileObject != null) {
								ProfileModel profile = new ProfileModel();
								// The server's id field goes into the LinkedIn id slot. optString
								// leaves an empty string for any key that is missing.
								profile.setLinkedinId(profileObject
										.optString("id"));
								profile.setLastName(profileObject
										.optString("lastName"));

								profile.setPictureUrl(profileObject
										.optString("pictureUrl"));
								profile.setFirstName(profileObject
										.optString("firstName"));
								profile.setMessage(profileObject
										.optString("import_message"));
								profile.setSubject(profileObject
										.optString("import_subject"));
								
								profileDataList.add(profile);
							}
						}

						// This shrinks the backing array to the number of entries actually added,
						// which is fewer than the array length when some elements were skipped.
						profileDataList.trimToSize();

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
		return profileDataList;
	}

	public String getLastImportedTimeStamp() {
		return lastImportedTimeStamp;
	}

	public void setLastImportedTimeStamp(String lastImportedTimeStamp) {
		this.lastImportedTimeStamp = lastImportedTimeStamp;
	}
}
