/*
 * Loads one event's full details from the web service into an EventDetailModel. The request sends
 * the user id, access token and event id. The reply must carry a status key and a status_message
 * of exactly SUCCESS. Null is returned for an empty reply, unparsable JSON, a missing status key
 * or a non-SUCCESS message. Once SUCCESS is seen, the model is created before any field is read. A
 * missing required field therefore returns a partly filled model whose later fields are unset, not
 * null.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.models.EventDetailModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSEventDetail {

    private Context context;
    private ProsimityApplication application;

    public WSEventDetail(Context context) {

        this.context = context;
        application = (ProsimityApplication) context
                .getApplicationContext();
    }

    /**
     * The result is either null or a model whose fields came from the reply in the order set
     * below.
     */
    public EventDetailModel executeService(String mEventId) {

        String response = WebService.postDataJSON(context.getString(R.string.ws_url)
                                                          + context.getString(R.string.ws_get_event_detail), generateRequest(mEventId));

        return parseResponse(response);
    }

    /**
     * Generate request json string for web service
     */
    private final String generateRequest(String mEventId) {

        JSONObject jsonReqObject = new JSONObject();
        try {
            jsonReqObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            jsonReqObject.put(context.getString(R.string.param_access_token), application.getWEB_ACCESS_TOKEN());
            jsonReqObject.put(context.getString(R.string.param_event_id), mEventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonReqObject.toString();
    }

    /**
     * Every field set with getString below must be present in the reply. When one is missing, the
     * JSONException stops the parse at that point, and the model keeps what was set before it.
     */
    private EventDetailModel parseResponse(String response) {

        EventDetailModel eventDetailModel = null;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // getString throws when the status key is absent, which returns null even if
                // status_message says SUCCESS.
                String status = jsonObject.getString(context.getString(R.string.param_status));
                String statusMessage = jsonObject.optString("status_message");

                // The outcome depends only on status_message; the value of status is not compared
                // with anything.
                if (status != null && statusMessage.equals("SUCCESS")) {
                    // The model is created before the fields are read, so a JSONException after
                    // this point returns this partly filled object and not null.
                    eventDetailModel = new EventDetailModel();

                    eventDetailModel.setEventId(jsonObject.getString(context
                                                                             .getString(R.string.param_event_id)));
                    eventDetailModel
                            .setEventTitle(jsonObject.getString(context
                                                                       .getString(R.string.param_event_title)));
                    eventDetailModel
                            .setSponserName(jsonObject
                                                    .getString(context
                                                                       .getString(R.string.param_sponsor_name)));
                    eventDetailModel
                            .setSponsorUrl(jsonObject.getString(context
                                                                        .getString(R.string.param_sponsor_url)));
                    eventDetailModel
                            .setEventDesc(jsonObject.getString(context
                                                                       .getString(R.string.param_event_desc)));
                    eventDetailModel
                            .setTimezoneId(jsonObject
                                                   .getString(context
                                                                      .getString(R.string.param_timezone_id)));
                    eventDetailModel
                            .setTimezoneName(jsonObject
                                                     .getString(context
                                                                        .getString(R.string.param_timezone_name)));
                    eventDetailModel
                            .setStartDate(jsonObject.getString(context
                                                                       .getString(R.string.param_start_date)));
                    eventDetailModel.setEndDate(jsonObject
                                                        .getString(context
                                                                           .getString(R.string.param_end_date)));
                    eventDetailModel
                            .setLocation(jsonObject.getString(context
                                                                      .getString(R.string.param_location)));
                    // Latitude and longitude are kept as strings exactly as sent, with no parsing
                    // to numbers.
                    eventDetailModel
                            .setLatitude(jsonObject.getString(context
                                                                      .getString(R.string.param_latitude)));
                    eventDetailModel
                            .setLongitude(jsonObject.getString(context
                                                                       .getString(R.string.param_longitude)));
                    eventDetailModel
                            .setEventUrl(jsonObject.getString(context
                                                                      .getString(R.string.param_event_url)));
                    eventDetailModel
                            .setStatusMessage(jsonObject.getString(context
                                                                           .getString(R.string.param_status_message)));
                    eventDetailModel.setRegUrl(jsonObject
                                                       .getString(context
                                                                          .getString(R.string.param_reg_url)));
                    // optBoolean gives false when the check-in key is absent, and optInt gives 0
                    // for a missing price, so neither of these can stop the parse.
                    eventDetailModel.setCheckedIn(jsonObject
                                                          .optBoolean(context
                                                                              .getString(R.string.param_event_ischeckin)));
                    eventDetailModel.setEventPrice(jsonObject
                                                           .optInt(context
                                                                           .getString(R.string.param_event_price)));

                    // Only the number of attendees is kept, not the attendees themselves: a list
                    // of three entries sets a total of 3. An absent or empty list skips the
                    // setter, so the model's default value stays.
                    JSONArray jsonArray = jsonObject
                            .optJSONArray(context
                                                  .getString(R.string.param_event_attendees_list));
                    if (jsonArray != null && jsonArray.length() > 0) {
                        eventDetailModel.setTotalAttendees(jsonArray.length());
                    }

                    JSONArray imageArray = jsonObject.optJSONArray("image_list");

                    // Without an image_list, or with an empty one, setImageList is never called,
                    // and the model keeps its default value.
                    if (imageArray != null && imageArray.length() > 0) {
                        ArrayList<String> imageList = new ArrayList<String>();
                        for (int index = 0; index < imageArray.length(); index++) {
                            JSONObject object = imageArray.optJSONObject(index);
                            // Each entry adds its image_path in array order; optString adds an
                            // empty string for an entry without that key.
                            imageList.add(object.optString("image_path"));
                        }
                        eventDetailModel.setImageList(imageList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return eventDetailModel;
    }
}
