/*
 * Asks the server to remove a contact by posting the stored user id and access token with the
 * target user's id. executeService returns nothing, so callers read the reply's status and
 * status_msg through the getters. Any non-SUCCESS reply is also passed to the application's error
 * handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remove contact Webservice.
 * This is used to remove contact from server.
 * 
 *
 */
public class WSRemoveContact {

	private Context context;
	private ProsimityApplication application;
	/**
	 * Both start empty and keep their previous values when a reply is null, blank or unparseable.
	 */
	private String wsStatus="", statusMessage="";

	public WSRemoveContact(Context context){
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}

	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void executeService(String targetUserId){
		String response = WebService.postDataJSON(context.getString(R.string.ws_url) + context.getString(R.string.ws_remove_contact_service), generateRequest(targetUserId));
		parseResponse(response);	

	}

	private final String generateRequest(String targetUserId){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			jsonObj.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
			// A null target id leaves the key out of the body, because put with null removes the
			// mapping.
			jsonObj.put(context.getString(R.string.param_target_userid),targetUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	private void parseResponse(String response){

		// A null or blank response skips both the status update and the error handler.
		if(response!=null && !response.trim().equals("")){
			try {
				JSONObject jsonObj = new JSONObject(response);
				wsStatus = jsonObj.optString("status");
				// This endpoint's message key is status_msg, not the status_message read by the
				// invite service. Reading the other key would give an empty string and route a
				// successful reply into error handling.
				statusMessage = jsonObj.optString("status_msg");
				if  (wsStatus!= null && statusMessage.equals("SUCCESS")){

				}else{
					String err_code=jsonObj.optString("error_code");
					String err_msg=jsonObj.optString("error_msg");
					// Every non-SUCCESS reply reaches the handler, with error_code or an empty
					// string when the key is absent.
					application.handleWSError(context, err_code);

				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
