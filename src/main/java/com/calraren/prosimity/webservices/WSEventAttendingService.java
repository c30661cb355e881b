/*
 * Posts a user's attendance for an event to the web service, in two forms that share one endpoint.
 * The one-argument executeService sends the user id, event id and access token. The two-argument
 * form also sends the attending value the caller passes. Both only log the reply, so the outcome
 * is neither returned nor stored, and wsStatus and statusMessage keep their starting empty values.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.util.Log;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSEventAttendingService {

    private Context context;
    private ProsimityApplication application;

    private String wsStatus = "", statusMessage = "";
    private String TAG = getClass().getSimpleName();


    public WSEventAttendingService(Context context) {

        this.context = context;
        application = (ProsimityApplication) context
                .getApplicationContext();
    }

    /**
     * The body holds only the user id, event id and access token, with no attending parameter at
     * all.
     */
    public void executeService(String event_id) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url)
                                                          + context.getString(R.string.ws_event_attending_service), generateRequest(event_id));

        parseResponse(response);
    }

    /**
     * Sends the 'Attending' value of an event for the user.
     *
     * @param event_id
     * @param isAttending
     */
    public void executeService(String event_id, String isAttending) {

        String response = WebService.postDataJSON(context.getString(R.string.ws_url)
                                                          + context.getString(R.string.ws_event_attending_service),
                                                  generateRequest(event_id, isAttending));
        // The reply is only logged here, so a failed post looks the same to the caller as a
        // successful one.
        parseResponse(response);
    }

    private final String generateRequest(String eventId) {

        JSONObject jsonReqObject = new JSONObject();
        try {
            jsonReqObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            jsonReqObject.put(context.getString(R.string.param_event_id), eventId);
            jsonReqObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonReqObject.toString();
    }

    /**
     * The two request builders differ only by the attending key; the order of keys does not matter
     * to a JSON object.
     */
    private final String generateRequest(String eventId,
                                         String event_isattending) {

        JSONObject jsonReqObject = new JSONObject();
        try {
            jsonReqObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            jsonReqObject.put(context.getString(R.string.param_event_id), eventId);
            // The attending value goes out as the caller's string, with no conversion to a
            // boolean.
            jsonReqObject.put(context.getString(R.string.param_event_isattending),
                              event_isattending);
            jsonReqObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonReqObject.toString();
    }

    /**
     * Logs the raw reply and parses nothing from it.
     */
    private void parseResponse(String Response) {

        Log.v("Response event : ", Response);
    }

}
