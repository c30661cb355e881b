/*
 * Sends a connection invitation to one nearby user through the remote mailbox endpoint.
 * executeService builds the message JSON with generateRequest, which takes the recipient array and
 * the invitation item-content from the two helpers. It then posts the JSON with
 * WebService.postDataJSON and lets parseResponse record status and message for the getters. The
 * body text needs the application's logged-in profile, such as the one APIProfile.parseResponse
 * installs, to be set before the call.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.UsersAroundLocationModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APISendInvitation {
	private Context context;

	private String TAG = getClass().getSimpleName();
	private String errorStatus = "";
	private String message = "";

	private ProsimityApplication application;

	public APISendInvitation(Context context) {
		this.context = context;

		application = (ProsimityApplication) context.getApplicationContext();
	}

	public String getErrorStatus() {
		return errorStatus;
	}

	public String getMessage() {
		return message;
	}

	public void executeService(UsersAroundLocationModel user) {

		String serviceurl = context.getString(R.string.linkedin_api_url) + "/people/~/mailbox?"
				+ "oauth2_access_token=" + application.getACCESS_TOKEN().trim();

		String requestJson = generateRequest(user);
		String result = WebService.postDataJSON(serviceurl, requestJson);

		parseResponse(result);
	}

	/**
	 * Any exception in the helpers or in the profile lookup lands in the catch and leaves the
	 * whole request null, and that null is still passed to postDataJSON.
	 */
	private final String generateRequest(UsersAroundLocationModel user) {
		String requestJson = null;

		try {

			JSONObject mainObject = new JSONObject();

			JSONObject recipientsObject = new JSONObject()
					.put("values", getJsonArray(user));
			mainObject.put("recipients", recipientsObject);

			mainObject.put("subject", "Invitation to connect.");
			mainObject.put("body", "Say yes! to " 
		+application.getLoggedinUserProfile().getFirstName()+" "+application.getLoggedinUserProfile().getLastName());

			mainObject.put("item-content", getItemContentJsonObject(user));

			requestJson = mainObject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return requestJson;
	}

	private Object getItemContentJsonObject(UsersAroundLocationModel user) {
		JSONObject mainObject = new JSONObject();
		try {
			JSONObject invitationRequestObject = new JSONObject();
			
			invitationRequestObject.put("connect-type", "friend");
			
			JSONObject authorizationObject = new JSONObject();
			
			authorizationObject.put("name", "name");
			// The authorization value is the second colon-separated piece of
			// siteStandardProfileUrl: "a:b" gives "b", and "a:b:c" also gives "b". A value with no
			// colon throws ArrayIndexOutOfBoundsException. This JSONException catch does not
			// handle it, so it reaches the catch in generateRequest.
			authorizationObject.put("value",
					user.getSiteStandardProfileUrl().split(":")[1]);

			invitationRequestObject.put("authorization", authorizationObject);
			mainObject.put("invitation-request", invitationRequestObject);
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON error this returns null, and putting null under item-content removes that
			// key instead of failing.
			mainObject = null;
		}
		return mainObject;
	}

	private Object getJsonArray(UsersAroundLocationModel user) {
		JSONArray mainArray = new JSONArray();

		JSONObject object = new JSONObject();
		try {
			JSONObject personObject = new JSONObject();
			// Exactly one recipient, addressed by a path built from the user's id.
			personObject.put("_path", "/people/" + user.getLinkedinId());

			object.put("person", personObject);
			mainArray.put(object);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mainArray;
	}

	/**
	 * status and message stay "" when the reply is blank or unparsable. Parse errors are
	 * swallowed. A request that failed (null) sets status "-1" and the app's failure message.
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

}
