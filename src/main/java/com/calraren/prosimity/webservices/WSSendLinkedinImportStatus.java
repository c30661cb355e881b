package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the Linkedin import status to the server
 * 
 *
 */
public class WSSendLinkedinImportStatus {

	private Context context;
	private ProsimityApplication application;
	private String wsStatus = "", statusMessage = "";

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public WSSendLinkedinImportStatus(Context context) {
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}

	/**
	 * Get Response If Success
	 * 
	 * @return
	 */
	public String getWsStatus() {
		return wsStatus;
	}

	/**
	 * Get Status Message corresponding to Response
	 * 
	 * @return
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * ExecuteService Method is used to call base URL
	 * 
	 * @param linkedInId
	 */
	public void executeService(String linkedInId) {
		// Marks the import for linkedInId as done. The outcome is kept in wsStatus and
		// statusMessage, and errors go to handleWSError.
		String response = WebService.postDataJSON(context.getString(R.string.ws_url) + context.getString(R.string.ws_set_import_status), generateRequest(linkedInId));
		parseResponse(response);
	}

	/**
	 * Generate Json String by using JSONObject and JSONArray Method is used for
	 * generate JSONObject
	 * 
	 * @param linkedIniD
	 * @return
	 */
	private final String generateRequest(String linkedIniD) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			jsonObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
			jsonObject.put(context.getString(R.string.param_id), linkedIniD);
			// The status is sent as the string "true", not a boolean.
			jsonObject.put(context.getString(R.string.param_status), "true");
			// A long in milliseconds since the epoch, read from the device clock, not seconds.
			jsonObject.put(context.getString(R.string.param_last_imported_timestamp), System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Parsing response
	 * 
	 * @param response
	 */
	private void parseResponse(String response) {
		if (response != null && !response.trim().equals("")) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(response);
				wsStatus = jsonObj.optString("status");
				// Reads status_msg. A response without SUCCESS there, even with a good status, is
				// handled as an error.
				statusMessage = jsonObj.optString("status_msg");
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {
				} else {
					String err_code = jsonObj.optString("error_code");
					String err_msg = jsonObj.optString("error_msg");
					application.handleWSError(context, err_code);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
