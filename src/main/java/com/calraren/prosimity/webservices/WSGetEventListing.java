/*
 * Fetches the event list for the current user and maps each entry onto an EventModel.
 * executeService posts the user id and token, and parseResponse reads event_list and stores the
 * reply status in fields exposed by getStatus and getStatusMessage.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.util.Log;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.EventModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetEventListing {

    private Context context;
    private ProsimityApplication application;
    /**
     * Overwritten from each reply that is valid JSON; an empty reply returns early and leaves the
     * previous values.
     */
    private String status = "";
    private String statusMessage = "";

    public WSGetEventListing(Context context) {
        this.context = context;
        this.application = (ProsimityApplication) context.getApplicationContext();
    }

    public String getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public ArrayList<EventModel> executeService() {
        return parseResponse(WebService.postDataJSON(this.context.getString(R.string.ws_url) + context.getString(R.string.ws_get_event_listing), generateRequest()));
    }

    private final String generateRequest() {
        JSONObject parent = new JSONObject();
        try {
            parent.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            parent.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parent.toString();
    }

    private ArrayList<EventModel> parseResponse(String response) {
        ArrayList<EventModel> events = null;
        // The raw reply is logged before the empty check, so a null reply is logged as "Response :
        // null".
        Log.v("TAG", "Response : " + response);
        if ((response == null) || response.trim().equals(""))
            return null;
        try {
            JSONObject parent = new JSONObject(response);
            this.status = parent.optString("status");
            this.statusMessage = parent.optString("status_message");
            if (status != null && statusMessage.equals("SUCCESS")) {
                JSONArray eventsJsonArray = parent.optJSONArray("event_list");
                // Success with a missing or empty event_list still returns null, so null alone
                // does not mean failure; getStatusMessage tells the two cases apart.
                if ((eventsJsonArray != null) && (eventsJsonArray.length() > 0)) {
                    events = new ArrayList<EventModel>();
                    for (int i = 0; i < eventsJsonArray.length(); i++) {
                        JSONObject eventJsonObject = eventsJsonArray.getJSONObject(i);
                        if (eventJsonObject != null) {
                            EventModel eventObj = new EventModel();
                            // These getters are strict: a missing key or a value of the wrong type
                            // throws, for example published given as "1", and the whole list is
                            // discarded with a null result.
                            eventObj.setEventId(eventJsonObject.getInt("event_id"));
                            eventObj.setEventTitle(eventJsonObject.getString("event_title"));
                            eventObj.setNumAttendees(eventJsonObject.getInt("no_of_attendees"));
                            eventObj.setStartDate(eventJsonObject.getString("start_date"));
                            eventObj.setPublished(eventJsonObject.getBoolean("published"));
                            events.add(eventObj);
                        }
                    }
                }
            } else {
                // error_code, "" when absent, goes to the application's error handler, and events
                // stays null.
                String statusCode = parent.optString("error_code");
                application.handleWSError(context, statusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return events;
    }
}
