/*
 * Searches complement names by keyword, posting a start offset, a count and the query text. Unlike
 * the other services here, the request carries no user id or access token. executeService posts
 * the request and returns whatever parseResponse builds. parseResponse also records the reply's
 * status fields on the instance and forwards failures to the application's error handler.
 */
package com.calraren.prosimity.webservices;

import android.content.Context;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search Complements Webservice.
 * This is used to search complements/popular complements based on user search keyword.
 * 
 *
 */
public class WSSearchComplements {

	private Context context;
	private ProsimityApplication application;
	private String wsStatus="", statusMessage="";

	public WSSearchComplements(Context context){
		this.context = context;
		application = (ProsimityApplication) context.getApplicationContext();
	}

	/**
	 * Returns complement names, an empty list when nothing matches, or null on any failure.
	 */
	public ArrayList<String> executeService(int start, int count, String strQuery){
		ArrayList<String> complementsList = null;
		String response = WebService.postDataJSON(context.getString(R.string.ws_url) + context.getString(R.string.ws_search_complements_service), generateRequest(start, count,strQuery));
		complementsList = parseResponse(response);
		return complementsList;

	}

	/**
	 * start and count are sent as JSON numbers with no range check. For example, start 20 and
	 * count 10 are posted exactly as given.
	 */
	private final String generateRequest(int start, int count, String query){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(context.getString(R.string.param_start), start);
			jsonObj.put(context.getString(R.string.param_count), count);
			// A null query drops its key from the body, because put with null removes the mapping.
			jsonObj.put(context.getString(R.string.param_query), query);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	private ArrayList<String> parseResponse(String response){
		ArrayList<String> complementsSearchList = null;
		JSONObject jsonObj = null;
		if(response!=null && !response.trim().equals("")){
			try {
				//status_message | status | error_code | error_msg 
				jsonObj = new JSONObject(response);
				wsStatus = jsonObj.optString("status");
				statusMessage = jsonObj.optString("status_message");
				if  (wsStatus!= null && statusMessage.equals("SUCCESS")){

					JSONArray complemetsJsonArray = jsonObj.optJSONArray("complements_list");
					// The list is created before the array is checked, so a successful reply with
					// a missing or empty complements_list returns an empty list.
					complementsSearchList = new ArrayList<String>();
					if(complemetsJsonArray != null && complemetsJsonArray.length() > 0) {
						for (int i = 0; i < complemetsJsonArray.length(); i++) {
							JSONObject complementsJObject = complemetsJsonArray.getJSONObject(i);
							// Each entry must be an object with complement_name. A single bad
							// entry throws, the catch discards the partial list, and null is
							// returned.
							complementsSearchList.add(complementsJObject.getString("complement_name"));
						}
					}
					return complementsSearchList;
				}else{
					String err_code=jsonObj.optString("error_code");
					String err_msg=jsonObj.optString("error_msg");
					// Only non-SUCCESS replies reach the error handler. Null replies and parse
					// failures return null silently.
					application.handleWSError(context, err_code);

				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Reached on a null or blank reply, a parse error or a non-SUCCESS message.
		return null;
	}
}
