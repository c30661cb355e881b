/*
 * Fetches the user's settings by posting the user id and access token, and builds a SettingModel
 * from the reply. The model holds the networking mood, the summary and compliment visibility, the
 * active and acceptance flags, and the complements string. Along the way, an event radius found in
 * the reply is written to the application's preferences. The result is null for a blank reply, a
 * failure status, or a reply missing any of the required fields.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.SettingModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class is responsible for getting settings of user from server
 * 
 */
public class WSGetSettings {
	private Context context;
	private ProsimityApplication application;
	private String wsStatus = "";
	private String statusMessage = "";

	public WSGetSettings(Context context) {
		this.context = context;
		this.application = (ProsimityApplication) context.getApplicationContext();
	}

	/**
	 * executes webservice call to fetch settings of user from the server.
	 * 
	 * @return null on failure, otherwise SettingModel object
	 */
	public SettingModel executeService() {

		return parseResponse(WebService.postDataJSON(
				context.getString(R.string.ws_url)
						+ context.getString(R.string.ws_get_settings_service), generateRequest()));
	}

	private final String generateRequest() {
		JSONObject requestObject = new JSONObject();

		try {
			requestObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			requestObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestObject.toString();
	}

	private SettingModel parseResponse(String shortWSResponse) {
		if (shortWSResponse != null && !shortWSResponse.trim().equals("")) {
			try {
				JSONObject responseObject = new JSONObject(shortWSResponse);
				wsStatus = responseObject.optString("status");
				statusMessage = responseObject.optString("status_message");

				// Success means status_message equals exactly "SUCCESS". Otherwise the error code
				// goes to handleWSError and null is returned.
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {

					// The radius is saved under "radius" only when the reply has the event-radius
					// key, and optInt gives 0 for a value that is not a number. The radius is
					// saved before the flags are read, so it stays saved even when a later
					// getBoolean throws and null is returned.
					if (responseObject.has(context.getString(R.string.param_event_radius))) {

						application.savePreferences("radius", responseObject.optInt(context
								.getString(R.string.param_event_radius)));
					}

					SettingModel settingModel = new SettingModel();
					// getBoolean and getString throw when a field is absent. One missing field
					// turns the whole result into null.
					settingModel.setNetworkingMood(responseObject
							.getBoolean("networking_mood"));
					settingModel.setSummaryVisibility(responseObject
							.getBoolean("summary_visibility"));
					settingModel.setComplementVisibility(responseObject
							.getBoolean("complement_visibility"));
					settingModel.setActive(responseObject.getBoolean("isactive"));
					settingModel.setAcceptanceFlag(responseObject
							.getBoolean("Acceptance_flag"));
					settingModel.setComplements(responseObject
							.getString("complements"));

					return settingModel;
				} else {
					String errorCode = responseObject.optString("error_code");
					String errorMessage = responseObject.optString("error_msg");
					application.handleWSError(context, errorCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
