/*
 * Sends an accept-or-next action on a target user and reads back both users' details.
 * executeService posts the body from generateRequest (user id, access token, action name and
 * target id). parseResponse fills the status fields and up to two UsersAroundLocationModel
 * objects, which callers read through the getters once the call returns. A reply counts as success
 * only when status is "200" and status_message is "SUCCESS"; any other reply goes to the
 * application's error handler. State lives on the instance, so a reused instance can still hold
 * models from an earlier call.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.util.Log;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.UsersAroundLocationModel;

import org.json.JSONException;
import org.json.JSONObject;

public class WSTimelineService {
    private Context context;
    private ProsimityApplication application;
    
    private String wsStatus = "";
    private String statusMessage = "";
    private UsersAroundLocationModel userDetailModel;
    private UsersAroundLocationModel targetUserDetailModel;
    /**
     * Set to true when a successful reply carries "User_Detail" and never set back to false, so on
     * a reused instance it stays true after the first such reply.
     */
    private boolean isUserDataAvailable = false;
    
    public String getWsStatus() {
        return wsStatus;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Covers only the caller's own details; the target details have no flag, so check
     * getTargetUserDetailModel for null instead.
     */
    public boolean isUserDataAvailable() {
        return isUserDataAvailable;
    }

    /**
     * Stays null until a successful reply includes "User_Detail".
     */
    public UsersAroundLocationModel getUserDetailModel() {
        return userDetailModel;
    }

    public UsersAroundLocationModel getTargetUserDetailModel() {
        return targetUserDetailModel;
    }

    public WSTimelineService(Context context) {
        this.context = context;
        application = (ProsimityApplication)(context).getApplicationContext();
    }

    /**
     * Synchronous, so read the results from the getters after it returns.
     */
    public void executeService(String actionName, String targetUserId) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url) + 
                context.getString(R.string.ws_accept_or_next), generateRequest(actionName, targetUserId));
        parseResponse(response);
    }

    private final String generateRequest(String actionName, String targetUserId) {
        JSONObject requestJSON = new JSONObject();
        
        try {
            requestJSON.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            requestJSON.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            requestJSON.put(context.getString(R.string.param_action_name), actionName);
            requestJSON.put(context.getString(R.string.param_targetuser_id), targetUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The request carries the access token, so only the action and target are logged
        Log.v("TAG", "Request TimelineService : " + actionName + " " + targetUserId);
        
        return requestJSON.toString();
    }
        
    
    private void parseResponse(String response) {
        if(response != null && !response.trim().equals("")) {
            try {
                JSONObject respJSON = new JSONObject(response);
                
                wsStatus = respJSON.optString("status");
                statusMessage = respJSON.optString("status_message");
                
                // Both checks must pass. For example, status "200" with status_message "FAILED"
                // goes to the error branch, and a missing status gives "", which also fails.
                if(((wsStatus).equalsIgnoreCase("200")) && statusMessage.equals("SUCCESS")) {
                    // optJSONObject returns null when the key is missing or is not an object, so
                    // an absent block is skipped without error.
                    JSONObject usersJsonObject = respJSON.optJSONObject("User_Detail");
                    
                    if(usersJsonObject != null) {
                        userDetailModel = new UsersAroundLocationModel();
                        // optString turns each missing field into "" rather than null.
                        userDetailModel.setLinkedinId(usersJsonObject.optString("Linkedin_ID"));
                        userDetailModel.setUserId(usersJsonObject.optString("User_ID"));
                        userDetailModel.setJabberId(usersJsonObject.optString("Jabber_Id"));
                        userDetailModel.setLastName(usersJsonObject.optString("Last_NAME"));
                        userDetailModel.setFirstName(usersJsonObject.optString("First_NAME"));
                        userDetailModel.setPictureUrl(usersJsonObject.optString("Picture_Url"));
                        
                        isUserDataAvailable = true;
                    }
                    
                    
                    
                    // The local variable is reused for the target block; the caller's details were
                    // already copied into userDetailModel.
                    usersJsonObject = respJSON.optJSONObject("targetUser_Detail");
                    
                    // This block is filled separately from the caller's, so either, both or
                    // neither may be present.
                    if(usersJsonObject != null) {
                        targetUserDetailModel = new UsersAroundLocationModel();
                        targetUserDetailModel.setLinkedinId(usersJsonObject.optString("Linkedin_ID"));
                        targetUserDetailModel.setUserId(usersJsonObject.optString("User_ID"));
                        targetUserDetailModel.setJabberId(usersJsonObject.optString("Jabber_Id"));
                        targetUserDetailModel.setLastName(usersJsonObject.optString("Last_NAME"));
                        targetUserDetailModel.setFirstName(usersJsonObject.optString("First_NAME"));
                        targetUserDetailModel.setPictureUrl(usersJsonObject.optString("Picture_Url"));
                    }
                    
                } else {
                    String errorCode = respJSON.optString("error_code");
                    String errorMsg = respJSON.optString("error_msg");
                    
                    // errorCode is "" when the reply has no "error_code".
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception exception) {
                // Parse errors are only logged, and any model or flag set before the error stays
                // as it was left.
                exception.printStackTrace();
            }
        }
    }
}
