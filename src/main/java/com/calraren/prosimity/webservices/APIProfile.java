/*
 * Loads the signed-in member's own profile from the remote people API. executeService requests a
 * fixed field list plus the standard profile request and the public URL. parseResponse maps the
 * reply into a ProfileModel, keeps a backslash-free copy of the JSON for getResponseJson, saves
 * the raw body in preferences and installs the model as the application's logged-in profile.
 * executeProfileService is a lighter variant that only returns the cleaned JSON text.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.ProfileModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIProfile {
	private Context context;
	/**
	 * Set only by parseResponse, and null until a non-blank reply has parsed as JSON.
	 */
	private String responseJson;

	private String errorStatus = "";
	private String message = "";
	private ProsimityApplication application;

	public APIProfile(Context context) {
		this.context = context;

		application = (ProsimityApplication) context.getApplicationContext();
	}

	public String getResponseJson() {
		return responseJson;
	}

	public ProfileModel executeService() {
		String serviceurl = context.getString(R.string.linkedin_api_url) + "/people/~:("
				+ "id,first-name,last-name,industry,last-modified-timestamp,date-of-birth,headline,"
				+ "main-address,num-connections,picture-url,"
				+ "phone-numbers,certifications,group-memberships,email-address,languages,educations,positions,skills,"+
				"api-standard-profile-request,public-profile-url)"
				+ ""
				+ "?secure-urls=true"
				+ ""
				+ "&oauth2_access_token=" + application.getACCESS_TOKEN().trim();

		String result = WebService.getData(serviceurl);

		return parseResponse(result);
	}
	
	/**
	 * Returns the profile JSON text with every backslash removed, or null when the request fails
	 * or the body is not JSON. Unlike executeService, it neither builds a model nor saves anything.
	 */
	public String executeProfileService() {
		String serviceurl = context.getString(R.string.linkedin_api_url) + "/people/~:(id,first-name,last-name,industry,last-modified-timestamp,"+
				"date-of-birth,headline,main-address,num-connections,picture-url,phone-numbers,certifications,"+
				"group-memberships,email-address,languages,educations,positions,skills,api-standard-profile-request)?secure-urls=true&oauth2_access_token="+
				application.getACCESS_TOKEN().trim();
		JSONObject json = null;
		try {
			
			json = new JSONObject(WebService.getData(serviceurl));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return json != null ? json.toString().replaceAll("\\\\", "") : null;
	}


	public ProfileModel parseResponse(String response) {
		ProfileModel profileModel = null;
		if (response != null && !response.trim().equals("")) {
			profileModel = new ProfileModel();
			try {

				JSONObject mainJsonObject = new JSONObject(response);
				// Removing every backslash turns escaped sequences such as \/ back into plain
				// slashes in the stored copy.
				responseJson = mainJsonObject.toString().replaceAll("\\\\","");

				profileModel.setFirstName(mainJsonObject
						.optString("firstName"));
				profileModel.setLastName(mainJsonObject
						.optString("lastName"));
				profileModel.setHeadLine(mainJsonObject
						.optString("headline"));
				profileModel
						.setLinkedinId(mainJsonObject.optString("id"));
				profileModel
						.setLastModifiedTimeStamp(mainJsonObject
								.optString("lastModifiedTimestamp"));
				profileModel.setNumConnections(mainJsonObject
						.optString("numConnections"));
				profileModel.setPictureUrl(mainJsonObject
						.optString("pictureUrl"));
				profileModel.setEmailAddress(mainJsonObject
						.optString("emailAddress"));
				// Unlike APIConnections, this parser also keeps publicProfileUrl and the auth
				// token header read below.
				profileModel.setPublicProfileUrl(mainJsonObject.optString("publicProfileUrl"));
				
				// The auth token header of the standard profile request is kept for sending invitations
				JSONObject apiStandardObject = mainJsonObject.optJSONObject("apiStandardProfileRequest");
				if(apiStandardObject != null){
					JSONObject headerJsonObject = apiStandardObject.optJSONObject("headers");
					// A standard profile request without headers or values throws here, and the
					// catch then keeps only the fields already set above.
					JSONArray valuesArray = headerJsonObject.optJSONArray("values");
					
					for(int i = 0 ; i < valuesArray.length() ; i++){
						JSONObject valuesObject = valuesArray.optJSONObject(i);
						String name = valuesObject.optString("name");
						
						// The header name is matched case-insensitively, and when several entries
						// match, the last value wins.
						if(name != null && name.equalsIgnoreCase("x-li-auth-token")){
							profileModel.setSiteStandardProfileUrl(valuesObject.optString("value"));
						}
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// These two steps run outside the try, so they happen for any non-blank body. An
			// unparsable reply still saves the raw text and installs a model with no fields set.
			application.savePreferences("linkedin_user_profile", response);
			application.setLoggedinUserProfile(profileModel);
		}

		// Null only for a null or blank reply.
		return profileModel;
	}

}
