/*
 * Posts mailbox messages to the remote people API on behalf of the signed-in member, either as the
 * standard invite or as a referral with text from the caller. Each public method builds its JSON
 * with a request generator that uses getJsonArray for the recipients. It then posts the JSON
 * through WebService.postDataJSON to the same mailbox URL and passes the reply to parseResponse.
 * The outcome lives in errorStatus and message, which persist on the instance between calls until
 * a later reply replaces them.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.ProfileModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APISendMessage {
	private Context context;

	private String errorStatus = "";
	private String message = "";

	private ProsimityApplication application;

	public APISendMessage(Context context) {
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}

	public String getErrorStatus() {
		return errorStatus;
	}

	public String getMessage() {
		return message;
	}

	public void executeService(ArrayList<ProfileModel> profileList) {
		String serviceurl = context.getString(R.string.linkedin_api_url) + "/people/~/mailbox?"
				+ "oauth2_access_token=" + application.getACCESS_TOKEN().trim();

		String requestJson = generateRequest(profileList);

		String result = WebService.postDataJSON(serviceurl, requestJson);

		parseResponse(result);
	}

	/**
	 * Needs the application's logged-in profile to be set. Without it, the name lookup throws, the
	 * catch runs and a null request is posted.
	 */
	private final String generateRequest(ArrayList<ProfileModel> profileList) {
		String requestJson = null;

		try {
			JSONObject mainObject = new JSONObject();

			JSONObject recipientsObject = new JSONObject()
					.put("values", getJsonArray(profileList));
			mainObject.put("recipients", recipientsObject);
			
			mainObject.put("subject", context.getString(R.string.subject_invite));
			// The sender's name is appended straight after the resource text with no separator, so
			// any spacing must come from message_invite.
			String bodyMessage = context.getString(R.string.message_invite) 
					+ application.getLoggedinUserProfile().getFirstName()+" "+application.getLoggedinUserProfile().getLastName();

			mainObject.put("body",bodyMessage);
			

			requestJson = mainObject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return requestJson;
	}

	private Object getJsonArray(ArrayList<ProfileModel> profileList) {
		JSONArray mainArray = new JSONArray();

		// Builds one recipient entry per profile, in list order. An empty list yields an empty
		// values array, and duplicates are sent as given. A null element throws a
		// NullPointerException that this JSONException catch does not handle.
		for (int i = 0; i < profileList.size(); i++) {
			JSONObject object = new JSONObject();
			try {
				JSONObject personObject = new JSONObject();
				personObject.put("_path",
						"/people/" + profileList.get(i).getLinkedinId());

				object.put("person", personObject);
				mainArray.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mainArray;
	}

	/**
	 * Keeps the server's status and message. A blank or unparsable reply leaves both unchanged; a
	 * request that failed (null) sets status "-1" and the app's failure message.
	 */
	private void parseResponse(String response) {
		if (response == null) {
			errorStatus = "-1";
			message = context.getString(R.string.try_after_sometime);
		} else if (!response.trim().equals("")) {
			try {
				JSONObject mainJsonObject = new JSONObject(response);

				if (mainJsonObject != null) {
					errorStatus = mainJsonObject.optString("status");

					message = mainJsonObject.optString("message");
				}
			} catch (Exception e) {
			}
		}
	}
	
	public void executeReferralService(ArrayList<ProfileModel> profileList,boolean selectAll,String body) {

		String serviceurl = context.getString(R.string.linkedin_api_url) + "/people/~/mailbox?"
				+ "oauth2_access_token=" + application.getACCESS_TOKEN().trim();

		String requestJson = generateReferralRequest(profileList, body);

		String result = WebService.postDataJSON(serviceurl, requestJson);

		parseResponse(result);
	}

	/**
	 * Unlike generateRequest, the subject is fixed and the body is used exactly as passed, without
	 * the sender's name.
	 */
	private String generateReferralRequest(ArrayList<ProfileModel> profileList, String body) {
		String requestJson = null;

		try {
			JSONObject mainObject = new JSONObject();

			JSONObject recipientsObject = new JSONObject()
					.put("values", getJsonArray(profileList));
			mainObject.put("recipients", recipientsObject);
			
			mainObject.put("subject", "Referral");
			mainObject.put("body",body);
			

			requestJson = mainObject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return requestJson;
	}

}
