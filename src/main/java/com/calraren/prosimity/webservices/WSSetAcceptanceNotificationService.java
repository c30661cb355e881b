/*
 * Sends the user's acceptance-notification setting to the server and checks the reply.
 * executeService builds the body in generateRequest from the application's user id and access
 * token plus the flag, and posts it with WebService.postDataJSON. parseResponse then hands the
 * error code of any reply whose message is not "SUCCESS" to the application's error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSSetAcceptanceNotificationService {
    private Context context;
    private ProsimityApplication application;
    
    private String wsStatus = "";
    private String statusMessage = "";
    
    public WSSetAcceptanceNotificationService(Context context) {
        this.context = context;
        application = (ProsimityApplication)(context).getApplicationContext();
    }

    /**
     * Blocks until the reply is parsed and returns nothing, so the outcome shows only through the
     * application's error handling.
     */
    public void executeService(boolean acceptanceNotification) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url) + 
                context.getString(R.string.ws_set_acceptance_notification_service), generateRequest(acceptanceNotification));
        parseResponse(response);
    }

    private final String generateRequest(boolean acceptanceNotification) {
        JSONObject requestJSON = new JSONObject();
        
        try {
            requestJSON.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            requestJSON.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            // The flag is sent as the string "true" or "false", not as a JSON boolean.
            requestJSON.put(context.getString(R.string.param_acceptance_flag), String.valueOf(acceptanceNotification));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return requestJSON.toString();
    }
        
    private void parseResponse(String response) {
        // A null or blank reply is skipped entirely.
        if(response != null && !response.trim().equals("")) {
            try {
                JSONObject respJSON = new JSONObject(response);
                
                wsStatus = respJSON.optString("status");
                // The message comes from "status_message", and a missing key gives "", which
                // counts as failure.
                statusMessage = respJSON.optString("status_message");
                
                if((wsStatus != null) && statusMessage.equals("SUCCESS")) {
                    
                } else {
                    String errorCode = respJSON.optString("error_code");
                    String errorMsg = respJSON.optString("error_msg");
                    
                    // The error code is "" when the reply leaves out "error_code".
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception exception) {
                // Parse errors are logged and swallowed, and the fields keep their earlier values.
                exception.printStackTrace();
            }
        }
    }
}
