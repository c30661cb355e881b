/*
 * Asks the server for a sponsored event near the user's current location and turns the reply into
 * a SponsorEventModel. executeService posts the body from generateRequest, which adds latitude,
 * longitude and the requested aspect ratio to the user id and access token. parseResponse then
 * returns a model or null. It keeps no status fields and does not call the application's error
 * handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.SponsorEventModel;

import org.json.JSONException;
import org.json.JSONObject;

public class WSSponsorEvent {
    private Context context;
    private ProsimityApplication application;
    
    public WSSponsorEvent(Context context) {
        this.context = context;
        application = (ProsimityApplication)(context).getApplicationContext();
    }
    
    /**
     * Returns null when the reply is empty or unparseable, has no status, or its status is not
     * "200".
     */
    public SponsorEventModel executeService(String aspectRatio) {
        String response = WebService.postDataJSON(context.getString(R.string.ws_url) + 
                context.getString(R.string.ws_get_event_sponsor), generateRequest(aspectRatio));
        return parseResponse(response);
    }
    
    private final String generateRequest(String aspectRatio) {
        JSONObject requestJSON = new JSONObject();
        
        try {
            requestJSON.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            requestJSON.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            requestJSON.put(context.getString(R.string.param_latitude), application.getCurrentLatitude());
            requestJSON.put(context.getString(R.string.param_longitude), application.getCurrentLongitude());
            // aspectRatio is sent as given, and a null value leaves the key out because
            // JSONObject.put removes the mapping for null.
            requestJSON.put(context.getString(R.string.param_aspect_ratio), aspectRatio);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return requestJSON.toString();
    }
    
    private SponsorEventModel parseResponse(String response) {
        SponsorEventModel sponsorEventModel = null;
        // TextUtils.isEmpty treats null and "" as empty, but a whitespace-only reply still reaches
        // the parser and ends in the catch.
        if(!TextUtils.isEmpty(response)) {
            try {
                JSONObject respJson = new JSONObject(response);
                // getString throws when a key is missing, so a reply without a status ends in the
                // catch and returns null.
                if (respJson.getString(context.getString(R.string.param_status)).equals("200")) {
                    // The model is assigned before its fields are read. If a later key is missing,
                    // the model comes back with only the fields read before the exception.
                    sponsorEventModel = new SponsorEventModel();
                    sponsorEventModel.setEventId(respJson.getString(context.getString(R.string.param_event_id)));
                    sponsorEventModel.setEventTitle(respJson.getString(context.getString(R.string.param_event_title)));
                    sponsorEventModel.setSponsorImage(respJson.getString(context.getString(R.string.param_sponsor_image)));
                    sponsorEventModel.setSponsorName(respJson.getString(context.getString(R.string.param_sponsor_name)));
                    sponsorEventModel.setSponsorImageUrl(respJson.getString(context.getString(R.string.param_sponsor_url)));
                    sponsorEventModel.setEndDate(respJson.getString(context.getString(R.string.param_end_date)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }        
        return sponsorEventModel;
    }
}
