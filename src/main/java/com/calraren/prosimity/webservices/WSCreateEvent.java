/*
 * Asks the web service to create an event for the current user and returns the new event's id. The
 * request holds only the user id and access token from the application. The reply's "event_id" is
 * read when status_message is exactly SUCCESS. Any other status passes error_code to the
 * application's error handler. The status fields stay readable through the getters afterwards.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSCreateEvent {

    private Context context;
    private ProsimityApplication application;

    private String wsStatus = "", statusMessage = "";

    public WSCreateEvent(Context context) {

        this.context = context;
        application = (ProsimityApplication) context
                .getApplicationContext();
    }

    public String getWsStatus() {
        return wsStatus;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Returns -1 when no id was obtained: an empty reply, unparsable JSON, a non-SUCCESS status,
     * or an event_id that is missing or not a number.
     */
    public int executeService() {

        String response = WebService.postDataJSON(context.getString(R.string.ws_url)
                                                          + context.getString(R.string.ws_create_event), generateRequest());

        return parseResponse(response);
    }

    /**
     * Generate request json string for web service
     */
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

    private int parseResponse(String response) {

        int eventID = -1;

        if (response != null && !response.trim().equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                wsStatus = jsonObject.optString("status");
                statusMessage = jsonObject.optString("status_message");

                if (wsStatus != null && statusMessage.equals("SUCCESS")) {

                    // getInt also accepts a numeric string, so "42" gives 42; any other value
                    // throws, and the id stays -1.
                    eventID = jsonObject.getInt("event_id");
                } else {
                    String errorCode = jsonObject
                            .optString("error_code");
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return eventID;
    }
}
