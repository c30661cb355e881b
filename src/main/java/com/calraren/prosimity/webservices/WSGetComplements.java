/*
 * Asks the server for the current user's complement names and returns them as a list of strings.
 * executeService posts the user id and access token, and parseResponse reads complements_list from
 * the reply.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetComplements {
	
	private Context context;
	private ProsimityApplication application;
	/**
	 * Set from each parsed reply; the class has no getters for them, so they serve only the
	 * success check.
	 */
	private String wsStatus = "";
	private String statusMessage = "";
	
	public WSGetComplements(Context context) {
		this.context = context;
		this.application = (ProsimityApplication) context.getApplicationContext();
	}
	
	public ArrayList<String> executeService() {
		return parseResponse(WebService.postDataJSON(this.context.getString(R.string.ws_url) + context.getString(R.string.ws_get_complements), generateRequest()));
	}
	
	private final String generateRequest() {		
		JSONObject parent = new JSONObject();
		try {
			parent.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			parent.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return parent.toString();
	}

	private ArrayList<String> parseResponse(String response) {
		ArrayList<String> complements = null;
		if(response == null || response.trim().equals(""))
			return null;

		try {
			JSONObject parent = new JSONObject(response);

			this.wsStatus = parent.optString("status");
			this.statusMessage = parent.optString("status_message");

			// Success needs status_message to equal "SUCCESS"; otherwise error_code goes to the
			// application's error handler and null is returned.
			if (wsStatus == null || !statusMessage.equals("SUCCESS")) {
				String statusCode = parent.optString("error_code");
				parent.optString("error_msg");
				application.handleWSError(context, statusCode);
			}
			else {


				JSONArray complementListJsonArray =  parent.optJSONArray("complements_list");
				// A missing or empty list also yields null rather than an empty list, so callers
				// see the same null for "none" and for failure.
				if  ((complementListJsonArray != null) && (complementListJsonArray.length() > 0)) {
					complements = new ArrayList<String>();

					for(int i=0;i<complementListJsonArray.length();i++){
						JSONObject complementJsonObject = complementListJsonArray.getJSONObject(i);
						// getString throws when complement_name is missing, which makes the whole
						// call return null.
						String complementName = complementJsonObject.getString("complement_name");
						complements.add(complementName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}


		return complements;
	}
}
