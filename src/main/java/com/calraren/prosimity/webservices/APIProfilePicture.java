/*
 * Looks up the original-size picture URL for one member by id and returns it as text.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIProfilePicture {
	private Context context;
	private ProsimityApplication application;

	public APIProfilePicture(Context context) {
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}

	/**
	 * The id is placed straight into the URL path, and the stored access token must be non-null
	 * because it is trimmed.
	 */
	public String executeService(String linkedinId) {
		String serviceurl = context.getString(R.string.linkedin_api_url) + "/people/" + linkedinId
				+ "/picture-urls::(original)?oauth2_access_token="
				+ application.getACCESS_TOKEN().trim();

		String result = WebService.getData(serviceurl);

		return parseResponse(result);
	}

	public String parseResponse(String response) {

		if (response != null && !response.trim().equals("")) {
			try {
				JSONObject mainJsonObject = new JSONObject(response);

				JSONArray mainValuesJsonArray = mainJsonObject
						.optJSONArray("values");
				String url = "";
				// There are three outcomes: the first values entry when the array has one, an
				// empty string when the array is missing or empty, and null when the body is null,
				// blank or not JSON.
				if (mainValuesJsonArray != null
						&& mainValuesJsonArray.length() > 0) {
					url = mainJsonObject.optJSONArray("values").getString(0);
				}
				return url;

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return null;
	}
}
