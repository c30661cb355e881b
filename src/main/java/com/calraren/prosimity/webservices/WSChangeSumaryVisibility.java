/*
 * Tells the app's own web service whether the user's summary and complements are visible.
 * executeService builds the request from the stored user id and web access token, posts it and
 * passes the reply to parseResponse. The only outward effect of parseResponse is handing failures
 * to the application's error handler, since the instance has no getters.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSChangeSumaryVisibility {
	private Context context;

	private ProsimityApplication application;

	private String wsStatus = "";
	private String statusMessage = "";

	private String TAG = getClass().getSimpleName();

	public WSChangeSumaryVisibility(Context context) {
		this.context = context;

		application = (ProsimityApplication) context.getApplicationContext();
	}

	public void executeService(boolean isSumaryVisible,
			boolean isComplementsVisible) {
		String serviceurl = context.getString(R.string.ws_url)
				+ context.getString(R.string.ws_change_summary_visibility);

		String requestJson = generateRequest(isSumaryVisible,
				isComplementsVisible);

		String result = WebService.postDataJSON(serviceurl, requestJson);
		parseResponse(result);
	}

	private final String generateRequest(boolean isSumaryVisible,
			boolean isComplementsVisible) {
		JSONObject mainObject = new JSONObject();

		try {
			mainObject.put(context.getString(R.string.param_user_id),
					application.getProsimityUserId());
			mainObject.put(context.getString(R.string.param_access_token),
					application.getWEB_ACCESS_TOKEN());
			// Both flags are sent as the strings "true" or "false", not as JSON booleans.
			mainObject.put(context.getString(R.string.param_summary_visibility),
					String.valueOf(isSumaryVisible));
			mainObject.put(
					context.getString(R.string.param_complements_visibility),
					String.valueOf(isComplementsVisible));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mainObject.toString();
	}

	private void parseResponse(String response) {

		if (response != null && !response.trim().equals("")) {

			try {
				JSONObject mainJsonObject = new JSONObject(response);
				wsStatus = mainJsonObject.optString("status");
				statusMessage = mainJsonObject.optString("status_message");
				// Success depends on status_message alone. Any other text, including a missing key
				// that optString turns into "", sends error_code to handleWSError. A null, blank
				// or unparsable reply reaches neither branch.
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {

				} else {
					String errorCode = mainJsonObject.optString("error_code");

					String errorMsg = mainJsonObject.optString("error_msg");
					application.handleWSError(context, errorCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
