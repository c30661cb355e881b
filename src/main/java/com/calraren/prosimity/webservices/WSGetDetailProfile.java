/*
 * Loads one other user's full profile from the server and maps it onto a single
 * UsersAroundLocationModel. executeService sends the caller's identity, current coordinates, the
 * application's radius and the target user id. parseResponse then reads the fields from the top
 * level of the reply rather than from an array. Lists of similarity and complement names are
 * attached only when the reply holds non-empty arrays, and the reply status is kept in fields that
 * have no getters.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.util.Log;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.UsersAroundLocationModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetDetailProfile {

    private Context context;
    private ProsimityApplication application;
    private String wsStatus = "";
    private String statusMessage = "";
    private String TAG = this.getClass().getSimpleName();


    public WSGetDetailProfile(Context context) {
        this.context = context;
        this.application = (ProsimityApplication) context.getApplicationContext();
    }

    /**
     * targetUserId is sent as given. The result is null on an empty reply, a non-SUCCESS status or
     * any parse error.
     */
    public UsersAroundLocationModel executeService(String targetUserId) {
        return parseResponse(WebService.postDataJSON(this.context.getString(R.string.ws_url) + context.getString(R.string.ws_get_detail_profile), generateRequest(targetUserId)));
    }

    private final String generateRequest(String targetUserId) {
        JSONObject parent = new JSONObject();
        ArrayList<String> similaritiesList = new ArrayList<String>();
        try {
            parent.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            parent.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            parent.put(context.getString(R.string.param_latitude), application.getCurrentLatitude());
            parent.put(context.getString(R.string.param_longitude), application.getCurrentLongitude());
            // The radius here is read from the application object, not from the saved "radius"
            // preference used by the nearby-users request.
            parent.put(context.getString(R.string.param_targetuser_id), targetUserId);
            parent.put(context.getString(R.string.param_radius), application.getRadius());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v("TAG", "Request DetailProfile");
        return parent.toString();
    }

    private UsersAroundLocationModel parseResponse(String response) {
        UsersAroundLocationModel model = null;
        Log.d("DetailProfile", "Parsing Response");
        if ((response == null) || response.trim().equals("")) {
            return null;
        }
        try {
            JSONObject parent = new JSONObject(response);
            this.wsStatus = parent.optString("status");
            this.statusMessage = parent.optString("status_message");
            // Success is decided by status_message equalling "SUCCESS". optString turns missing
            // fields into "", so a sparse reply still yields a model whose fields are empty
            // strings.
            if (wsStatus != null && statusMessage.equals("SUCCESS")) {
                model = new UsersAroundLocationModel();
                // The id key here is "User_ID" and the picture key is "profile_pic", unlike
                // "user_id" and "picture_url" in the nearby-users list, so the two replies need
                // separate mapping.
                model.setUserId(parent.optString("User_ID"));
                model.setFirstName(parent.optString("first_name"));
                model.setLastName(parent.optString("last_name"));
                model.setPictureUrl(parent.optString("profile_pic"));
                model.setArrivalTime(parent.optString("arrival_time"));
                model.setAdvertisementText(parent.optString("advertisment_text"));
                model.setLinkedinId(parent.optString("linkedin_id"));
                model.setHeadline(parent.optString("head_line"));
                model.setIndustry(parent.optString("industry"));
                model.setSummaryVisibility(parent.optString("summary_visibility"));
                model.setSummary(parent.optString("summary"));
                model.setJabberId(parent.optString("jabber_id"));
                model.setSiteStandardProfileUrl(parent.optString("siteStandardProfileUrl"));
                model.setNetworkingMood(parent.optString("networking_mood"));
                // Counts arrive as strings under similarities_count and complements_count, not as
                // the int complementries used by the nearby-users list.
                model.setSimilaritiesCount(parent.optString("similarities_count"));
                model.setComplementriesCount(parent.optString("complements_count"));
                model.setAlreadyAccepted(parent.optBoolean("Already Accepted"));
                model.setAlreadyFriend(parent.optBoolean("Already Friend"));
                model.setInLinkedIn(parent.optBoolean("inlinkedin"));
                // The user's online flag; "status" itself is the reply's status. optBoolean gives
                // true only for a boolean true or the string "true".
                model.setStatus(parent.optBoolean("online"));
                model.setUserType(parent.optString("user_type"));
                model.setEmailAddress(parent.optString("email_address"));
                model.setProfileUrl(parent.optString("publicProfileUrl"));
                // Each array entry is expected to be an object with a name. optJSONObject gives
                // null for any other entry, the following optString then throws, and the whole
                // call returns null.
                JSONArray similaritiesJSONArray = parent.optJSONArray("similarities");
                if (similaritiesJSONArray != null) {
                    if (similaritiesJSONArray.length() > 0) {
                        ArrayList<String> similaritiesList = new ArrayList<String>();
                        for (int i = 0; i < similaritiesJSONArray.length(); i++) {
                            JSONObject similarityJsonObj = similaritiesJSONArray.optJSONObject(i);
                            String similarityName = similarityJsonObj.optString("name");
                            similaritiesList.add(similarityName);
                        }
                        // Set only for a non-empty array, so a missing or empty one leaves the
                        // model's list as the model initialises it.
                        model.setSimilaritiesList(similaritiesList);
                    }
                }
                JSONArray complementsJSONArray = parent.optJSONArray("complements");
                if (complementsJSONArray != null) {

                    if (complementsJSONArray.length() > 0) {
                        ArrayList<String> complementsList = new ArrayList<String>();
                        for (int j = 0; j < complementsJSONArray.length(); j++) {
                            JSONObject complementJsonObj = complementsJSONArray.optJSONObject(j);
                            String complementName = complementJsonObj.optString("name");
                            complementsList.add(complementName);
                        }
                        // Same rule as the similarities list: called only when at least one
                        // complement entry was read.
                        model.setComplementsList(complementsList);
                    }
                }
            } else {
                // On failure model stays null; error_code, "" when absent, is handed to the
                // application's error handler.
                String statusCode = parent.optString("error_code");
                parent.optString("error_msg");
                application.handleWSError(context, statusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return model;
    }
}
