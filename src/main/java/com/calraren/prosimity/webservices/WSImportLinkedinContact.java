/*
 * Uploads a chosen set of LinkedIn connections together with an invitation message and subject.
 * Nothing is returned: the outcome is left in the status fields read through getWsStatus and
 * getStatusMessage, and failure codes go to handleWSError. The request nests the connections as an
 * object holding a total count and a values array, built by getConnectionsJsonObject. It also
 * carries the logged-in profile's last-modified timestamp.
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
 * This class is responsible for importing linkedin contacts to server.
 * 
 */
public class WSImportLinkedinContact {
	private Context context;
	private ProsimityApplication application;
	private String wsStatus = "";
	private String statusMessage = "";
	@SuppressWarnings("unused")
	private String TAG = getClass().getSimpleName();

	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public WSImportLinkedinContact(Context context) {
		this.context = context;
		this.application = (ProsimityApplication) context.getApplicationContext();
	}

	/**
	 * executes webservice call for importing list of linkedin contacts to the
	 * server.
	 * 
	 * @param connections
	 *            user network list
	 */
	public void executeService(ArrayList<ProfileModel> connections,
			String message, String subject) {

		parseResponse(WebService.postDataJSON(
				context.getString(R.string.ws_url)
						+ context.getString(R.string.ws_import_linkedin_contact),
				generateJSONRequest(connections, message, subject)));
	}

	private String generateJSONRequest(ArrayList<ProfileModel> connections,
			String message, String subject) {
		JSONObject requestObject;
		// This stays null if any step below throws, for instance when getLoggedinUserProfile
		// yields null or connections is null. That null is what postDataJSON then receives.
		String jsonRequest = null;
		try {
			requestObject = new JSONObject();

			requestObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			requestObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
			requestObject.put(context.getString(R.string.param_last_modified_time_stamp), application.getLoggedinUserProfile().getLastModifiedTimeStamp());
			requestObject.put(context.getString(R.string.param_connections),
					getConnectionsJsonObject(connections));
			requestObject.put(context.getString(R.string.param_import_message), message);
			requestObject.put(context.getString(R.string.param_import_subject), subject);

			jsonRequest = requestObject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonRequest;
	}

	private JSONObject getConnectionsJsonObject(
			ArrayList<ProfileModel> connections) {
		JSONObject connectionsObject = new JSONObject();
		JSONArray array = null;
		try {
			// total equals the list size, and values holds one object per connection in list
			// order. For example, three connections give total 3 and a three-object values array.
			// A null list throws NullPointerException, which is not caught here but in
			// generateJSONRequest.
			connectionsObject.put(context.getString(R.string.param_total), connections.size());
			array = new JSONArray();

			for (int i = 0; i < connections.size(); i++) {

				JSONObject object = new JSONObject();
				// Keys come from string resources, and each object carries first name, headline,
				// LinkedIn id, last name and picture URL.
				object.put(context.getString(R.string.param_firstname), connections.get(i).getFirstName());
				object.put(context.getString(R.string.param_headline), connections.get(i).getHeadLine());
				object.put(context.getString(R.string.param_linkedinid), connections.get(i).getLinkedinId());
				object.put(context.getString(R.string.param_lastname), connections.get(i).getLastName());
				object.put(context.getString(R.string.param_pictureurl), connections.get(i).getPictureUrl());

				array.put(object);
			}
			connectionsObject.put(context.getString(R.string.param_values), array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return connectionsObject;
	}

	private void parseResponse(String shortWSResponse) {
		if (shortWSResponse != null && !shortWSResponse.trim().equals("")) {
			try {
				JSONObject responseObject = new JSONObject(shortWSResponse);
				wsStatus = responseObject.optString("status");
				// The message is read from "status_msg" here, while the other services read
				// "status_message".
				statusMessage = responseObject.optString("status_msg");
				// Only the failure path takes action. A success reply just leaves the status
				// fields for the getters, and a blank reply skips this block, keeping the earlier
				// values.
				if (wsStatus == null || !statusMessage.equals("SUCCESS")) {
					String errCode = responseObject.optString("error_code");
					String errString = responseObject.optString("error_msg");
					application.handleWSError(context, errCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
