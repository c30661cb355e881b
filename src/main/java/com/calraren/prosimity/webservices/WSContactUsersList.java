/*
 * Fetches the user's contacts from the web service as DBContactsModel objects. The request sends
 * the user id, access token, current latitude and longitude, and radius, all read from the
 * application. When status_message is SUCCESS, each entry of the reply's "_listOfFriends" array
 * becomes one model with id, status, name, picture URL, jabber id, email and inradius flag. A null
 * result means no list was obtained; a non-SUCCESS status also passes error_code to the
 * application's error handler. An empty list means the call succeeded with no friends.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.DBContactsModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSContactUsersList {

    private Context context;
    private ProsimityApplication application;

    private String wsStatus = "", statusMessage = "";
    private String TAG = getClass().getSimpleName();

    public WSContactUsersList(Context context) {

        this.context = context;
        application = (ProsimityApplication) context
                .getApplicationContext();
    }

    /**
     * This returns null rather than an empty list on any failure, so callers must check for null
     * before iterating.
     */
    public ArrayList<DBContactsModel> executeService() {

        String response = WebService.postDataJSON(context.getString(R.string.ws_url)
                                                          + context.getString(R.string.ws_get_contact_users), generateRequest());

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
            jsonReqObject.put(context.getString(R.string.param_latitude), application.getCurrentLatitude());
            jsonReqObject.put(context.getString(R.string.param_longitude), application.getCurrentLongitude());
            // Location and radius are taken from the application at the moment the request is
            // built.
            jsonReqObject.put(context.getString(R.string.param_radius), application.getRadius());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonReqObject.toString();
    }

    private ArrayList<DBContactsModel> parseResponse(String response) {

        // This stays null unless the whole array parses, because it is assigned only after the
        // loop ends.
        ArrayList<DBContactsModel> listDBContactsModel = null;

        if (response != null && !response.trim().equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                wsStatus = jsonObject.optString("status");
                statusMessage = jsonObject.optString("status_message");

                if (wsStatus != null && statusMessage.equals("SUCCESS")) {

                    // getJSONArray throws when "_listOfFriends" is missing, and the catch then
                    // leaves the result null.
                    JSONArray listOfFriendsJsonArray = jsonObject.getJSONArray("_listOfFriends");
                    ArrayList<DBContactsModel> contactsList = new ArrayList<DBContactsModel>();

                    for (int i = 0; i < listOfFriendsJsonArray.length(); i++) {
                        // Every field below is read with getString or getBoolean, so one entry
                        // missing a key ends the whole parse. The caught exception makes the
                        // method return null rather than a partial list.
                        JSONObject friendObject = listOfFriendsJsonArray
                                .optJSONObject(i);

                        DBContactsModel dbContactsModel = new DBContactsModel();
                        dbContactsModel.setTargetUserId(friendObject
                                .getString("target_userid"));
                        dbContactsModel.setStatus(friendObject.getBoolean("status"));
                        dbContactsModel.setName(friendObject
                                .getString("name"));
                        dbContactsModel.setPictureUrl(friendObject
                                .getString("picture_url"));
                        dbContactsModel.setJabberId(friendObject
                                .getString("jabber_id"));
                        dbContactsModel.setEmailAddress(friendObject
                                .getString("email_address"));
                        dbContactsModel.setInradius(friendObject
                                .getBoolean("inradius"));
                        contactsList.add(dbContactsModel);
                    }
                    // The list is handed over only after every entry succeeded, so a failure
                    // halfway never returns some of the friends.
                    listDBContactsModel = contactsList;
                } else {
                    String errorCode = jsonObject
                            .optString("error_code");
                    String errorMessage = jsonObject
                            .optString("error_msg");
                    // optString gives an empty string when error_code is missing, and that empty
                    // code is what the handler receives.
                    application.handleWSError(context, errorCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return listDBContactsModel;
    }

    /**
     * This gives the last status seen: an empty string before any reply, and unchanged when a
     * reply is null or blank.
     */
    public String getWsStatus() {
        return wsStatus;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

}
