/*
 * Sends HTTP requests with the Apache client and returns the response body as text. Each request
 * method builds its request, sets headers and an entity, runs it on a new DefaultHttpClient, and
 * passes the response to convertInputStreamToString to read the body. Failures are printed rather
 * than thrown. postDataJSON then returns null, while postData and getData return an empty string.
 */
package com.calraren.prosimity.webservices;

import com.calraren.prosimity.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class WebService {

	public WebService() {
		super();
	}

	
	
	/**
	 * Posts values as a JSON body and returns the response text, or null when any caught failure
	 * occurs, so that a failed request is not read as an empty reply.
	 */
	public static String postDataJSON(String url, String values) {
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("content-type", "application/json;charset=UTF-8");
		httppost.setHeader("x-li-format", "json");
		// A new client is made on every call, so no connections or cookies carry over from one
		// request to the next.
		HttpClient httpclient = new DefaultHttpClient();
		String result = null;
		try {
			httppost.setEntity(new StringEntity(values, "UTF-8"));
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			result = convertInputStreamToString(response);
		}
		catch (HttpHostConnectException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ConnectException e) {
			e.printStackTrace();
			Util.displayConnectionTimeout();
		} catch (IOException e) {
			e.printStackTrace();
			Util.displayConnectionTimeout();
		}
		return result;
	}

	
	public static String postData(String url, ArrayList<NameValuePair> values) {
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
		HttpClient httpclient = new DefaultHttpClient();
		// Starting from "" means a failed request returns the same value as an empty reply.
		String result = "";
		try {
			// The pairs are encoded as key=value joined by '&', in UTF-8, matching the charset in
			// the header.
			httppost.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			result = convertInputStreamToString(response);
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	
	public static String getData(String url) {
		HttpGet httpget = new HttpGet(url);
		httpget.setHeader("content-type", "text/XML");
		httpget.setHeader("x-li-format", "json");
		// getCookieSpecs is not on the HttpClient interface. The cast holds because
		// DefaultHttpClient extends AbstractHttpClient.
		HttpClient httpclient = new DefaultHttpClient();
		((AbstractHttpClient) httpclient).getCookieSpecs().register("lenient",
				new CookieSpecFactory() {

					@Override
					public CookieSpec newInstance(HttpParams params) {
						return new LenientCookieSpec();
					}
				});
		// The policy name must match the name registered above, or the client cannot find the
		// spec.
		HttpClientParams.setCookiePolicy(httpclient.getParams(), "lenient");
		String result = "";
		try {

			HttpResponse response = httpclient.execute(httpget);
			result = convertInputStreamToString(response);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	
	/**
	 * Reads the whole entity as UTF-8 one line at a time and adds the platform line separator
	 * after every line, including the last. For example, "a\r\nb" becomes "a"+sep+"b"+sep.
	 */
	public static String convertInputStreamToString(HttpResponse httpResponse) {
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent(), "UTF-8"));
			StringBuffer stringBuffer = new StringBuffer("");
			String line = "";
			String LineSeparator = System.getProperty("line.separator");
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line + LineSeparator);
			}
			return stringBuffer.toString();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The reader is still null if getContent or the reader constructor failed, so it is
			// only closed when it was opened.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// This is reached only after one of the caught exceptions.
		return "";
	}

}
