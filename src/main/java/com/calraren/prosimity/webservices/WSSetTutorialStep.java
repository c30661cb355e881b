/*
 * Records the user's current tutorial step on the server. executeService posts a body built by
 * generateRequest (user id, access token and step) with WebService.postDataJSON. parseResponse
 * then stores the status and message, which callers read through getWsStatus and getStatusMessage
 * after the call returns. A failed reply sends its error code to the application's error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSSetTutorialStep {
    private Context context;
    private ProsimityApplication application;
    
    private String wsStatus = "";
    private String statusMessage = "";
    
    /**
     * Both getters return "" until a non-blank, parseable reply arrives, and after that they
     * return the last parsed values.
     */
    public String getWsStatus() {
        return wsStatus;
    }
    
    public String getStatusMessage() {
        return statusMessage;
    }
    
    public WSSetTutorialStep(Context context) {
        this.context = context;
        application = (ProsimityApplication)(context).getApplicationContext();
    }
    
    /**
     * Synchronous, so read the getters only after it returns.
     */
    public void executeService(int tutorialStep) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url) + 
                context.getString(R.string.ws_set_tutorial_step), generateRequest(tutorialStep));
        parseResponse(response);
    }
    
    private final String generateRequest(int tutorialStep) {
        JSONObject requestJSON = new JSONObject();
        
        try {
            requestJSON.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            requestJSON.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            // The step is sent as a decimal string, so 3 becomes "3".
            requestJSON.put(context.getString(R.string.param_tutorial_step), String.valueOf(tutorialStep));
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
                // This endpoint's message is read from "status_msg", so success means that key
                // holds exactly "SUCCESS".
                statusMessage = respJSON.optString("status_msg");
                
                if((wsStatus != null) && statusMessage.equals("SUCCESS")) {
                    
                } else {
                    String errorCode = respJSON.optString("error_code");
                    String errorMsg = respJSON.optString("error_msg");
                    
                    // errorCode is "" when the reply has no "error_code".
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception exception) {
                // A malformed reply is only logged, and the getters keep their earlier values.
                exception.printStackTrace();
            }
        }
    }
}
