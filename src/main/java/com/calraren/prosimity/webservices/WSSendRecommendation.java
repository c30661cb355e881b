/*
 * Posts a recommendation request for a list of profiles to the server and reacts to the reply.
 * executeService builds the JSON body with generateRequest, which adds the array from
 * getUsersListJsonArray to the application's user id and access token. It sends the body through
 * WebService.postDataJSON to the URL joined from the base and endpoint string resources, then
 * hands the reply to parseResponse. Any reply whose status message is not "SUCCESS" passes its
 * error code to the application's error handler, and nothing is returned to the caller.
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

public class WSSendRecommendation {
    private Context context;
    private ProsimityApplication application;
    
    /**
     * Only parseResponse writes these, and they keep their values between calls on the same
     * instance; no getter exposes them here.
     */
    private String wsStatus = "";
    private String statusMessage = "";
    
    public WSSendRecommendation(Context context) {
        this.context = context;
        application = (ProsimityApplication)(context).getApplicationContext();
    }

    /**
     * Runs synchronously, so the reply is parsed before this returns. The list must not be null,
     * because its size is read while the request is built and only JSONException is caught there.
     */
    public void executeService(ArrayList<ProfileModel> usersList) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url) + 
                context.getString(R.string.ws_send_recommendation), generateRequest(usersList));
        parseResponse(response);
    }

    private final String generateRequest(ArrayList<ProfileModel> usersList) {
        JSONObject requestJSON = new JSONObject();
        
        try {
            requestJSON.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            requestJSON.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            requestJSON.put(context.getString(R.string.param_users_list), getUsersListJsonArray(usersList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // put is the only step that can throw JSONException, and it is caught, so a partly filled
        // object can still be sent.
        return requestJSON.toString();
    }
        
    
    private JSONArray getUsersListJsonArray(ArrayList<ProfileModel> usersList) {
        JSONArray usersListJsonArray = new JSONArray();
        try {
            
            // Each profile becomes one object holding its LinkedIn id and user id under
            // resource-defined keys, in list order, so an empty list yields "[]".
            for (int i=0; i<usersList.size(); i++) {
                JSONObject userJsonObject = new JSONObject();
                userJsonObject.put(context.getString(R.string.param_Linkedin_Id), 
                        usersList.get(i).getLinkedinId());
                userJsonObject.put(context.getString(R.string.param_User_Id), 
                        usersList.get(i).getUserId());
                usersListJsonArray.put(userJsonObject);
            }
            
        } catch (JSONException e) {
            // A JSONException ends the loop and keeps the entries built so far.
            e.printStackTrace();
        }
        return usersListJsonArray;
    }

    private void parseResponse(String response) {
        // A null, empty or whitespace-only reply is ignored, so the status fields and the error
        // handler are left untouched.
        if(response != null && !response.trim().equals("")) {
            try {
                JSONObject respJSON = new JSONObject(response);
                
                wsStatus = respJSON.optString("status");
                // optString returns "" for a missing key, so a reply without "status_message"
                // takes the error branch.
                statusMessage = respJSON.optString("status_message");
                
                if((wsStatus != null) && statusMessage.equals("SUCCESS")) {
                    
                } else {
                    String errorCode = respJSON.optString("error_code");
                    String errorMsg = respJSON.optString("error_msg");
                    
                    // The code passed on is "" when the reply has no "error_code".
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception exception) {
                // Malformed JSON is only logged, so the caller sees no failure.
                exception.printStackTrace();
            }
        }
    }
    
}
