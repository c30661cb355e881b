/*
 * Registers the signed-in user and this device with the server, then stores the account data
 * returned in the application object. The request combines the logged-in profile, the current
 * coordinates, the device id, the push registration id passed in and the app version code. On
 * SUCCESS, parseResponse saves the identity fields, tutorial step and preferences. When the stored
 * timestamp is "0", it also runs a reverse geocode and, for a new country, a state check that can
 * override the location-active preference.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.GetReverseGeoCoding;
import com.calraren.prosimity.common.Util;

import org.json.JSONObject;

public class WSRegistration {
	private Context context;
	private ProsimityApplication application;
	private String wsStatus="", statusMessage="";

	public WSRegistration(Context context) {
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}

	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void executeService(String regId){
		String response = WebService.postDataJSON(context.getString(R.string.ws_url) + context.getString(R.string.ws_user_registration), generateRequest(regId));
		// generateRequest returns null if building the body fails, and that null is handed to
		// postDataJSON as the body.
		parseResponse(response);
	}

	private String generateRequest(String registrationId) {

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			// Any exception while reading the profile, location or version makes the catch below
			// return null instead of a partial body.
			jsonObject.put(context.getString(R.string.param_firstname), application.getLoggedinUserProfile().getFirstName());
			jsonObject.put(context.getString(R.string.param_lastname), application.getLoggedinUserProfile().getLastName());
			jsonObject.put(context.getString(R.string.param_email_address), application.getLoggedinUserProfile().getEmailAddress());
			jsonObject.put(context.getString(R.string.param_latitude), application.getCurrentLatitude());
			jsonObject.put(context.getString(R.string.param_longitude), application.getCurrentLongitude());
			jsonObject.put(context.getString(R.string.param_device_id), application.getDeviceUniqueId());
			// The registration id passed in is sent as the device token, and the device type is
			// fixed to "android".
			jsonObject.put(context.getString(R.string.param_device_token),registrationId);
			jsonObject.put(context.getString(R.string.param_device_type),"android");
			jsonObject.put(context.getString(R.string.param_linkedin_id), application.getLoggedinUserProfile().getLinkedinId());
			jsonObject.put(context.getString(R.string.param_app_version), Util.getApplicationVersionCode(context));
return jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * Response params used: tutorial_step, locationwise_active, first_fetch, event_radius
	 */
	private void parseResponse(String response) {
		if (response != null && !response.trim().equals("")) {
			try {
				JSONObject jObj = new JSONObject(response);
				//status_message | status | error_code | error_msg 
				wsStatus = jObj.optString("status");
				statusMessage = jObj.optString("status_message");
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {
					// These setters run before the timestamp check further down, which reads back
					// the value stored here.
					application.setUserId(jObj.optString("user_id"));
					application.setWEB_ACCESS_TOKEN(jObj.optString("access_token"));
					application.setUserType(jObj.optString("user_type"));
					application.setJabberId(jObj.optString("jabber_id"));
					application.setLastModifiedTimeStamp(jObj.optString("lastModifiedTimestamp"));
					// A missing or non-numeric tutorial_step counts as step 0.
					int tutorialStep = jObj.optInt("tutorial_step");
					if(tutorialStep>3){tutorialStep = 3;} // tutorial step is capped at 3
					application.setTutorialStep(tutorialStep);
					
					// location active behaviour preferences
					application.savePreferences("is_location_active", jObj.optBoolean("locationwise_active"));
					application.savePreferences("is_first_fetch", jObj.optBoolean("first_fetch"));
					// Set location radius
	                if(jObj.has(context.getString(R.string.param_event_radius))){
	                	// radius is written only when the key is present, so a reply that omits it
	                	// keeps the earlier saved radius. A present but non-numeric value is saved
	                	// as 0.
	                	application.savePreferences("radius", jObj.optInt(context.getString(R.string.param_event_radius)));
	                }
					// Reads back the timestamp stored above from this reply. Only the value "0",
					// compared ignoring case, triggers the reverse geocode.
					if (application.getLastModifiedTimeStamp().equalsIgnoreCase("0") ){
						GetReverseGeoCoding reverseGeoCoding = new GetReverseGeoCoding(); //Call reverse geo look up
						// The coordinates are held as strings and parsed here. A non-numeric value
						// throws NumberFormatException, which is caught below after the other
						// fields have already been saved.
						boolean isNewCountry= reverseGeoCoding.getAddress(Double.parseDouble(application.getCurrentLatitude()), Double.parseDouble(application.getCurrentLongitude()));
						if(isNewCountry){
							WSCheckStateService checkStateService = new WSCheckStateService(context);
							boolean result = checkStateService.executeService(reverseGeoCoding);
							// Only a new country overwrites the is_location_active value saved
							// from locationwise_active above. Otherwise the server's value stands.
							application.savePreferences("is_location_active", result); //based on location looking up update the value in preferences
						}
					}
					
				}else{
					String err_code=jObj.optString("error_code");
					String err_msg=jObj.optString("error_msg");
					// The error handler receives error_code, or an empty string when the reply
					// lacks it.
					application.handleWSError(context, err_code);

				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
