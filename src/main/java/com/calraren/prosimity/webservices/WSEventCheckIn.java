/*
 * Checks the current user in to an event through the web service. executeService sends the user
 * id, event id and access token, then stores the reply's status and response fields. Callers read
 * these afterwards through getStatus and getMessage. The key names for both request and reply come
 * from string resources, so the wire keys change only there.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSEventCheckIn {

    /**
     * These stay empty until a reply is parsed and are never reset between calls, so a later
     * failed call leaves the earlier values in place.
     */
    private String status = "", message = "";

    private Context context;
    private ProsimityApplication application;

    public WSEventCheckIn(Context context) {

        this.context = context;
        application = (ProsimityApplication) context
                .getApplicationContext();
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns nothing, so callers must read getStatus and getMessage after this call to learn the
     * outcome.
     */
    public void executeService(String eventId) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url)
                                 + context.getString(R.string.ws_checkin_event), generateRequest(eventId));

        parseResponse(response);
    }

    /**
     * Generate request json string for web service
     */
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
     * Both values are read with getString: when the response key is missing, status is already
     * updated but message keeps its old value.
     */
    private void parseResponse(String response) {

        Log.v("TAG", "json : " + response);
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject
                        .getString(context.getString(R.string.param_status));
                message = jsonObject
                        .getString(context.getString(R.string.param_response));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
