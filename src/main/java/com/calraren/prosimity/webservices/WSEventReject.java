/*
 * Tells the web service that the current user rejects an event. The request sends the user id, the
 * event id, a fixed profile type of "eventProfile" and the access token. Only the reply's status
 * field is kept, and callers read it back through getStatus. An empty or unparsable reply, or one
 * without a status key, leaves the status from before.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSEventReject {

    private Context context;
    private ProsimityApplication application;

    /**
     * This is an empty string until a reply with a status key arrives, and it is not cleared
     * between calls.
     */
    private String status = "";

    public WSEventReject(Context context) {

        this.context = context;
        application = (ProsimityApplication) context
                .getApplicationContext();
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns nothing, so callers must read getStatus afterwards to see what the server answered.
     */
    public void executeService(String mEventId) {

        String response = WebService.postDataJSON(context.getString(R.string.ws_url)
                                                          + context.getString(R.string.ws_reject_event), generateRequest(mEventId));

        parseResponse(response);
    }

    /**
     * Generate request json string for web service
     */
    private final String generateRequest(String mEventId) {

        JSONObject jsonReqObject = new JSONObject();
        try {
            jsonReqObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            jsonReqObject.put(context.getString(R.string.param_event_id), mEventId);
            // The profile type is always the literal eventProfile; callers cannot choose another
            // one.
            jsonReqObject.put(context.getString(R.string.param_profile_type),
                              "eventProfile");
            jsonReqObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonReqObject.toString();
    }

    private void parseResponse(String response) {

        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The status key name comes from a string resource, the same key the request
                // builders use for their parameter names.
                status = jsonObject
                        .getString(context.getString(R.string.param_status));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
