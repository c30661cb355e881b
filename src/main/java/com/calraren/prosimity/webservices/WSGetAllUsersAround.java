/*
 * Fetches the people and events around the user's current position from the server and turns the
 * reply into one list of UsersAroundLocationModel. executeService builds a JSON body from the
 * application's user id, token and coordinates and from saved preferences, posts it, and hands the
 * reply text to parseResponse. Parsing stores the reply's status fields and a split index in this
 * object, so the getters describe only the most recent call. The list holds the past entries
 * first, reversed, followed by the future entries, and getCurrentIntersectionPosition marks where
 * the past part ends.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.UsersAroundLocationModel;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetAllUsersAround {

    /**
     * Used for string resources, for the request URL and as the argument to handleWSError; the
     * application object is cast from its application context, so that context must be a
     * ProsimityApplication.
     */
    private Context context;
    private ProsimityApplication application;
    /**
     * Both are overwritten from each reply that parses as JSON; an empty reply returns early and
     * leaves the previous values.
     */
    private String wsStatus = "";
    private String statusMessage = "";
    /**
     * Endpoint path appended to the ws_url resource; the one-argument constructor uses
     * ws_get_users_by_location.
     */
    private String strRequest = "";
    /**
     * Index of the last past entry in the returned list. It changes only when the past array is
     * non-empty, so it starts at 0 and otherwise keeps its previous value.
     */
    private int currentIntersectionPosition = 0;

    public int pastTotal = 0;
    /**
     * When non-zero, added to the request as event_id; 0 leaves the key out.
     */
    public int eventId = 0;

    public WSGetAllUsersAround(Context context) {
        this.context = context;
        this.strRequest = context.getString(R.string.ws_get_users_by_location);
        this.application = (ProsimityApplication) context.getApplicationContext();
    }

    /**
     * Lets a caller run the same request building and parsing against another endpoint path.
     */
    public WSGetAllUsersAround(Context context, String strRequest) {
        this.context = context;
        this.strRequest = strRequest;
        this.application = (ProsimityApplication) context.getApplicationContext();
    }

    public String getWsStatus() {
        return wsStatus;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getCurrentIntersectionPosition() {
        return this.currentIntersectionPosition;
    }

    /**
     * start is the paging offset. is_previous picks which start key is sent. Returns null on an
     * empty reply, a non-SUCCESS status, a missing array or any parse error.
     */
    public ArrayList<UsersAroundLocationModel> executeService(int start, int count, String is_previous) {
        return parseResponse(WebService.postDataJSON(this.context.getString(R.string.ws_url) + strRequest, generateRequest(start, count, is_previous)));
    }

    private final String generateRequest(int start, int count, String is_previous) {
        JSONObject parent = new JSONObject();
        try {
            // Identity and coordinates are read from the application object at call time, so each
            // call sends the latest stored position.
            parent.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            parent.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            parent.put(context.getString(R.string.param_latitude), application.getCurrentLatitude());
            parent.put(context.getString(R.string.param_longitude), application.getCurrentLongitude());
            // The radius comes from the saved preference, 50 when unset, and is sent as a string.
            parent.put(context.getString(R.string.param_event_radius), String.valueOf(application.getSharedPreferences().getInt("radius", 50)));
            // is_previous selects the paging key: "false" puts start under param_start, "future"
            // puts it under param_start_future, and any other value sends neither. The raw value
            // is then sent as param_should_update. For example, "future" with start 20 sends
            // param_start_future as "20".
            if ("false".equals(is_previous))
                parent.put(context.getString(R.string.param_start), String.valueOf(start));
            if ("future".equals(is_previous))
                parent.put(context.getString(R.string.param_start_future), String.valueOf(start));
            parent.put(context.getString(R.string.param_should_update), is_previous);
            // The first-fetch flag is sent as read and then cleared, so only the first request
            // after it is set reports true; later requests send false until something sets it
            // again.
            parent.put("first_fetch", application.getSharedPreferences().getBoolean("is_first_fetch", false));
            if (application.getSharedPreferences().getBoolean("is_first_fetch", false))
                application.savePreferences("is_first_fetch", false);
            if (eventId != 0)
                parent.put("event_id", eventId);

            // A saved room id is sent only when it is present and non-empty.
            String room_id = application.getSharedPreferences().getString("room_id", "");
            if ((room_id != null) && !room_id.equals(""))
                parent.put(context.getString(R.string.param_room_id), room_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("TAG", "Request GetAllUsersAroundService");
        return parent.toString();
    }

    private ArrayList<UsersAroundLocationModel> parseResponse(String response) {
        UsersAroundLocationModel item;
        ArrayList<UsersAroundLocationModel> users = null;

        if (response == null || response.trim().equals(""))
            return null;

        try {
            JSONObject parent = new JSONObject(response);
            // The status fields are stored before the success check, so the getters report them
            // even for error replies. Success is decided by status_message equalling "SUCCESS",
            // and optString gives "" for a missing key.
            this.wsStatus = parent.optString("status");
            this.statusMessage = parent.optString("status_message");
            // A non-empty radius in the reply is passed to the application's setRadius whatever
            // the status turns out to be.
            if (!TextUtils.isEmpty(parent.optString("radius")))
                application.setRadius(parent.optString("radius"));

            if (wsStatus != null && statusMessage.equals("SUCCESS")) {
                users = new ArrayList<UsersAroundLocationModel>();
                JSONObject tmpObj;
                // Each element must be a JSON object, because getJSONObject throws otherwise and
                // the whole call returns null.
                JSONArray usersArray = parent.optJSONArray("users");
                for (int i = 0; i < usersArray.length(); i++) {
                    item = new UsersAroundLocationModel();
                    tmpObj = usersArray.getJSONObject(i);
                    item.setProfileType(tmpObj.optString("profileType"));
                    item.setPictureUrl(tmpObj.optString("picture_url"));
                    item.setUserType(tmpObj.optString("user_type"));
                    item.setAdvertisementText(tmpObj.optString("advertisment_text"));
                    // similarities falls back to "0" when absent; complementries is read as an
                    // int, 0 when absent or not numeric, and then stored as text.
                    item.setSimilaritiesCount(tmpObj.optString("similarities", "0"));
                    item.setAlreadyFriend(tmpObj.optBoolean("Already Friend"));
                    item.setFirstName(tmpObj.optString("first_name"));
                    item.setLastName(tmpObj.optString("last_name"));
                    item.setArrivalTime(tmpObj.optString("arrival_time"));
                    item.setHeadline(tmpObj.optString("head_line"));
                    item.setUserId(tmpObj.optString("user_id"));
                    item.setComplementriesCount(String.valueOf(tmpObj.optInt("complementries", 0)));
                    item.setAlreadyAccepted(tmpObj.optBoolean("Already Accepted"));
                    item.setEventName(tmpObj.optString("event_name"));
                    item.setEventStatus(tmpObj.optString("event_status"));
                    item.setTotalAttendees(tmpObj.optString("total_attendees"));
                    item.setArrivalTime(tmpObj.optString("arrival_time"));
                    item.setCheckedIn(tmpObj.optBoolean("ischeckin"));
                    item.setEventId(tmpObj.optString("event_id"));
                    item.setSponsorName(tmpObj.optString("sponsor_name"));
                    item.setEventImageUrl(tmpObj.optString("event_image"));
                    item.setEventTitle(tmpObj.optString("event_title"));
                    item.setProfileType(tmpObj.optString("profileType"));
                    item.setEventDescription(tmpObj.optString("event_desc"));
                    item.setLocation(tmpObj.optString("location"));
                    users.add(item);
                }

                ArrayList<UsersAroundLocationModel> users_future = new ArrayList<UsersAroundLocationModel>();
                JSONObject tmpObj_future;
                // Future entries are read the same way and also take infuture, latitude and
                // longitude. If either array is missing, optJSONArray gives null, length() throws,
                // and the past entries already parsed are dropped with a null result.
                JSONArray usersArray_future = parent.optJSONArray("future_intersection");
                for (int i = 0; i < usersArray_future.length(); i++) {
                    item = new UsersAroundLocationModel();
                    tmpObj_future = usersArray_future.getJSONObject(i);
                    item.setProfileType(tmpObj_future.optString("profileType"));
                    item.setPictureUrl(tmpObj_future.optString("picture_url"));
                    item.setUserType(tmpObj_future.optString("user_type"));
                    item.setAdvertisementText(tmpObj_future.optString("advertisment_text"));
                    item.setSimilaritiesCount(tmpObj_future.optString("similarities", "0"));
                    item.setAlreadyFriend(tmpObj_future.optBoolean("Already Friend"));
                    item.setFuture(tmpObj_future.optBoolean("infuture"));
                    item.setFirstName(tmpObj_future.optString("first_name"));
                    item.setLastName(tmpObj_future.optString("last_name"));
                    item.setHeadline(tmpObj_future.optString("head_line"));
                    item.setUserId(tmpObj_future.optString("user_id"));
                    item.setComplementriesCount(String.valueOf(tmpObj_future.optInt("complementries", 0)));
                    item.setLatitude(tmpObj_future.optString("latitude"));
                    item.setLongitude(tmpObj_future.optString("longitude"));
                    item.setEventName(tmpObj_future.optString("event_name"));
                    item.setEventStatus(tmpObj_future.optString("event_status"));
                    item.setTotalAttendees(tmpObj_future.optString("total_attendees"));
                    item.setArrivalTime(tmpObj_future.optString("arrival_time"));
                    item.setCheckedIn(tmpObj_future.optBoolean("ischeckin"));
                    item.setEventId(tmpObj_future.optString("event_id"));
                    item.setSponsorName(tmpObj_future.optString("sponsor_name"));
                    item.setEventImageUrl(tmpObj_future.optString("event_image"));
                    item.setEventTitle(tmpObj_future.optString("event_title"));
                    item.setEventDescription(tmpObj_future.optString("event_desc"));
                    item.setLocation(tmpObj_future.optString("location"));
                    users_future.add(item);
                }

                // Reverse past intersections and remember the last index before appending future ones
                Collections.reverse(users);
                // Example: past [A, B, C] and future [D, E] give [C, B, A, D, E], with the
                // position set to 2, the index of A.
                if (users.size() > 0)
                    currentIntersectionPosition = users.size() - 1;
                if (users_future.size() > 0)
                    users.addAll(users_future);
            } else {
                // A failed status passes error_code, "" when missing, to the application's error
                // handler, and the method returns null because users was never created.
                String statusCode = parent.optString("error_code");
                parent.optString("error_msg");
                application.handleWSError(context, statusCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return users;
    }
}
