package com.calraren.prosimity.webservices;

import android.content.Context;
import android.util.Log;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.ProfileModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a Linkedin mailbox message to a pending contact
 * 
 *
 */
public class WSSendPendingLinkedinImports {

	private Context context;
	private ProsimityApplication application;
	private String wsStatus = "", statusMessage = "",profileLinkedInId="";

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public WSSendPendingLinkedinImports(Context context) {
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

	public void setWsStatus(String wsStatus){
		this.wsStatus = wsStatus;
	}
	/**
	 * Get Status Message corresponding to Response
	 * 
	 * @return
	 */
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public void setStatusMessage(String statusMessage){
		this.statusMessage = statusMessage;
	}

	/**
	 * ExecuteService Method is used to call base URL
	 * 
	 * @param profileModel
	 */
	public String executeService(ProfileModel profileModel) {
		// Posts straight to the LinkedIn mailbox API with the user's OAuth2 token, not to the
		// app's own server. getACCESS_TOKEN() must not be null, or trim throws.
		String baseURL = context.getString(R.string.linkedin_api_url) + "/people/~/mailbox?oauth2_access_token="+application.getACCESS_TOKEN().trim();
		String response = WebService.postDataJSON(baseURL, generateRequest(profileModel));
		parseResponse(response);
		// Returns the LinkedIn id recorded while building the request, whatever the response was.
		// The outcome is only in wsStatus and statusMessage.
		return profileLinkedInId;
		
	}

	/**
	 * Generate Json String by using JSONObject and JSONArray
	 * Method is used for generate JSONObject
	 * @param profileModel
	 * @return
	 */
	private final String generateRequest(ProfileModel profileModel) {
		JSONObject mainJson = null;
		try {
			mainJson = new JSONObject();
			// Produces
			// {"recipients":{"values":[{"person":{"_path":"/people/ID"}}]},"subject":...,"body":...}
			// for a single recipient.
			mainJson.put("recipients",new JSONObject().put("values", getJsonArray(profileModel)));
			mainJson.put("subject", profileModel.getSubject());
			mainJson.put("body", profileModel.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return mainJson.toString();
	}
	

	/**
	 * Create JSONArray with the profile's LinkedinId for the recipients parameter in the request
	 * @param profileModel
	 * @return
	 */
	private Object getJsonArray (ProfileModel profileModel){
		JSONArray contactjsonArray = new JSONArray();
		JSONObject recipientsObject = new JSONObject();
		try {
			JSONObject recipientsPathObject = new JSONObject();
			Log.e("LinkedInId:",profileModel.getLinkedinId());
			// Stored as a side effect here so executeService can return it.
			profileLinkedInId = profileModel.getLinkedinId();
			recipientsPathObject.put("_path", "/people/"+profileLinkedInId);
			recipientsObject.put("person", recipientsPathObject);
			contactjsonArray.put(recipientsObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return contactjsonArray;
	}
	
	/**
	 * Parsing response; a request that failed (null) sets status "-1", so the import stays pending
	 * 
	 * @param response
	 */
	private void parseResponse(String response) {
		if (response == null) {
			wsStatus = "-1";
		} else if (!response.trim().equals("")) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(response);
				wsStatus = jsonObj.optString("status");
				// Only status and message are read, and handleWSError is not called for this
				// service.
				statusMessage = jsonObj.optString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	public String getProfileLinkedInId(){
		return profileLinkedInId ;
	}
	
	public void setProfileLinkedInId(String profileLinkedInId){
		this.profileLinkedInId = profileLinkedInId;
	}
}
