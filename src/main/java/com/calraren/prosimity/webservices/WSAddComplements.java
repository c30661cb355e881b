/*
 * Saves a user's chosen complements on the app's own web service. executeService takes the user id
 * and access token from the caller rather than from the application object. It builds the request
 * with generateRequest and getComplementsJsonObject, posts it, and leaves status and message for
 * getWsStatus and getStatusMessage.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSAddComplements {

	/**
	 * Both stay "" until a non-blank reply parses, and keep their earlier values when a later
	 * reply is null, blank or unparsable.
	 */
	private String wsStatus = "";
	private String statusMessage = "";
	private Context context;

	public WSAddComplements(Context context) {
		this.context=context;
	}

	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void executeService(ArrayList<String> selectedComplementsList,String userId,String access_token) {
		String serviceurl = context.getString(R.string.ws_url)
				+ context.getString(R.string.ws_add_complements);
		
		String requestJson = generateRequest(selectedComplementsList,userId,access_token);

		String result = WebService.postDataJSON(serviceurl, requestJson);

		parseResponse(result);
	}

	private final String generateRequest(ArrayList<String> selectedComplementsList,String userId,String access_token) {
		JSONObject mainObject = new JSONObject();
		try {
			mainObject.put(context.getString(R.string.param_user_id), userId);
			mainObject.put(context.getString(R.string.param_access_token), access_token);

			JSONObject complementsObject = getComplementsJsonObject(selectedComplementsList);
			mainObject.put(context.getString(R.string.param_complements), complementsObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mainObject.toString();
	}

	private JSONObject getComplementsJsonObject(
			ArrayList<String> selectedComplementsList) {
		JSONObject complementsObject = new JSONObject();

		try {
			// The total is the list size, and each name becomes one value object in list order:
			// ["A", "B"] gives a total of 2 and two entries. An empty list sends a total of 0 with
			// an empty array.
			complementsObject.put(context.getString(R.string.param_total), selectedComplementsList.size());

			JSONArray valuesArray = new JSONArray();
			for (int i = 0; i < selectedComplementsList.size(); i++) {
				JSONObject valueObject = new JSONObject();
				valueObject.put(context.getString(R.string.param_complement_name),
						selectedComplementsList.get(i));
				valuesArray.put(valueObject);
			}

			complementsObject.put(context.getString(R.string.param_values), valuesArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return complementsObject;
	}

	private void parseResponse(String response) {
		if (response != null && !response.trim().equals("")) {

			try {
				JSONObject mainJsonObject = new JSONObject(response);
				wsStatus = mainJsonObject.optString("status");
				// This service's message is read from status_msg, whereas WSChangeSumaryVisibility
				// and WSChangeUserType read status_message.
				statusMessage = mainJsonObject.optString("status_msg");
				// Only SUCCESS in status_msg counts as success; a missing key yields "" through
				// optString.
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {

				} else {
					String errorCode = mainJsonObject.optString("error_code");

					String errorMsg = mainJsonObject.optString("error_msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
