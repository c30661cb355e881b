/*
 * Requests one page of the user's LinkedIn contacts from the filtered contact endpoint and maps
 * them onto ProfileModel objects. executeService sends the user id, token, start and count.
 * parseResponse reads contact_list and keeps the reply's Total, which getTotal reports as the full
 * size for paging.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.ProfileModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetFilteredLinkedinContact {

    private Context context;
    private ProsimityApplication application;
    private String wsStatus = "";
    private String statusMessage = "";
    /**
     * Overall contact count from the reply's Total key; 0 when the key is missing or not a number,
     * and unchanged after an empty reply.
     */
    private int total;

    public WSGetFilteredLinkedinContact(Context context) {
        this.context = context;
        this.application = (ProsimityApplication) context.getApplicationContext();
    }

    public String getWsStatus() {
        return wsStatus;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * start and count are sent as JSON numbers, unlike the string start used by the nearby-users
     * request.
     */
    public ArrayList<ProfileModel> executeService(int start, int count) {
        return parseResponse(WebService.postDataJSON(this.context.getString(R.string.ws_url) + context.getString(R.string.ws_get_filtered_linkedin_contact), generateRequest(start, count)));
    }

    private final String generateRequest(int start, int count) {
        JSONObject parent = new JSONObject();
        try {
            parent.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            parent.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            parent.put(context.getString(R.string.param_start), start);
            parent.put(context.getString(R.string.param_count), count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parent.toString();
    }

    private ArrayList<ProfileModel> parseResponse(String response) {
        ArrayList<ProfileModel> contacts = null;
        if ((response == null) || response.trim().equals(""))
            return null;
        try {
            JSONObject parent = new JSONObject(response);
            this.wsStatus = parent.optString("status");
            this.statusMessage = parent.optString("status_message");
            // Total is read before the status check, so it is updated even when the reply reports
            // an error.
            total = parent.optInt("Total");
            if (wsStatus != null && statusMessage.equals("SUCCESS")) {
                JSONArray contactsJsonArray = parent.optJSONArray("contact_list");
                // A missing or empty contact_list gives null even on success, so getStatusMessage
                // is needed to tell an empty page from a failure.
                if ((contactsJsonArray != null) && (contactsJsonArray.length() > 0)) {
                    contacts = new ArrayList<ProfileModel>();
                    for (int i = 0; i < contactsJsonArray.length(); i++) {
                        JSONObject contactJsonObject = contactsJsonArray.getJSONObject(i);
                        if (contactJsonObject != null) {
                            ProfileModel contactObj = new ProfileModel();
                            // All four fields use strict getString, so one contact missing id,
                            // firstName, lastName or pictureUrl makes the whole page return null.
                            contactObj.setLinkedinId(contactJsonObject.getString("id"));
                            contactObj.setFirstName(contactJsonObject.getString("firstName"));
                            contactObj.setLastName(contactJsonObject.getString("lastName"));
                            contactObj.setPictureUrl(contactJsonObject.getString("pictureUrl"));
                            contacts.add(contactObj);
                        }
                    }
                }
            } else {
                // error_code, "" when absent, is passed to the application's error handler, and
                // contacts stays null.
                String statusCode = parent.optString("error_code");
                parent.optString("error_msg");
                application.handleWSError(context, statusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return contacts;
    }

    public int getTotal() {
        return this.total;
    }
}
