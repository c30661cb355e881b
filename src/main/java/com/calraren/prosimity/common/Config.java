package com.calraren.prosimity.common;

/**
 * Fixed settings of the app: the push registration id and the addresses of the chat server and of
 * the reverse geocoding service.
 */
public class Config {

	/** GCM registration id of this device, set by GCMIntentService.onRegistered. */
	public static String GCM_RegisterId = "";

	/*
	 * Chat (XMPP) server. The JID domain is R.string.JID_STR. Password rule: a user's chat account
	 * is the user's jabber id, and its password is that same jabber id. The backend creates the
	 * account with this rule at registration, and Util.chatConnection logs in with it.
	 */
	public static final String CHAT_HOST = "localhost";
	public static final int CHAT_PORT = 5222;

	/**
	 * Reverse geocoding: GET GEOCODING_URL?lat=..&lng=.. answers
	 * {state_code, county, country_code, country, city}.
	 */
	public static final String GEOCODING_URL = "http://localhost:8765/geocode";
}
