/*
 * Reports one user activity to the app's own web service. generateRequest packs the stored user id
 * and web access token with the activity name, description and device time, and executeService
 * posts the result and discards any reply.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSActivityLog {
	private Context context;
	private ProsimityApplication application;

	public WSActivityLog(Context context){
		this.context=context;
		application = (ProsimityApplication) context.getApplicationContext();
	}
	
	public void executeService(String activity_name,String activity_description,String datetime){
		String serviceurl = context.getString(R.string.ws_url)
				+ context.getString(R.string.ws_ins_activity_log_service);
		
		String requestJson = generateRequest(activity_name, activity_description,datetime);

		// The reply is neither read nor checked, so a failed log goes unnoticed.
		WebService.postDataJSON(serviceurl, requestJson);
	}

	/**
	 * If a put throws, the keys added before it are still sent, because the object is serialized
	 * after the catch.
	 */
	private final String generateRequest(String activity_name,String activity_description,String datetime) {
		JSONObject mainObject = new JSONObject();
		try {
			mainObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			mainObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
			
			mainObject.put(context.getString(R.string.param_activity_name), activity_name);
			mainObject.put(context.getString(R.string.param_activity_desc), activity_description);
			mainObject.put(context.getString(R.string.param_device_time), datetime);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mainObject.toString();
	}
	
}
