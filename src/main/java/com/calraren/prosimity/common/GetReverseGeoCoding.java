package com.calraren.prosimity.common;

import android.text.TextUtils;

import com.calraren.prosimity.webservices.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reverse geocoding of the user's position: GET Config.GEOCODING_URL?lat=..&lng=.. answers
 * {state_code, county, country_code, country, city}. Blocking; call it off the UI thread. Every
 * getter gives "" rather than null.
 */
public class GetReverseGeoCoding {

	private String stateCode = "";
	private String county = "";
	private String countryCode = "";
	private String country = "";
	private String city = "";

	/**
	 * Looks the position up and keeps the place. Returns true when a place (a country code) was
	 * found.
	 */
	public boolean getAddress(double latitude, double longitude) {
		String response = WebService.getData(Config.GEOCODING_URL + "?lat=" + latitude + "&lng=" + longitude);
		if (response == null || response.trim().equals("")) {
			return false;
		}
		try {
			JSONObject place = new JSONObject(response);
			stateCode = place.optString("state_code");
			county = place.optString("county");
			countryCode = place.optString("country_code");
			country = place.optString("country");
			city = place.optString("city");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return !TextUtils.isEmpty(countryCode);
	}

	public String getStateCode() {
		return stateCode;
	}

	public String getCounty() {
		return county;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}
}
