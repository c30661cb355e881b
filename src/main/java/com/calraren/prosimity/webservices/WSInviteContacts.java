/*
 * Posts a list of contacts to the invite endpoint and turns the server's reply into profile
 * models. executeService builds the body from the application's stored user id and web access
 * token plus one entry per contact, posts it through WebService.postDataJSON, and passes the raw
 * reply to parseResponse. parseResponse records the reply's status fields on the instance before
 * it returns the list. The getters therefore reflect the last reply that parsed, and should be
 * read after executeService returns.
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
 * Invite Contacts WebService
 * This ws is used to send invited phone contacts to server
 *  
 */
public class WSInviteContacts {
	
	private Context context;
	private ProsimityApplication application;
	/**
	 * Both start empty. They keep their previous values when a reply is null, blank or not
	 * parseable JSON.
	 */
	private String wsStatus="", statusMessage="";
	
	
	public WSInviteContacts(Context context){
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}
	
	public String getWsStatus() {
		return wsStatus;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
	
	public ArrayList<ProfileModel> executeService(ArrayList<ProfileModel> profiles){
		// The URL is the ws_url resource with the invite endpoint resource appended. The body is
		// built before posting, so a failure while building still posts whatever fields were
		// added.
		String response = WebService.postDataJSON(context.getString(R.string.ws_url) + context.getString(R.string.ws_invite_phone_contacts), generateJSONRequest(profiles));
		return parseResponse(response);
	}
	
	private String generateJSONRequest(ArrayList<ProfileModel> userInviteContactsList){
		JSONObject jsonObject = new JSONObject();
		try{
			// Any exception while filling fields is caught and logged. The object is then
			// serialized with only the keys put so far.
			jsonObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
			jsonObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
			jsonObject.put(context.getString(R.string.param_contact_list), getUserContactsJsonArray(userInviteContactsList));
			// Unlike the other keys, device is a literal rather than a string resource.
			jsonObject.put("device", "android");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return jsonObject.toString();
	}
	
	
	private JSONArray getUserContactsJsonArray(ArrayList<ProfileModel> userContactsList){
		JSONArray contactsJsonArray = new JSONArray();
		JSONObject jsonObject = null;
		try {
			// Each contact becomes {"id": its linkedin id, "invited": "true"}, with invited sent
			// as a string. An empty list yields an empty array, and a JSONException keeps the
			// entries added before it.
			for (int i=0;i<userContactsList.size();i++) {
				jsonObject = new JSONObject();
				jsonObject.put("id", userContactsList.get(i).getLinkedinId());
				jsonObject.put("invited", "true");
				contactsJsonArray.put(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
        }
		
		return contactsJsonArray;
	}
	
	
	private ArrayList<ProfileModel> parseResponse(String strResponse){
		ArrayList<ProfileModel> invitedContactList = null;
		JSONObject jObj = null;
		if(strResponse!=null && !strResponse.trim().equals("")){
			try {
				jObj = new JSONObject(strResponse);
				wsStatus = jObj.optString("status");
				statusMessage = jObj.optString("status_message");
				// optString yields an empty string for a missing key, so only the comparison of
				// status_message with "SUCCESS" decides this branch.
				if(wsStatus!=null && statusMessage.equals("SUCCESS")){
					JSONArray contactJsonArray = jObj.optJSONArray("contact_list");
					// A successful reply whose contact_list is missing or empty falls through to
					// return null, the same result as a failure.
					if(contactJsonArray != null && contactJsonArray.length() > 0) {
            			invitedContactList = new ArrayList<ProfileModel>();
            			
                		for (int i = 0; i < contactJsonArray.length(); i++) {
                			JSONObject contactJsonObject = contactJsonArray.getJSONObject(i);
                			if (contactJsonObject != null) {
                				ProfileModel contactProfileModel = new ProfileModel();
                				// getString throws if id, firstName, lastName or pictureUrl is
                				// missing. The catch then drops the list built so far and the
                				// method returns null.
                				contactProfileModel.setLinkedinId(contactJsonObject.getString("id"));
                				contactProfileModel.setFirstName(contactJsonObject.getString("firstName"));
                				contactProfileModel.setLastName(contactJsonObject.getString("lastName"));
                				contactProfileModel.setPictureUrl(contactJsonObject.getString("pictureUrl"));
                				
                				invitedContactList.add(contactProfileModel);
                			}
                		}
                		return invitedContactList;
                	}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Reached on a null or blank reply, a parse error, a non-SUCCESS message or an empty
		// contact list.
		return null;
	}
	
}
