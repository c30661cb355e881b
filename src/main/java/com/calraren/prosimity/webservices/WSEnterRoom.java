/*
 * Checks a room access code with the web service and, when it is accepted, copies the room's id,
 * name and access code into the application. The request uses the code already stored in the
 * application. It adds the user id only when one is set, and uses the stored access token, or a
 * default token from resources when none is stored. The reply's "access" field decides the
 * outcome: "success" stores the room and returns true.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;
import android.util.Log;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WSEnterRoom {

    private Context context;
    private ProsimityApplication application;

    /**
     * These hold values from the last reply; accessToken holds the token that was actually sent.
     */
    private String access = "", roomId = "", roomName = "", roomAccessCode = "", errorCode = "", accessToken = "";
    /**
     * True once a response arrives with access "success". "failed", or no usable answer (the
     * server unreachable), leaves it false, which the callers show as an invalid code.
     */
    private Boolean validAccessCode = false;

    public WSEnterRoom(Context context) {

        this.context = context;
        application = (ProsimityApplication) context
                .getApplicationContext();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Boolean getValidAccessCode() {
        return validAccessCode;
    }

    /**
     * Returns true only for a reply whose access field is exactly "success"; an empty or
     * unparsable reply returns false.
     */
    public Boolean executeService() {

        String response = WebService.postDataJSON(context.getString(R.string.ws_url)
                                                          + context.getString(R.string.ws_enterRoom), generateRequest());

        return parseResponse(response);
    }

    /**
     * Generate request json string for web service
     */
    private final String generateRequest() {

        JSONObject jsonReqObject = new JSONObject();
        try {
            accessToken = application.getWEB_ACCESS_TOKEN();
            if (accessToken == null || accessToken.equals("")) {
                // The default token lets the request go out even when the application holds no
                // access token.
                accessToken = context.getString(R.string.default_access_token);
            }

            Log.v("ws enterroom user_id =", application.getProsimityUserId());
            // A null or empty user id leaves the key out of the body entirely, rather than sending
            // an empty value.
            if (application.getProsimityUserId() != null && !application.getProsimityUserId().equals("")) {
                jsonReqObject.put(context.getString(R.string.param_user_id), application.getProsimityUserId());
            }

            // The code is read from the application, so it must be stored there before
            // executeService; on success it is replaced with the server's access_code.
            jsonReqObject.put(context.getString(R.string.param_room_access_code), application.getRoomAccessCode());
            jsonReqObject.put(context.getString(R.string.param_access_token), accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonReqObject.toString();
    }

    private boolean parseResponse(String response) {

        boolean success = false;
        if (response != null && !response.trim().equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                access = jsonObject.optString("access");

                if (access != null && access.equals("success")) {
                    success = true;

                    roomId = jsonObject.optString("id");
                    roomName = jsonObject.optString("name");
                    roomAccessCode = jsonObject.optString("access_code");

                    application.setRoomId(roomId);
                    application.setRoomName(roomName);
                    application.setRoomAccessCode(roomAccessCode);
                    validAccessCode = true;
                } else if (access != null && access.equals("failed")) {
                    // "failed" clears a true left by an earlier call on the same instance, while
                    // any other access value leaves the flag as it was.
                    validAccessCode = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }
}
