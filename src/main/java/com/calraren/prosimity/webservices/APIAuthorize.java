/*
 * Exchanges the authorization code kept in the application object for an OAuth access token.
 * executeService builds a token URL carrying the code, the redirect URI and the client
 * credentials, posts it through WebService.postData and passes the body to parseResponse, which
 * returns the token or null. The token is only returned here, so storing it where getACCESS_TOKEN
 * reads it is left to the caller.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class APIAuthorize {
	private Context context;
	private int isSuccess = 0;

	private String TAG = getClass().getSimpleName();
	private String errorStatus = "";
	private String message = "";

	private ProsimityApplication application;

	public APIAuthorize(Context context) {
		this.context = context;

		application = (ProsimityApplication) context.getApplicationContext();
	}

	public String getMessage() {
		return message;
	}

	public int getIsSuccess() {
		return isSuccess;
	}

	public String executeService() {
		String serviceurl = context.getString(R.string.ws_access_token_url)
				+ "?grant_type=authorization_code&code="
				+ application.getAUTHORIZATION_CODE() + "&" + "redirect_uri="
				+ "http://www.redirect.example" + "&"
				+ "client_id=" + "YOUR_CLIENT_ID" + "&"
				+ "client_secret=" + "YOUR_CLIENT_SECRET";

		// Every parameter rides in the query string, so the posted field list is empty.
		String result = WebService.postData(serviceurl,
				new ArrayList<>());

		return parseResponse(result);
	}

	/**
	 * Returns the access_token value when the body parses as JSON and holds it. A null, blank or
	 * unparsable body, or an error answer, yields null.
	 */
	private String parseResponse(String response) {

		if (response != null && !response.trim().equals("")) {

			try {

				JSONObject mainJsonObject = new JSONObject(response);

				String expiresIn = mainJsonObject.optString("expires_in", null);
				String accessToken = mainJsonObject.optString("access_token", null);

				// Both keys must be present, so a reply with a token but no expires_in counts as a
				// failure.
				if (expiresIn != null && accessToken != null) {
					return accessToken;

				} else {
					String statusString = mainJsonObject.optString("error");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

}
