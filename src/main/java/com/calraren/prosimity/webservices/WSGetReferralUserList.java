/*
 * Fetches the user's referral list by posting the user id and access token, and maps each entry of
 * users_list into a ProfileModel marked as a Prosimity connection. executeService chains
 * generateRequest, WebService.postDataJSON and parseResponse. parseResponse keeps the reply's
 * status and message for the getters and routes failure codes to the application's handleWSError.
 * Any blank reply, failure status or malformed entry yields null.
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

/**
 * 
 * This class is responsible for fetching list of referral users
 * 
 */
public class WSGetReferralUserList {
	private Context context;
	private ProsimityApplication application;
	private String wsStatus = "";
	private String statusMessage = "";

	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public WSGetReferralUserList(Context context) {
		this.context = context;
		this.application = (ProsimityApplication) context
				.getApplicationContext();
	}

	/**
	 * executes webservice call to fetch referral users from the server.
	 * 
	 * @return null on failure, otherwise list of referral users
	 */
	public ArrayList<ProfileModel> executeService() {

		return parseResponse(WebService.postDataJSON(
				context.getString(R.string.ws_url)
						+ context.getString(R.string.ws_get_referral_user_list),
				generateRequest()));
	}

	private final String generateRequest() {
		JSONObject requestObject = new JSONObject();

		try {
			requestObject.put(context.getString(R.string.param_user_id),
					application.getProsimityUserId());
			requestObject.put(context.getString(R.string.param_access_token),
					application.getWEB_ACCESS_TOKEN());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestObject.toString();
	}

	private ArrayList<ProfileModel> parseResponse(String shortWSResponse) {
		if (shortWSResponse != null && !shortWSResponse.trim().equals("")) {
			try {
				JSONObject responseObject = new JSONObject(shortWSResponse);
				wsStatus = responseObject.optString("status");
				statusMessage = responseObject.optString("status_message");

				// Success means status_message equals exactly "SUCCESS". A reply without that key
				// reads as an empty string and takes the error branch.
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {
					// getJSONArray throws when users_list is missing or not an array, so such a
					// success reply ends in null. An empty array instead gives an empty list, not
					// null.
					JSONArray usersListJsonArray = responseObject
							.getJSONArray("users_list");

					ArrayList<ProfileModel> list = new ArrayList<ProfileModel>();

					for (int i = 0; i < usersListJsonArray.length(); i++) {
						// Each element must be an object with id, Last_Name, First_Name, User_Id
						// and Picture_url. One missing key throws, and the whole list is dropped
						// by the catch.
						JSONObject singleObject = usersListJsonArray.getJSONObject(i);
						ProfileModel profileModel = new ProfileModel();
						profileModel.setLinkedinId(singleObject.getString("id"));
						profileModel.setLastName(singleObject
								.getString("Last_Name"));
						profileModel.setFirstName(singleObject
								.getString("First_Name"));
						profileModel.setUserId(singleObject
								.getString("User_Id"));
						profileModel.setPictureUrl(singleObject
								.getString("Picture_url"));
						// Every returned user carries this flag set to true.
						profileModel.setProsimityConnection(true);
						list.add(profileModel);
					}
					return list;

				} else {
					String errorCode = responseObject.optString("error_code");
					String ErrorMessage = responseObject.optString("error_msg");
					application.handleWSError(context, errorCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
