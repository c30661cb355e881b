/*
 * Sends the user id, access token, device name and application version code to the
 * version-verification endpoint. The reply is turned into a VersionVerificationModel describing a
 * prompt: an image, button title, message, description and redirect URL. The model also carries
 * dismiss, logout, skip and update flags. executeService chains generateRequest,
 * WebService.postDataJSON and parseResponse. The result is null only for a blank or unparsable
 * reply or a non-success status.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.VersionVerificationModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class is responsible for sending verification data for version check to
 * the server.
 * 
 */
public class WSGetVersionVerificationData {
	private Context context;
	private ProsimityApplication application;
	private String wsStatus = "";
	private String statusMessage = "";

	public WSGetVersionVerificationData(Context context) {
		this.context = context;
		this.application = (ProsimityApplication) context
				.getApplicationContext();
	}

	/**
	 * executes webservice call to fetch verification data from the server.
	 * 
	 * @return null on failure, otherwise VersionVerificationModel object
	 */
	public VersionVerificationModel executeService() {
		return parseResponse(WebService.postDataJSON(
				context.getString(R.string.ws_url)
						+ context
								.getString(R.string.ws_get_version_verification),
				generateRequest()));
	}

	private final String generateRequest() {
		JSONObject requestObject = new JSONObject();

		try {
			requestObject.put(context.getString(R.string.param_user_id),
					application.getProsimityUserId());
			requestObject.put(context.getString(R.string.param_access_token),
					application.getWEB_ACCESS_TOKEN());
			// Unlike the other requests here, this one also carries the device name and the
			// application version code, both read through Util.
			requestObject.put(context.getString(R.string.param_device_name),
					Util.getDeviceNameWithCode(context));
			requestObject.put(context.getString(R.string.param_app_version),
					Util.getApplicationVersionCode(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestObject.toString();
	}

	private VersionVerificationModel parseResponse(String shortWSResponse) {
		if (shortWSResponse != null && !shortWSResponse.trim().equals("")) {
			try {
				JSONObject responseObject = new JSONObject(shortWSResponse);
				wsStatus = responseObject.optString("status");
				statusMessage = responseObject.optString("status_message");

				// Success means status_message equals exactly "SUCCESS". Any other value,
				// including an absent key read as an empty string, routes the error code to
				// handleWSError.
				if (wsStatus != null && statusMessage.equals("SUCCESS")) {

					// Every field is read with an opt getter, so any success reply yields a model.
					// Absent strings become empty and absent flags become false. For example, a
					// reply holding only status_message "SUCCESS" gives a model with every flag
					// false and every text empty.
					VersionVerificationModel verificationModel = new VersionVerificationModel();
					verificationModel.setImageUrl(responseObject
							.optString("image_url"));
					verificationModel
							.setButtonTitle(responseObject
									.optString("main_button_title"));
					verificationModel
							.setMessage(responseObject
									.optString("main_message"));
					verificationModel
							.setRedirectUri(responseObject
									.optString("redirect_url"));
					verificationModel
							.setDescription(responseObject
									.optString("sub_message"));
					verificationModel
							.setDismiss(responseObject
									.optBoolean("shouldDismiss"));
					verificationModel
							.setLogoutDisplay(responseObject
									.optBoolean("shouldShowLogout"));
					verificationModel.setSkip(responseObject
							.optBoolean("shouldShowSkip"));
					verificationModel
							.setUpdateVersion(responseObject
									.optBoolean("shouldUpdateVersion"));

					return verificationModel;

				} else {
					String errorCode = responseObject.optString("error_code");
					String errorMessage = responseObject.optString("error_msg");
					application.handleWSError(context, errorCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
