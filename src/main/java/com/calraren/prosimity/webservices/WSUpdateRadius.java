/*
 * Saves the user's event radius on the server. executeService turns the radius into text, and
 * generateRequest adds it to the user id and access token. The body is posted with
 * WebService.postDataJSON, and parseResponse keeps the status and message for the getters, sending
 * the error code of any failure to the application's error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUpdateRadius {
    private Context context;
    private ProsimityApplication application;
    
    private String wsStatus = "";
    private String statusMessage = "";
    
    /**
     * Both getters return "" until a readable reply has been parsed.
     */
    public String getWsStatus() {
        return wsStatus;
    }
    
    public String getStatusMessage() {
        return statusMessage;
    }
    
    public WSUpdateRadius(Context context) {
        this.context = context;
        application = (ProsimityApplication)(context).getApplicationContext();
    }
    
    public void executeService(int radius) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url) + 
                context.getString(R.string.ws_update_radius), generateRequest("" + radius));
        parseResponse(response);
    }
    
    private final String generateRequest(String radius) {
        JSONObject requestJSON = new JSONObject();
        
        try {
            requestJSON.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            requestJSON.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            // The value goes under the event-radius parameter key.
            requestJSON.put(context.getString(R.string.param_event_radius), radius);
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
                // This endpoint's message is read from "status_msg", and a missing key gives "",
                // which means failure.
                statusMessage = respJSON.optString("status_msg");
                
                if((wsStatus != null) && statusMessage.equals("SUCCESS")) {
                    
                } else {
                    String errorCode = respJSON.optString("error_code");
                    String errorMsg = respJSON.optString("error_msg");
                    
                    // errorCode is "" when the reply has no "error_code".
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception exception) {
                // Parse errors are only logged, and the caller sees no failure.
                exception.printStackTrace();
            }
        }
    }
}
