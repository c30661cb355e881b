/*
 * Asks the web service whether the app is active for the place found by reverse geocoding, and
 * returns the server's "activated" flag. executeService builds a JSON body from the user id and
 * access token held by the application and from the geocoder's state, county, country code,
 * country and city. It posts that body to the base service URL joined with the check-state path,
 * then parses the reply. An empty reply, a parse failure or a non-SUCCESS message all give false,
 * so callers cannot tell an inactive place from a failed call.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.GetReverseGeoCoding;

import org.json.JSONException;
import org.json.JSONObject;

public class WSCheckStateService {

    private Context context;
    private ProsimityApplication application;

    /**
     * These hold the status and status_message of the last parsed reply and stay empty until one
     * arrives.
     */
    private String wsStatus = "", statusMessage = "";

    public WSCheckStateService(Context context) {

        this.context = context;
        // The cast needs the app's Application class to be ProsimityApplication, or construction
        // throws ClassCastException.
        application = (ProsimityApplication) context
                .getApplicationContext();
    }

    /**
     * The geocoder must already hold a non-null state code, because the request builder calls
     * equalsIgnoreCase on it directly.
     */
    public Boolean executeService(GetReverseGeoCoding geoCoder) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url)
                                                          + context.getString(R.string.ws_check_state_service), generateRequest(geoCoder));

        return parseResponse(response);
    }

    private final String generateRequest(GetReverseGeoCoding geoCoder) {

        JSONObject jsonReqObject = new JSONObject();
        try {
            jsonReqObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            jsonReqObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());

            // The state code "GJ" is sent as the full state name.
            if (geoCoder.getStateCode().equalsIgnoreCase("GJ")) {
                jsonReqObject.put(context.getString(R.string.param_state_code), "Gujarat");
            } else {
                jsonReqObject.put(context.getString(R.string.param_state_code), geoCoder.getStateCode());
            }
            // The geocoder's county is sent under the secondary address parameter.
            jsonReqObject.put(context.getString(R.string.param_secondary_addr), geoCoder.getCounty());
            jsonReqObject.put(context.getString(R.string.param_country_code), geoCoder.getCountryCode());
            jsonReqObject.put(context.getString(R.string.param_country), geoCoder.getCountry());

            jsonReqObject.put(context.getString(R.string.param_city), geoCoder.getCity());
        } catch (JSONException e) {
            // If a put fails, the keys added before it are still sent, because the partly filled
            // object is serialized below.
            e.printStackTrace();
        }

        return jsonReqObject.toString();
    }

    private boolean parseResponse(String Response) {
        boolean state = false;
        if (Response != null && !Response.trim().equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(Response);
                wsStatus = jsonObject.optString("status");
                statusMessage = jsonObject.optString("status_message");

                // This comparison ignores case, so "success" and "SUCCESS" both pass.
                if (wsStatus != null && statusMessage.equalsIgnoreCase("SUCCESS")) {
                    // getBoolean throws when "activated" is missing or is not a boolean or a
                    // "true"/"false" string, and the catch below then leaves the result false.
                    state = jsonObject.getBoolean("activated");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return state;
    }

}
