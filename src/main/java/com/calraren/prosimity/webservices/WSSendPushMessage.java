/*
 * Sends a push message to another user. The request holds the stored user id and access token, the
 * target user's id and the message text. executeService posts the request and parses the reply but
 * returns nothing. Callers read status and status_msg through the getters, and a non-SUCCESS
 * reply's error_code is passed to the application's error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send Push notification webservice.
 * This is used send push notification to other user.
 * 
 */
public class WSSendPushMessage {

	private Context context;
	private ProsimityApplication application;
	/**
	 * Both start empty and are overwritten only when a reply parses as JSON.
	 */
	private String wsStatus="", statusMessage="";

	public WSSendPushMessage(Context context) {
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}

	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void executeService(String targetUserId, String message) {
		// The endpoint path comes from the ws_send_push_mesaage_for_chat resource appended to the
		// base ws_url.
		String response = WebService.postDataJSON(context.getString(R.string.ws_url) 
				+ context.getString(R.string.ws_send_push_mesaage_for_chat), 
				generateRequest(targetUserId, message));
		parseResponse(response);
	}

	private final String generateRequest(String targetUserId, String message) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			jsonObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
			jsonObject.put(context.getString(R.string.param_target_userid),targetUserId);
			// A null target or message drops that key from the body, because put with null removes
			// the mapping.
			jsonObject.put(context.getString(R.string.param_message), message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	private void parseResponse(String strResponse) {

		JSONObject jsonObject = null;
		// A null or blank reply leaves the status fields as they were and skips the error handler.
		if (strResponse != null && !strResponse.trim().equals("")) {
			try {
				jsonObject = new JSONObject(strResponse);
				wsStatus = jsonObject.optString("status");
				// The message key for this endpoint is status_msg, and the branch below compares
				// only that value with "SUCCESS".
				statusMessage = jsonObject.optString("status_msg");
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {

				} else {
					String err_code = jsonObject.optString("error_code");
					String err_msg = jsonObject.optString("error_msg");
					// Every other reply, including one without status_msg, reaches the handler,
					// with error_code or an empty string.
					application.handleWSError(context, err_code);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
