/*
 * Asks the server to reset the current user's votes. The only fields sent are the stored user id
 * and access token. executeService posts the request and parses the reply, leaving status and
 * status_msg readable through the getters. A non-SUCCESS reply's error_code goes to the
 * application's error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset votes Webservice.
 * This is used to reset votes of a user.
 * 
 */
public class WSResetVotes {

	private Context context;
	private ProsimityApplication application;
	/**
	 * Both start empty and are replaced only when a reply parses as JSON.
	 */
	private String wsStatus = "", statusMessage = "";

	public WSResetVotes(Context context) {
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}

	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void executeService() {
		String response = WebService.postDataJSON(context.getString(R.string.ws_url) + context.getString(R.string.ws_reset_votes_service), generateRequest());
		parseResponse(response);
	}

	private final String generateRequest() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			// No target is sent, so the reset applies to whichever user the stored id names.
			jsonObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	private void parseResponse(String response) {
		// A null or blank response is ignored, with no status update and no error handling.
		if (response != null && !response.trim().equals("")) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(response);
				wsStatus = jsonObj.optString("status");
				// The message is read from status_msg, and the status field does not affect the
				// branch below.
				statusMessage = jsonObj.optString("status_msg");
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {

				} else {
					String err_code = jsonObj.optString("error_code");
					String err_msg = jsonObj.optString("error_msg");
					// A missing error_code is passed on as an empty string.
					application.handleWSError(context, err_code);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
