/*
 * Sends a user-type change request to the server and checks the reply. executeService posts a body
 * from generateRequest with the user id, access token and change type. parseResponse then sends
 * the error code of any reply whose message is not "SUCCESS" to the application's error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUserTypes {
    private Context context;
    private ProsimityApplication application;
    
    /**
     * parseResponse sets these, but this class has no getter for them.
     */
    private String wsStatus = "";
    private String statusMessage = "";
    

    public WSUserTypes(Context context) {
        this.context = context;
        application = (ProsimityApplication)(context).getApplicationContext();
    }

    /**
     * Synchronous with no return value. changeType is sent as given, and a null value drops the
     * key from the body.
     */
    public void executeService(String changeType) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url) + 
                context.getString(R.string.ws_user_types), generateRequest(changeType));
        parseResponse(response);
    }

    private final String generateRequest(String changeType) {
        JSONObject requestJSON = new JSONObject();
        
        try {
            requestJSON.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            requestJSON.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            requestJSON.put(context.getString(R.string.param_change_type), changeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return requestJSON.toString();
    }
        
    
    private void parseResponse(String response) {
        // A null or blank reply is ignored.
        if(response != null && !response.trim().equals("")) {
            try {
                JSONObject respJSON = new JSONObject(response);
                
                wsStatus = respJSON.optString("status");
                // The message is read from "status_message", and a missing key gives "", which
                // means failure.
                statusMessage = respJSON.optString("status_message");
                
                if((wsStatus != null) && statusMessage.equals("SUCCESS")) {
                    
                } else {
                    String errorCode = respJSON.optString("error_code");
                    String errorMsg = respJSON.optString("error_msg");
                    
                    // errorCode is "" when the reply has no "error_code".
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception exception) {
                // Malformed JSON is logged and swallowed.
                exception.printStackTrace();
            }
        }
    }
}
