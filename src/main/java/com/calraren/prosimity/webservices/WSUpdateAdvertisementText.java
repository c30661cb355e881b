/*
 * Saves the user's advertisement text for a given user type on the server. executeService posts
 * the JSON body from generateRequest and passes the reply to parseResponse. parseResponse stores
 * the status and message for getWsStatus and getStatusMessage, and sends the error code of a
 * failed reply to the application's error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUpdateAdvertisementText {
    private Context context;
    private ProsimityApplication application;
    
    private String wsStatus = "";
    private String statusMessage = "";
    
    /**
     * Both getters return "" until a readable reply arrives, and then they return the last parsed
     * values.
     */
    public String getWsStatus() {
        return wsStatus;
    }
    
    public String getStatusMessage() {
        return statusMessage;
    }
    
    public WSUpdateAdvertisementText(Context context) {
        this.context = context;
        application = (ProsimityApplication)(context).getApplicationContext();
    }
    
    /**
     * Blocks until the reply is parsed, so check the getters afterwards.
     */
    public void executeService(String userType, String advText) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url) + 
                context.getString(R.string.ws_update_advertisement_text), generateRequest(userType, advText));
        parseResponse(response);
    }
    
    private final String generateRequest(String userType, String advText) {
        JSONObject requestJSON = new JSONObject();
        
        try {
            requestJSON.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            requestJSON.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            // userType and advText are put as given, and JSONObject.put with a null value removes
            // the key, so a null argument drops that field from the request.
            requestJSON.put(context.getString(R.string.param_user_type), userType);
            requestJSON.put(context.getString(R.string.param_adv_text), advText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return requestJSON.toString();
    }
    
    private void parseResponse(String response) {
        if(response != null && !response.trim().equals("")) {
            try {
                JSONObject respJSON = new JSONObject(response);
                
                wsStatus = respJSON.optString("status");
                // The message is read from "status_message", and only the exact text "SUCCESS"
                // counts as success.
                statusMessage = respJSON.optString("status_message");
                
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
