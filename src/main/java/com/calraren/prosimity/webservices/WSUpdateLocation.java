/*
 * Reports the device's current position, search radius and app version code to the server.
 * executeService posts the body from generateRequest, which reads latitude, longitude and radius
 * from the application object and the version code from Util. parseResponse then stores the status
 * and message for the getters and sends the error code of a failed reply to the application's
 * error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUpdateLocation {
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
    
    public WSUpdateLocation(Context context) {
        this.context = context;
        application = (ProsimityApplication)(context).getApplicationContext();
    }
    
    /**
     * Takes no arguments because every value sent is read from application state at call time, so
     * that state must be current before calling.
     */
    public void executeService() {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url) + 
                context.getString(R.string.ws_update_location), generateRequest());
        parseResponse(response);
    }
    
    private final String generateRequest() {
        JSONObject requestJSON = new JSONObject();
        
        try {
            requestJSON.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            requestJSON.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            requestJSON.put(context.getString(R.string.param_latitude), application.getCurrentLatitude());
            requestJSON.put(context.getString(R.string.param_longitude), application.getCurrentLongitude());
            requestJSON.put(context.getString(R.string.param_radius), application.getRadius());
            // Util.getApplicationVersionCode supplies the installed build's version code with
            // every location update.
            requestJSON.put(context.getString(R.string.param_app_version), Util.getApplicationVersionCode(context));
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
                // This endpoint's message is read from "status_msg".
                statusMessage = respJSON.optString("status_msg");
                
                // equals is case-sensitive, so "Success" takes the error branch just like a
                // missing message.
                if((wsStatus != null) && statusMessage.equals("SUCCESS")) {
                    
                } else {
                    String errorCode = respJSON.optString("error_code");
                    String errorMsg = respJSON.optString("error_msg");
                    
                    // errorCode is "" when the reply has no "error_code".
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception exception) {
                // Parse errors are logged only, and the getters keep their earlier values.
                exception.printStackTrace();
            }
        }
    }
}
