/*
 * Asks the web service to close the current user's account, sending only the user id and access
 * token held by the application. executeService posts the request and parses the reply but returns
 * nothing, so callers read getStatusMessage afterwards. A reply whose status_message is not
 * exactly SUCCESS hands its error_code to the application's shared error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSCloseAccount {
    private Context context;
    private ProsimityApplication application;

    private String wsStatus = "", statusMessage = "";

    public WSCloseAccount(Context context) {

        this.context = context;
        application = (ProsimityApplication) context
                .getApplicationContext();
    }

    /**
     * This holds whatever status_message the server sent, or an empty string until a reply has
     * been parsed.
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    public void executeService() {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url)
                                                          + context.getString(R.string.ws_close_account), generateRequest());

        parseResponse(response);
    }

    private final String generateRequest() {

        JSONObject jsonReqObject = new JSONObject();
        try {
            jsonReqObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            jsonReqObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonReqObject.toString();
    }

    private void parseResponse(String Response) {

        // A null or blank reply is ignored: the status from before stays, and no error handler
        // runs.
        if (Response != null && !Response.trim().equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(Response);
                wsStatus = jsonObject.optString("status");
                statusMessage = jsonObject.optString("status_message");

                // The match is case-sensitive, so a lower-case "success" counts as an error here.
                if (wsStatus == null || !statusMessage.equals("SUCCESS")) {
                    String errorCode = jsonObject
                            .optString("error_code");
                    String errorMessage = jsonObject
                            .optString("error_msg");
                    // optString gives an empty string when error_code is missing, so the handler
                    // can receive an empty code.
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
