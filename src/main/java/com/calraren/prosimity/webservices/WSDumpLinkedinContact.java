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
 * This class is responsible for sending all of the user's linkedin connections to the server.
 * Unlike WSImportLinkedinContact it carries no invitation message and subject.
 * 
 */
public class WSDumpLinkedinContact {
	private Context context;
	private ProsimityApplication application;

	public WSDumpLinkedinContact(Context context) {
		this.context = context;
		this.application = (ProsimityApplication) context.getApplicationContext();
	}

	/**
	 * executes webservice call for sending the whole list of linkedin
	 * connections to the server.
	 * 
	 * @param connections
	 *            user network list
	 */
	public void executeService(ArrayList<ProfileModel> connections) {

		parseResponse(WebService.postDataJSON(
				context.getString(R.string.ws_url)
						+ context.getString(R.string.ws_dump_linkedin_contact),
				generateJSONRequest(connections)));
	}

	private String generateJSONRequest(ArrayList<ProfileModel> connections) {
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			requestObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
			requestObject.put(context.getString(R.string.param_last_modified_time_stamp), application.getLoggedinUserProfile().getLastModifiedTimeStamp());
			requestObject.put(context.getString(R.string.param_connections),
					getConnectionsJsonObject(connections));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestObject.toString();
	}

	/**
	 * The connections are wrapped as an object holding a total and a values array, in list order.
	 */
	private JSONObject getConnectionsJsonObject(
			ArrayList<ProfileModel> connections) throws JSONException {
		JSONObject connectionsObject = new JSONObject();
		connectionsObject.put(context.getString(R.string.param_total), connections.size());
		JSONArray array = new JSONArray();

		for (int i = 0; i < connections.size(); i++) {

			JSONObject object = new JSONObject();
			object.put(context.getString(R.string.param_firstname), connections.get(i).getFirstName());
			object.put(context.getString(R.string.param_lastname), connections.get(i).getLastName());
			object.put(context.getString(R.string.param_headline), connections.get(i).getHeadLine());
			object.put(context.getString(R.string.param_linkedinid), connections.get(i).getLinkedinId());
			object.put(context.getString(R.string.param_pictureurl), connections.get(i).getPictureUrl());

			array.put(object);
		}
		connectionsObject.put(context.getString(R.string.param_values), array);
		return connectionsObject;
	}

	private void parseResponse(String shortWSResponse) {
		if (shortWSResponse != null && !shortWSResponse.trim().equals("")) {
			try {
				JSONObject responseObject = new JSONObject(shortWSResponse);
				// Like WSImportLinkedinContact, the message key is "status_msg".
				if (!responseObject.optString("status_msg").equals("SUCCESS")) {
					application.handleWSError(context, responseObject.optString("error_code"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
