/*
 * Asks the app's own web service to change the user's type and reports whether the change worked.
 * executeService builds the request from the stored user id and web access token, posts it and
 * returns the verdict of parseResponse. Status and message are also kept for the getters.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONObject;

public class WSChangeUserType {
	private Context context;
	private ProsimityApplication application;

	private String wsStatus = "";
	private String statusMessage = "";

	public WSChangeUserType(Context context) {
		this.context = context;

		application = (ProsimityApplication) context.getApplicationContext();
	}

	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public boolean executeService(String userType) {
		String serviceurl = context.getString(R.string.ws_url)
				+ context.getString(R.string.ws_user_types);

		String requestJson = generateRequest(userType);

		String result = WebService.postDataJSON(serviceurl, requestJson);

		return parseResponse(result);
	}

	private String generateRequest(String userType) {
		// Stays null if building the object throws, and that null is still posted.
		String requestJson = null;

		try {
			JSONObject mainObject = new JSONObject();

			mainObject.put(context.getString(R.string.param_user_id),
					application.getProsimityUserId());
			mainObject.put(context.getString(R.string.param_access_token),
					application.getWEB_ACCESS_TOKEN());
			mainObject.put(context.getString(R.string.param_change_type),
					userType);

			requestJson = mainObject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return requestJson;
	}

	private boolean parseResponse(String response) {

		// True only when status_message is SUCCESS. Any other parsed reply calls handleWSError
		// with error_code and returns false. A null, blank or unparsable reply returns false
		// without calling the handler.
		if (response != null && !response.trim().equals("")) {
			try {

				JSONObject mainJsonObject = new JSONObject(response);

				wsStatus = mainJsonObject.optString("status");
				statusMessage = mainJsonObject.optString("status_message");

				if (wsStatus != null && statusMessage.equals("SUCCESS")) {
					return true;
				} else {
					String errorCode = mainJsonObject.optString("error_code");
					application.handleWSError(context, errorCode);

					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

}
