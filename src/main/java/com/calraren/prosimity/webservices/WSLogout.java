/*
 * Tells the server the current user is going offline by posting the stored user id and web access
 * token to the logout endpoint. executeService builds the request, posts it, and returns true only
 * when the reply's status reads "200". Otherwise the instance keeps the reply's status and
 * error_code for the caller to read through the getters.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	Logout WebService. This is to notify the server that user is going offline.
 *  
 */
public class WSLogout {

	private Context context;
	private ProsimityApplication application;
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Both stay empty until a parseable reply arrives. errorCode is set only when the status is
	 * not "200".
	 */
	private String statusCode="", errorCode="";

	public WSLogout(Context context) {
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Boolean executeService() {
		boolean isSuccess = false;
		//Generate request & send to get response
		String request = generateRequest();
		String response = WebService.postDataJSON(context.getString(R.string.ws_url) + context.getString(R.string.ws_logout), request);		
		// A null or blank response leaves isSuccess false and leaves statusCode unchanged.
		isSuccess = parseResponse(response);
		return isSuccess;
	}

	private final String generateRequest() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			jsonObj.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	private boolean parseResponse(String response) {
		JSONObject json = null;
		boolean isSuccess = false;
		if (response != null && !response.trim().equals("")) {
			try {
				json = new JSONObject(response);
				statusCode = json.optString("status");
				// The status is compared as text. A numeric 200 in the JSON also matches, because
				// optString converts the number to "200".
				if  (statusCode!= null && statusCode.equals("200")){
					isSuccess = true;
				} else if (statusCode!= null  && !statusCode.equals("200")){
					errorCode = json.optString("error_code");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

}
