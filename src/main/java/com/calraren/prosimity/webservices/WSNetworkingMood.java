/*
 * Sends the user's chosen visibility to the networking-mood endpoint, together with the stored
 * user id and access token. executeService posts the request and parses the reply but returns
 * nothing. The only outward effect of a non-SUCCESS reply is that its error_code goes to the
 * application's handleWSError.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Networking Mood WebService. 
 * This service is used to set networking mood.
 *  
 */
public class WSNetworkingMood {

	private Context context;
	private ProsimityApplication application;
	private String wsStatus="", statusMessage="";

	public WSNetworkingMood(Context context){
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}

	public void executeService(String visibility){
		String response = WebService.postDataJSON(context.getString(R.string.ws_url) + context.getString(R.string.ws_user_networking_mood), generateRequest(visibility));
		parseResponse(response);
	}

	private final String generateRequest(String visibility){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			jsonObj.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
			// The visibility is passed through unchanged. A null value leaves the key out, because
			// JSONObject.put with null removes the mapping.
			jsonObj.put(context.getString(R.string.param_visibility), visibility);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	private void parseResponse(String response){

		JSONObject jsonObj = null;
		// A null or blank response, like a parse error caught below, skips error handling
		// entirely.
		if(response!=null && !response.trim().equals("")){
			try {
				jsonObj = new JSONObject(response);
				//status_message | status | error_code | error_msg 
				wsStatus = jsonObj.optString("status");
				statusMessage = jsonObj.optString("status_message");
				// Success is judged only by status_message equal to "SUCCESS", and nothing further
				// happens in that case.
				if  (wsStatus!= null && statusMessage.equals("SUCCESS")){

				}else{
					String err_code=jsonObj.optString("error_code");
					String err_msg=jsonObj.optString("error_msg");
					// Any other message, including a missing one, reaches the application's error
					// handler with error_code. That code is an empty string if the key is absent.
					application.handleWSError(context, err_code);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
