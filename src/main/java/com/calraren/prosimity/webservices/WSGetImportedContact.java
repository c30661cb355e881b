/*
 * Posts the signed-in user's id and access token as JSON to the imported-contact endpoint and
 * turns the reply into a list of ProfileModel entries that hold only a first name and a LinkedIn
 * id. executeService builds the request with generateRequest, sends it through
 * WebService.postDataJSON and hands the raw reply to parseResponse. parseResponse also stores the
 * reply's status and status message in fields that the getters expose once the call returns. A
 * null result covers a blank reply, a failed status, a missing or empty contact_list, and any
 * parse error.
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

/**
 * 
 * This class is responsible for fetching list of imported contact from server. It
 * will return list of imported contact on success otherwise returns null.
 * 
 */
public class WSGetImportedContact {
	private Context context;
	private ProsimityApplication application;
	/**
	 * These start empty and are overwritten only when a non-blank reply parses as JSON, so after a
	 * blank reply they still hold the previous call's values.
	 */
	private String wsStatus = "";
	private String statusMessage = "";

	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public WSGetImportedContact(Context context) {
		this.context = context;
		this.application = (ProsimityApplication) context
				.getApplicationContext();
	}

	/**
	 * executes webservice call to fetch imported contact from the server.
	 * 
	 * @return null on failure, otherwise list of imported contact
	 */
	public ArrayList<ProfileModel> executeService() {

		return parseResponse(WebService.postDataJSON(
				context.getString(R.string.ws_url)
						+ context.getString(R.string.ws_get_imported_contact),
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
		if (shortWSResponse != null && !shortWSResponse.trim().equals("")) {
			try {
				JSONObject responseObject = new JSONObject(shortWSResponse);
				wsStatus = responseObject.optString("status");
				statusMessage = responseObject.optString("status_message");

				// Success means status_message equals exactly "SUCCESS". optString gives an empty
				// string for a missing key, so a reply without that key takes the error branch.
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {
					JSONArray contactListJsonArray = responseObject
							.optJSONArray("contact_list");

					// A success reply whose contact_list is missing or empty falls through to the
					// final return null, the same result as a failure.
					if (contactListJsonArray != null && contactListJsonArray.length() > 0) {

						ArrayList<ProfileModel> profileDataList = new ArrayList<ProfileModel>();

						for (int i = 0; i < contactListJsonArray.length(); i++) {

							// getJSONObject throws for an element that is not an object, and
							// getString throws when firstName or linkedinId is absent. Either way
							// the catch below discards the whole list, not just this entry.
							JSONObject singleObject = contactListJsonArray.getJSONObject(i);
							if (singleObject != null) {
								ProfileModel profileModel = new ProfileModel();

								profileModel.setFirstName(singleObject
										.getString("firstName"));

								profileModel.setLinkedinId(singleObject
										.getString("linkedinId"));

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
