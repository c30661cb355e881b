/*
 * Fetches one page of the signed-in member's connections from the remote people API and turns it
 * into ProfileModel objects. executeService puts the field selector, the paging offset and the
 * access token into a GET URL, then parseResponse reads the body. On the way, parseResponse pushes
 * the reported total back into the calling import screen. Failures come back as a null list, with
 * status and message kept for the getters when the reply parses but holds no connections.
 */
package com.calraren.prosimity.webservices;

import android.app.Activity;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.NewImportActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIConnections {
	private Activity importActivity;

	private String TAG = getClass().getSimpleName();
	private String errorStatus = "";
	private String message = "";
	private ProsimityApplication application;

	public APIConnections(Activity importActivity) {
		// An ImportActivity or NewImportActivity caller gets the total connection count back from
		// the parser.
		this.importActivity = importActivity;

		application = (ProsimityApplication) importActivity
				.getApplicationContext();
	}

	public String getErrorStatus() {
		return errorStatus;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Pages by offset: executeService(50, 25) appends ?start=50&count=25, so callers advance
	 * startIndex by count. The stored access token must be non-null because it is trimmed.
	 */
	public ArrayList<ProfileModel> executeService(int startIndex, int count) {
		String fields = "id,first-name,last-name,industry,last-modified-timestamp,date-of-birth,headline,"
				+ "main-address,num-connections,picture-url,"
				+ "phone-numbers,certifications,group-memberships,email-address,languages,educations,positions,skills";

		String serviceurl = importActivity.getString(R.string.linkedin_api_url) + "/people/~/connections:"
				+ "("
				+ fields
				+ ")"
				+ "?start="
				+ startIndex
				+ "&count="
				+ count
				+ "&oauth2_access_token=" + application.getACCESS_TOKEN().trim();

		String result = WebService.getData(serviceurl);

		return parseResponse(result);
	}

	private ArrayList<ProfileModel> parseResponse(String response) {

		if (response != null && !response.trim().equals("")) {

			try {

				JSONObject mainJsonObject = new JSONObject(response);

				if (mainJsonObject != null) {
					// optInt gives 0 when _total is absent, and a zero total is never reported, so
					// the screen keeps whatever count it last received.
					int count = mainJsonObject.optInt("_total");
					if (count != 0 && importActivity instanceof ImportActivity)
						((ImportActivity) importActivity).setTotalConnectionsCount(count);
					else if (count != 0 && importActivity instanceof NewImportActivity)
						((NewImportActivity) importActivity).setTotalConnectionsCount(count);
					JSONArray mainValuesJsonArray = mainJsonObject
							.optJSONArray("values");

					// A missing or empty values array is handled as an error reply rather than an
					// empty page, so the method returns null instead of an empty list.
					if (mainValuesJsonArray != null
							&& mainValuesJsonArray.length() > 0) {
						ArrayList<ProfileModel> profileList = new ArrayList<ProfileModel>();
						JSONObject jsonObject;
						for (int i = 0; i < mainValuesJsonArray.length(); i++) {
							ProfileModel profileModel = new ProfileModel();
							// getJSONObject throws on a non-object element, which sends the whole
							// page to the catch and a null result. The selector asks for
							// hyphenated field names, while the reply is read by camelCase keys.
							jsonObject = mainValuesJsonArray.getJSONObject(i);
							profileModel.setFirstName(jsonObject
									.optString("firstName"));
							profileModel.setLastName(jsonObject
									.optString("lastName"));
							profileModel.setHeadLine(jsonObject
									.optString("headline"));
							profileModel
									.setLinkedinId(jsonObject.optString("id"));
							profileModel
									.setLastModifiedTimeStamp(jsonObject
											.optString("lastModifiedTimestamp"));
							profileModel.setNumConnections(jsonObject
									.optString("numConnections"));
							profileModel.setPictureUrl(jsonObject
									.optString("pictureUrl"));
							profileModel.setEmailAddress(jsonObject
									.optString("emailAddress"));
							// Every imported connection starts out marked as not a Prosimity
							// connection.
							profileModel.setProsimityConnection(false);

							profileList.add(profileModel);
						}

						return profileList;
					} else {
						errorStatus = mainJsonObject.optString("status");
						message = mainJsonObject.optString("message");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

}
