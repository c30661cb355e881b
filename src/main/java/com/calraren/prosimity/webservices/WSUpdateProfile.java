/*
 * Uploads the user's profile to the server. generateRequest starts from the caller's profile JSON
 * text and adds the user id, access token, update flag, current coordinates and two profile URLs
 * from the logged-in profile, and can replace the picture URL. executeService posts the result,
 * and parseResponse stores the status and message for the getters and sends the error code of a
 * failed reply to the application's error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUpdateProfile {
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

    public WSUpdateProfile(Context context) {
        this.context = context;
        application = (ProsimityApplication)(context).getApplicationContext();
    }

    /**
     * profileDetail should be the text of a JSON object, and shouldUpdate is sent as a JSON
     * boolean rather than a string.
     */
    public void executeService(String profileDetail, String profilePicUrl, boolean shouldUpdate) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url) + 
                context.getString(R.string.ws_update_profile), generateRequest(profileDetail, profilePicUrl, shouldUpdate));
        parseResponse(response);
    }
    
    private String generateRequest(String profileDetail, String profilePicUrl, boolean shouldUpdate) {
        JSONObject requestJSON;
        
        try {
            // Keys already in profileDetail are kept, and each key added below overwrites any
            // existing key of the same name.
            requestJSON = new JSONObject(profileDetail);
            requestJSON.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            requestJSON.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            requestJSON.put(context.getString(R.string.param_should_update), shouldUpdate);
            requestJSON.put(context.getString(R.string.param_latitude), application.getCurrentLatitude());
            requestJSON.put(context.getString(R.string.param_longitude), application.getCurrentLongitude());
            // getLoggedinUserProfile is used without a check, so a logged-in profile must already
            // be set before this runs.
            requestJSON.put(context.getString(R.string.param_site_standard_profile_url), 
                    application.getLoggedinUserProfile().getSiteStandardProfileUrl());
            requestJSON.put(context.getString(R.string.publicprofileurl), 
                    application.getLoggedinUserProfile().getPublicProfileUrl());
            
            // A null or empty profilePicUrl keeps whatever picture URL profileDetail carried; any
            // other value replaces it.
            if(!TextUtils.isEmpty(profilePicUrl)) {
                requestJSON.remove(context.getString(R.string.param_pictureurl));
                requestJSON.put(context.getString(R.string.param_pictureurl), profilePicUrl);
            }
            
            // Returning here means the fallback below is used only after a JSONException.
            return requestJSON.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // When profileDetail is not a valid JSON object or a put fails, the caller's text is sent
        // unchanged, without any of the added fields.
        return profileDetail;
    }
        
    
    private void parseResponse(String response) {
        if(response != null && !response.trim().equals("")) {
            try {
                JSONObject respJSON = new JSONObject(response);
                
                wsStatus = respJSON.optString("status");
                // This endpoint's message is read from "status_msg", and only "SUCCESS" passes.
                statusMessage = respJSON.optString("status_msg");
                
                if((wsStatus != null) && statusMessage.equals("SUCCESS")) {
                    
                } else {
                    String errorCode = respJSON.optString("error_code");
                    String errorMsg = respJSON.optString("error_msg");
                    
                    // errorCode is "" when the reply has no "error_code".
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception exception) {
                // Malformed replies are logged and swallowed.
                exception.printStackTrace();
            }
        }
    }
}
