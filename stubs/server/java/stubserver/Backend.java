/*
 * Stand-in for the app's backend (R.string.ws_url + each ws_* path, JSON POSTs), served by
 * StubServer under /ws/. Every answer is derived from the state kept here: users and sessions,
 * location history, votes and contacts, rooms, events and attendance, complements, settings,
 * imported LinkedIn and phone contacts, recommendations, the activity log and an outbox of the
 * pushes it would send. Registration also creates the user's chat account on Prosody.
 * Request keys are the param_* values of src/main/res/values/strings_ws.xml.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;

class Backend {

	/** Page size of the timelines (the app never sends a count). */
	static final int PAGE = 10;
	/** Two users met when their location fixes were within the radius and this close in time. */
	static final long MEETING_WINDOW = 2 * 3600 * 1000L;
	/** An event radius of 55 miles means everywhere. */
	static final int UNLIMITED_RADIUS = 55;

	/** Services that need no session. */
	private static final Set<String> OPEN = new HashSet<String>(Arrays.asList(
			"user_registration", "search_complements_service", "enterRoom"));
	private static final Set<String> SERVICES = new HashSet<String>(Arrays.asList(
			"update_profile", "update_location", "logout", "close_account", "get_users_by_location",
			"getpeopleService", "geteventsService", "geteventuserslistService", "get_detail_profile",
			"accept_or_next", "get_contact_users", "remove_contact_service", "reset_votes_service",
			"get_settings_service", "change_summary_visibility", "set_acceptance_notification_service",
			"update_radius", "user_types", "user_networking_mood", "update_advertisement_text",
			"set_tutorial_step", "get_complements", "add_complements", "create_event", "get_event_listing",
			"get_event_detail", "checkin_event", "un_checkin_event", "reject_event", "event_attending_service",
			"get_event_sponsor", "dump_linkedin_contact", "import_linkedin_contact",
			"get_filtered_linkedin_contact", "get_imported_contact", "get_pending_linkedin_contact",
			"set_import_status", "get_referral_user_list", "send_recommendation", "import_phone_contacts",
			"invite_phone_contacts", "send_push_mesaage_for_chat", "ins_activity_log_service",
			"get_version_verification", "check_state_service"));

	static class User {
		int id;
		String linkedinId = "", firstName = "", lastName = "", email = "", headline = "", industry = "", summary = "";
		String pictureUrl = "", publicProfileUrl = "", siteStandardProfileUrl = "", lastModifiedTimestamp = "0";
		String jabberId = "", deviceId = "", deviceToken = "", deviceType = "", deviceName = "";
		int appVersion = 0;
		String userType = "pro", advText = "", roomId = "";
		int tutorialStep = 0, eventRadius = 50;
		boolean networkingMood = true, summaryVisibility = true, complementVisibility = true, acceptanceFlag = true;
		boolean active = true, online = false, firstFetch = true, locationwiseActive = false;
		/** location fixes: {latitude, longitude, time} */
		List<double[]> history = new ArrayList<double[]>();
		/** the last LinkedIn profile the app uploaded */
		JSONObject profile = new JSONObject();
		List<String> complements = new ArrayList<String>();
		/** LinkedIn connections the app uploaded, by LinkedIn id, with invite_status none|pending|sent */
		Map<String, JSONObject> linkedinConnections = new LinkedHashMap<String, JSONObject>();
		String lastImportedTimeStamp = "";
		List<JSONObject> phoneContacts = new ArrayList<JSONObject>();

		String name() {
			return (firstName + " " + lastName).trim();
		}

		double[] where() {
			return history.isEmpty() ? null : history.get(history.size() - 1);
		}
	}

	private final Linkedin linkedin;
	private final JSONObject data;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	/** access token → user id */
	private final Map<String, Integer> sessions = new LinkedHashMap<String, Integer>();
	/** voter → target → "accept" | "reject" */
	private final Map<Integer, Map<Integer, String>> votes = new LinkedHashMap<Integer, Map<Integer, String>>();
	/** "next" / "previous" moves per user */
	private final Map<Integer, Integer> moves = new LinkedHashMap<Integer, Integer>();
	/** contact pairs "a-b" (a < b) → since */
	private final Map<String, Long> contacts = new LinkedHashMap<String, Long>();
	private final Map<Integer, JSONObject> events = new LinkedHashMap<Integer, JSONObject>();
	/** event → user → {checked_in, attending, rejected, at} */
	private final Map<Integer, Map<Integer, JSONObject>> attendance = new LinkedHashMap<Integer, Map<Integer, JSONObject>>();
	/** complement name → how many users picked it */
	private final Map<String, Integer> catalogue = new LinkedHashMap<String, Integer>();
	private final JSONArray recommendations = new JSONArray();
	private final JSONArray activityLog = new JSONArray();
	private final JSONArray outbox = new JSONArray();
	private int nextUserId = 1, nextEventId = 1, nextPhoneContactId = 1;

	Backend(JSONObject data, Linkedin linkedin) throws Exception {
		this.data = data;
		this.linkedin = linkedin;
		long now = StubServer.now();
		JSONArray seedEvents = data.getJSONArray("events");
		for (int i = 0; i < seedEvents.length(); i++) {
			JSONObject seed = seedEvents.getJSONObject(i);
			JSONObject event = newEvent(0);
			for (String key : new String[] { "title", "description", "sponsor_name", "sponsor_url", "sponsor_image", "event_url",
					"reg_url", "location", "latitude", "longitude", "timezone_id", "timezone_name", "price", "images" })
				event.put(key, seed.get(key));
			event.put("start", now + (long) (seed.getDouble("start_in_hours") * 3600 * 1000));
			event.put("end", event.getLong("start") + (long) (seed.getDouble("duration_hours") * 3600 * 1000));
			event.put("published", true);
		}
		JSONArray names = data.getJSONArray("complements");
		for (int i = 0; i < names.length(); i++)
			catalogue.put(names.getString(i), 0);
		// Users who signed up earlier: their profile and connections as the app would have uploaded them.
		JSONArray registered = data.getJSONArray("registered");
		for (int i = 0; i < registered.length(); i++) {
			JSONObject seed = registered.getJSONObject(i);
			JSONObject profile = linkedin.profile(seed.getString("member"));
			User user = newUser(profile.getString("id"), profile.getString("firstName"));
			user.lastName = profile.getString("lastName");
			user.email = profile.getString("emailAddress");
			moveTo(user, seed.getDouble("latitude"), seed.getDouble("longitude"));
			user.locationwiseActive = regionActive(user);
			applyProfile(user, profile);
			for (String id : linkedin.connectionsOf(profile.getString("id")))
				storeConnection(user, linkedin.profile(id)).put("invite_status", "none");
		}
	}

	/**
	 * Answers one /ws/ call, or null for an unknown service.
	 */
	JSONObject handle(String service, String body) throws Exception {
		if (!OPEN.contains(service) && !SERVICES.contains(service))
			return null;
		JSONObject req;
		try {
			req = new JSONObject(body);
		} catch (Exception e) {
			return failure("400", "101", "The request is not a JSON object");
		}
		if (service.equals("user_registration"))
			return register(req);
		if (service.equals("search_complements_service"))
			return searchComplements(req);
		if (service.equals("enterRoom"))
			return enterRoom(req);
		User me = session(req);
		if (me == null)
			return failure("401", "104", "Invalid user id or access token");
		switch (service) {
		case "update_profile":
			return updateProfile(me, req);
		case "update_location":
			if (!moveTo(me, req))
				return failure("400", "101", "latitude and longitude are required");
			me.online = true;
			me.appVersion = req.optInt("app_version", me.appVersion);
			return ok();
		case "logout":
			sessions.remove(req.getString("access_token"));
			me.online = false;
			return ok();
		case "close_account":
			me.active = false;
			me.online = false;
			sessions.values().removeAll(Collections.singleton(me.id));
			return ok();
		case "get_users_by_location":
		case "getpeopleService":
		case "geteventsService":
		case "geteventuserslistService":
			return usersAround(me, req, service);
		case "get_detail_profile":
			return detailProfile(me, req);
		case "accept_or_next":
			return vote(me, req);
		case "get_contact_users":
			return contactUsers(me);
		case "remove_contact_service": {
			User other = user(req.optString("target_userid"));
			if (other == null)
				return failure("400", "101", "Unknown target_userid");
			contacts.remove(pair(me, other));
			return ok();
		}
		case "reset_votes_service":
			votes.remove(me.id);
			return ok();
		case "get_settings_service":
			return ok().put("networking_mood", me.networkingMood).put("summary_visibility", me.summaryVisibility)
					.put("complement_visibility", me.complementVisibility).put("isactive", me.active)
					.put("Acceptance_flag", me.acceptanceFlag).put("complements", String.join("~", me.complements))
					.put("event_radius", me.eventRadius);
		case "change_summary_visibility":
			me.summaryVisibility = Boolean.parseBoolean(req.optString("summary_visibility"));
			me.complementVisibility = Boolean.parseBoolean(req.optString("complement_visibility", "true"));
			return ok();
		case "set_acceptance_notification_service":
			me.acceptanceFlag = Boolean.parseBoolean(req.optString("acceptance_flag"));
			return ok();
		case "update_radius": {
			int radius = parseInt(req.optString("event_radius"), -1);
			if (radius <= 0)
				return failure("400", "101", "Invalid event_radius");
			me.eventRadius = radius;
			return ok();
		}
		case "user_types": {
			String type = req.optString("change_type");
			if (!type.equals("pro") && !type.equals("vip"))
				return failure("400", "101", "change_type must be pro or vip");
			me.userType = type;
			return ok();
		}
		case "user_networking_mood":
			me.networkingMood = Boolean.parseBoolean(req.optString("visibility"));
			return ok();
		case "update_advertisement_text":
			me.advText = req.optString("advertisment_text");
			if (req.optString("user_type").equals("pro") || req.optString("user_type").equals("vip"))
				me.userType = req.optString("user_type");
			return ok();
		case "set_tutorial_step":
			me.tutorialStep = parseInt(req.optString("tutorial_step"), me.tutorialStep);
			return ok();
		case "get_complements":
			return getComplements();
		case "add_complements":
			return addComplements(me, req);
		case "create_event": {
			JSONObject event = newEvent(me.id);
			return ok().put("event_id", event.getInt("event_id"));
		}
		case "get_event_listing":
			return eventListing(me);
		case "get_event_detail":
			return eventDetail(me, req);
		case "checkin_event":
		case "un_checkin_event":
		case "reject_event":
		case "event_attending_service":
			return attend(me, req, service);
		case "get_event_sponsor":
			return sponsorEvent(me, req);
		case "dump_linkedin_contact":
		case "import_linkedin_contact":
			return storeConnections(me, req, service.equals("import_linkedin_contact"));
		case "get_filtered_linkedin_contact":
			return filteredConnections(me, req);
		case "get_imported_contact":
		case "get_pending_linkedin_contact":
		case "get_referral_user_list":
			return listConnections(me, service);
		case "set_import_status": {
			JSONObject connection = me.linkedinConnections.get(req.optString("id"));
			if (connection == null)
				return failure("400", "101", "Unknown id");
			if (Boolean.parseBoolean(req.optString("status")))
				connection.put("invite_status", "sent");
			me.lastImportedTimeStamp = req.optString("lastImportedTimeStamp");
			return ok();
		}
		case "send_recommendation":
			recommendations.put(new JSONObject().put("from_user_id", me.id).put("users_list", req.optJSONArray("users_list"))
					.put("at", StubServer.now()));
			return ok();
		case "import_phone_contacts":
			return importPhoneContacts(me, req);
		case "invite_phone_contacts":
			return invitePhoneContacts(me, req);
		case "send_push_mesaage_for_chat": {
			User other = user(req.optString("target_userid"));
			if (other == null)
				return failure("400", "101", "Unknown target_userid");
			push(other, "chat", me.firstName + ": " + req.optString("message"), new JSONObject().put("Name", me.name())
					.put("user_ID", String.valueOf(me.id)).put("Jabber_ID", me.jabberId));
			return ok();
		}
		case "ins_activity_log_service":
			activityLog.put(new JSONObject().put("user_id", me.id).put("activity_name", req.optString("activity_name"))
					.put("activity_desc", req.optString("activity_desc")).put("device_time", req.optString("device_time"))
					.put("received_at", StubServer.now()));
			return ok();
		case "get_version_verification": {
			JSONObject version = data.getJSONObject("app_version");
			int app = parseInt(req.optString("app_version"), 0);
			boolean supported = app >= version.getInt("min_supported");
			me.appVersion = app;
			me.deviceName = req.optString("device_name");
			return ok().put("image_url", version.getString("image_url")).put("main_button_title", version.getString("main_button_title"))
					.put("main_message", version.getString("main_message")).put("redirect_url", version.getString("redirect_url"))
					.put("sub_message", version.getString("sub_message")).put("shouldDismiss", supported)
					.put("shouldShowLogout", !supported).put("shouldShowSkip", supported)
					.put("shouldUpdateVersion", app < version.getInt("latest"));
		}
		case "check_state_service": {
			me.locationwiseActive = regionActive(req.optString("country_code"), req.optString("state_code"));
			return ok().put("activated", me.locationwiseActive);
		}
		}
		return null;
	}

	/** The location fixes a user has sent: [latitude, longitude, time]. */
	JSONArray locations(String userId) throws Exception {
		JSONArray list = new JSONArray();
		User user = users.get(parseInt(userId, -1));
		for (int i = 0; user != null && i < user.history.size(); i++)
			list.put(new JSONArray().put(user.history.get(i)[0]).put(user.history.get(i)[1]).put((long) user.history.get(i)[2]));
		return list;
	}

	/** The activity log so far, all or for one user. */
	JSONArray activityLog(String userId) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < activityLog.length(); i++)
			if (userId == null || String.valueOf(activityLog.getJSONObject(i).getInt("user_id")).equals(userId))
				list.put(activityLog.getJSONObject(i));
		return list;
	}

	/** The introductions sent so far. */
	JSONArray recommendations() {
		return recommendations;
	}

	/** The pushes queued so far, all or for one user. */
	JSONArray outbox(String userId) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < outbox.length(); i++)
			if (userId == null || String.valueOf(outbox.getJSONObject(i).getInt("to_user_id")).equals(userId))
				list.put(outbox.getJSONObject(i));
		return list;
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("status", "200").put("status_message", "SUCCESS").put("status_msg", "SUCCESS");
	}

	static JSONObject failure(String status, String errorCode, String message) {
		try {
			return new JSONObject().put("status", status).put("status_message", "FAILURE").put("status_msg", "FAILURE")
					.put("error_code", errorCode).put("error_msg", message);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- users, sessions, locations ----

	private User session(JSONObject req) {
		Integer id = sessions.get(req.optString("access_token"));
		if (id == null || !String.valueOf(id).equals(req.optString("user_id").trim()))
			return null;
		User user = users.get(id);
		return user.active ? user : null;
	}

	private User user(String id) {
		User user = users.get(parseInt(id, -1));
		return user != null && user.active ? user : null;
	}

	private User newUser(String linkedinId, String firstName) {
		User user = new User();
		user.id = nextUserId++;
		user.linkedinId = linkedinId;
		user.firstName = firstName;
		String name = firstName.toLowerCase().replaceAll("[^a-z0-9]", "");
		user.jabberId = (name.isEmpty() ? "user" : name) + "_" + user.id;
		users.put(user.id, user);
		createChatAccount(user.jabberId);
		return user;
	}

	private JSONObject register(JSONObject req) throws Exception {
		String linkedinId = req.optString("linkedin_id");
		if (linkedinId.isEmpty())
			return failure("400", "101", "linkedin_id is required");
		User user = null;
		for (User u : users.values())
			if (u.linkedinId.equals(linkedinId))
				user = u;
		if (user == null)
			user = newUser(linkedinId, req.optString("firstName"));
		user.firstName = req.optString("firstName", user.firstName);
		user.lastName = req.optString("lastName", user.lastName);
		user.email = req.optString("email_address", user.email);
		user.deviceId = req.optString("device_id");
		user.deviceToken = req.optString("device_token");
		user.deviceType = req.optString("device_type");
		user.appVersion = parseInt(req.optString("app_version"), 0);
		user.active = true;
		user.online = true;
		if (moveTo(user, req))
			user.locationwiseActive = regionActive(user);
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, user.id);
		return ok().put("user_id", String.valueOf(user.id)).put("access_token", token).put("user_type", user.userType)
				.put("jabber_id", user.jabberId).put("lastModifiedTimestamp", user.lastModifiedTimestamp)
				.put("tutorial_step", String.valueOf(user.tutorialStep)).put("locationwise_active", user.locationwiseActive)
				.put("first_fetch", user.firstFetch).put("event_radius", user.eventRadius);
	}

	/**
	 * The body is the member's LinkedIn profile JSON plus the session keys and a few extras.
	 */
	private JSONObject updateProfile(User me, JSONObject req) throws Exception {
		JSONObject profile = new JSONObject(req.toString());
		for (String key : new String[] { "user_id", "access_token", "should_update", "latitude", "longitude" })
			profile.remove(key);
		applyProfile(me, profile);
		moveTo(me, req);
		return ok();
	}

	private void applyProfile(User user, JSONObject profile) {
		user.profile = profile;
		user.firstName = profile.optString("firstName", user.firstName);
		user.lastName = profile.optString("lastName", user.lastName);
		user.email = profile.optString("emailAddress", user.email);
		user.headline = profile.optString("headline", user.headline);
		user.industry = profile.optString("industry", user.industry);
		user.summary = profile.optString("summary", user.summary);
		user.pictureUrl = profile.optString("pictureUrl", user.pictureUrl);
		user.publicProfileUrl = profile.optString("publicProfileUrl", user.publicProfileUrl);
		user.siteStandardProfileUrl = profile.optString("siteStandardProfileUrl", user.siteStandardProfileUrl);
		JSONObject headers = profile.optJSONObject("apiStandardProfileRequest") == null ? null
				: profile.optJSONObject("apiStandardProfileRequest").optJSONObject("headers");
		JSONArray values = headers == null ? null : headers.optJSONArray("values");
		for (int i = 0; values != null && i < values.length(); i++)
			if (values.optJSONObject(i).optString("name").equalsIgnoreCase("x-li-auth-token") && user.siteStandardProfileUrl.isEmpty())
				user.siteStandardProfileUrl = values.optJSONObject(i).optString("value");
		user.lastModifiedTimestamp = profile.optString("lastModifiedTimestamp", user.lastModifiedTimestamp);
	}

	private boolean moveTo(User user, JSONObject req) {
		double lat = req.optDouble("latitude"), lng = req.optDouble("longitude");
		if (Double.isNaN(lat) || Double.isNaN(lng) || (lat == 0 && lng == 0))
			return false;
		moveTo(user, lat, lng);
		return true;
	}

	private void moveTo(User user, double lat, double lng) {
		user.history.add(new double[] { lat, lng, StubServer.now() });
	}

	private boolean regionActive(User user) throws Exception {
		double[] at = user.where();
		if (at == null)
			return false;
		JSONObject place = StubServer.nearestPlace(data.getJSONArray("places"), at[0], at[1]);
		return regionActive(place.getString("country_code"), place.getString("state_code"));
	}

	private boolean regionActive(String countryCode, String stateCode) throws Exception {
		JSONArray regions = data.getJSONArray("active_regions");
		for (int i = 0; i < regions.length(); i++)
			if (regions.getJSONObject(i).getString("country_code").equalsIgnoreCase(countryCode)
					&& regions.getJSONObject(i).getString("state_code").equalsIgnoreCase(stateCode))
				return true;
		return false;
	}

	private static boolean within(double[] a, double lat, double lng, int radius) {
		return radius >= UNLIMITED_RADIUS || (a != null && StubServer.miles(a[0], a[1], lat, lng) <= radius);
	}

	/**
	 * The latest time a and b were within radius of each other (fixes at most MEETING_WINDOW
	 * apart), or -1 when they never met.
	 */
	private long lastMeeting(User a, User b, int radius) {
		long last = -1;
		for (double[] p : a.history)
			for (double[] q : b.history)
				if (Math.abs(p[2] - q[2]) <= MEETING_WINDOW && within(p, q[0], q[1], radius))
					last = Math.max(last, (long) Math.max(p[2], q[2]));
		return last;
	}

	// ---- profiles, timelines, votes, contacts ----

	private static List<String> skills(User user) {
		List<String> skills = new ArrayList<String>();
		JSONObject object = user.profile.optJSONObject("skills");
		JSONArray values = object == null ? null : object.optJSONArray("values");
		for (int i = 0; values != null && i < values.length(); i++) {
			JSONObject skill = values.optJSONObject(i) == null ? null : values.optJSONObject(i).optJSONObject("skill");
			if (skill != null)
				skills.add(skill.optString("name"));
		}
		return skills;
	}

	/** Skills both have, and the industry when it is the same. */
	private static List<String> similarities(User me, User other) {
		List<String> list = new ArrayList<String>();
		for (String skill : skills(other))
			if (containsIgnoreCase(skills(me), skill))
				list.add(skill);
		if (!me.industry.isEmpty() && me.industry.equalsIgnoreCase(other.industry))
			list.add(other.industry);
		return list;
	}

	/** The other's skills that are among the complements I look for. */
	private static List<String> complements(User me, User other) {
		List<String> list = new ArrayList<String>();
		for (String skill : skills(other))
			if (containsIgnoreCase(me.complements, skill))
				list.add(skill);
		return list;
	}

	private static boolean containsIgnoreCase(List<String> list, String value) {
		for (String item : list)
			if (item.equalsIgnoreCase(value))
				return true;
		return false;
	}

	private String voteOf(User voter, User target) {
		Map<Integer, String> mine = votes.get(voter.id);
		return mine == null ? null : mine.get(target.id);
	}

	private static String pair(User a, User b) {
		return Math.min(a.id, b.id) + "-" + Math.max(a.id, b.id);
	}

	private JSONObject userItem(User me, User user, long arrival) throws Exception {
		return new JSONObject().put("profileType", "userProfile").put("user_id", String.valueOf(user.id))
				.put("first_name", user.firstName).put("last_name", user.lastName).put("head_line", user.headline)
				.put("picture_url", user.pictureUrl).put("user_type", user.userType).put("advertisment_text", user.advText)
				.put("similarities", String.valueOf(similarities(me, user).size()))
				.put("complementries", complements(me, user).size())
				.put("Already Friend", contacts.containsKey(pair(me, user)))
				.put("Already Accepted", "accept".equals(voteOf(me, user)))
				.put("arrival_time", StubServer.formatDate(arrival));
	}

	private JSONObject eventItem(User me, JSONObject event, boolean future) throws Exception {
		JSONArray images = event.getJSONArray("images");
		String image = images.length() > 0 ? images.getString(0) : event.getString("sponsor_image");
		return new JSONObject().put("profileType", "eventProfile").put("event_id", String.valueOf(event.getInt("event_id")))
				.put("event_title", event.getString("title")).put("event_name", event.getString("title"))
				.put("event_desc", event.getString("description")).put("sponsor_name", event.getString("sponsor_name"))
				.put("event_image", image).put("picture_url", image).put("location", event.getString("location"))
				.put("total_attendees", String.valueOf(attendees(event).size()))
				.put("ischeckin", checkedIn(event, me)).put("arrival_time", StubServer.formatDate(event.getLong("start")))
				.put("infuture", future).put("latitude", String.valueOf(event.getDouble("latitude")))
				.put("longitude", String.valueOf(event.getDouble("longitude")));
	}

	/**
	 * The timelines. People: "users" are the people I met (newest first), "future_intersection" the
	 * people going to the upcoming events I go to. Events: events that started (newest first) and
	 * upcoming ones (soonest first) within the radius. Event users: who is going to event_id.
	 * should_update "true" gives the first page of both, "false" the older page from start,
	 * "future" the next page of the future list from start_future.
	 */
	private JSONObject usersAround(User me, JSONObject req, String service) throws Exception {
		int radius = parseInt(req.optString("event_radius"), me.eventRadius);
		me.firstFetch = false;
		double[] here = me.where();
		if (!Double.isNaN(req.optDouble("latitude")) && !Double.isNaN(req.optDouble("longitude")))
			here = new double[] { req.optDouble("latitude"), req.optDouble("longitude") };
		List<JSONObject> past = new ArrayList<JSONObject>(), future = new ArrayList<JSONObject>();
		long now = StubServer.now();

		if (service.equals("geteventsService")) {
			for (JSONObject event : sortedEvents()) {
				if (!event.getBoolean("published") || attendance(event, me).optBoolean("rejected")
						|| !within(here, event.getDouble("latitude"), event.getDouble("longitude"), radius))
					continue;
				if (event.getLong("start") <= now)
					past.add(0, eventItem(me, event, false));
				else
					future.add(eventItem(me, event, true));
			}
		} else if (service.equals("geteventuserslistService")) {
			JSONObject event = events.get(req.optInt("event_id"));
			if (event == null)
				return failure("400", "101", "Unknown event_id");
			List<Map.Entry<Integer, JSONObject>> going = new ArrayList<Map.Entry<Integer, JSONObject>>(attendees(event).entrySet());
			Collections.reverse(going);
			for (Map.Entry<Integer, JSONObject> entry : going) {
				User user = users.get(entry.getKey());
				if (user != me && user.active)
					past.add(userItem(me, user, entry.getValue().getLong("at")).put("event_status", "Going to")
							.put("event_name", event.getString("title")));
			}
		} else {
			String room = req.optString("room_id");
			List<User> candidates = new ArrayList<User>();
			for (User user : users.values())
				if (user != me && user.active && user.networkingMood && (room.isEmpty() || room.equals(user.roomId))
						&& !"reject".equals(voteOf(me, user)))
					candidates.add(user);
			final Map<User, Long> met = new LinkedHashMap<User, Long>();
			for (User user : candidates) {
				long when = lastMeeting(me, user, radius);
				if (when >= 0)
					met.put(user, when);
			}
			List<User> byTime = new ArrayList<User>(met.keySet());
			Collections.sort(byTime, new Comparator<User>() {
				public int compare(User a, User b) {
					return Long.compare(met.get(b), met.get(a));
				}
			});
			for (User user : byTime)
				past.add(userItem(me, user, met.get(user)));
			Set<User> listed = new HashSet<User>(met.keySet());
			for (JSONObject event : sortedEvents()) {
				if (event.getLong("start") <= now || !checkedIn(event, me))
					continue;
				for (Integer id : attendees(event).keySet()) {
					User user = users.get(id);
					if (candidates.contains(user) && listed.add(user))
						future.add(userItem(me, user, event.getLong("start")).put("infuture", true)
								.put("latitude", String.valueOf(event.getDouble("latitude")))
								.put("longitude", String.valueOf(event.getDouble("longitude")))
								.put("event_status", "Going to").put("event_name", event.getString("title")));
				}
			}
		}

		String mode = req.optString("should_update", "true");
		int start = mode.equals("false") ? parseInt(req.optString("start"), 0) : 0;
		int startFuture = mode.equals("future") ? parseInt(req.optString("start_future"), 0) : 0;
		return ok().put("radius", String.valueOf(radius))
				.put("users", page(mode.equals("future") ? new ArrayList<JSONObject>() : past, start, PAGE))
				.put("future_intersection", page(mode.equals("false") ? new ArrayList<JSONObject>() : future, startFuture, PAGE));
	}

	private JSONObject detailProfile(User me, JSONObject req) throws Exception {
		User user = user(req.optString("targetuser_id"));
		if (user == null)
			return failure("400", "101", "Unknown targetuser_id");
		long met = lastMeeting(me, user, me.eventRadius);
		JSONArray similar = new JSONArray(), complementary = new JSONArray();
		for (String name : similarities(me, user))
			similar.put(new JSONObject().put("name", name));
		for (String name : complements(me, user))
			complementary.put(new JSONObject().put("name", name));
		return ok().put("User_ID", String.valueOf(user.id)).put("first_name", user.firstName).put("last_name", user.lastName)
				.put("profile_pic", user.pictureUrl).put("arrival_time", met < 0 ? "" : StubServer.formatDate(met))
				.put("advertisment_text", user.advText).put("linkedin_id", user.linkedinId).put("head_line", user.headline)
				.put("industry", user.industry).put("summary", user.summary).put("jabber_id", user.jabberId)
				.put("summary_visibility", String.valueOf(user.summaryVisibility))
				.put("siteStandardProfileUrl", user.siteStandardProfileUrl)
				.put("networking_mood", String.valueOf(user.networkingMood))
				.put("similarities_count", String.valueOf(similar.length()))
				.put("complements_count", String.valueOf(complementary.length()))
				.put("Already Accepted", "accept".equals(voteOf(me, user)))
				.put("Already Friend", contacts.containsKey(pair(me, user)))
				.put("inlinkedin", me.linkedinConnections.containsKey(user.linkedinId))
				.put("email_address", user.email).put("publicProfileUrl", user.publicProfileUrl)
				.put("user_type", user.userType).put("online", user.online).put("similarities", similar).put("complements", complementary);
	}

	/**
	 * accept / reject / next / previous. An accept that meets the target's accept makes us contacts:
	 * both users' details come back and the target gets a connection push; otherwise the target
	 * gets an acceptance push when it wants them.
	 */
	private JSONObject vote(User me, JSONObject req) throws Exception {
		String action = req.optString("action_name").toLowerCase();
		if (action.equals("next") || action.equals("previous")) {
			moves.put(me.id, moves.containsKey(me.id) ? moves.get(me.id) + 1 : 1);
			return ok();
		}
		User target = user(req.optString("targetuser_id"));
		if (target == null || target == me)
			return failure("400", "101", "Unknown targetuser_id");
		if (!votes.containsKey(me.id))
			votes.put(me.id, new LinkedHashMap<Integer, String>());
		if (action.startsWith("reject")) {
			votes.get(me.id).put(target.id, "reject");
			return ok();
		}
		if (!action.startsWith("accept"))
			return failure("400", "101", "Unknown action_name");
		votes.get(me.id).put(target.id, "accept");
		if ("accept".equals(voteOf(target, me))) {
			if (!contacts.containsKey(pair(me, target))) {
				contacts.put(pair(me, target), StubServer.now());
				push(target, "connection", "You are now connected with " + me.name() + ".",
						new JSONObject().put("Name", me.name()).put("User_ID", String.valueOf(me.id)));
			}
			return ok().put("User_Detail", detail(me)).put("targetUser_Detail", detail(target));
		}
		if (target.acceptanceFlag)
			push(target, "acceptance", me.firstName + " said yes to you.", new JSONObject().put("user_ID", String.valueOf(me.id)));
		return ok();
	}

	private static JSONObject detail(User user) throws Exception {
		return new JSONObject().put("Linkedin_ID", user.linkedinId).put("User_ID", String.valueOf(user.id))
				.put("Jabber_Id", user.jabberId).put("Last_NAME", user.lastName).put("First_NAME", user.firstName)
				.put("Picture_Url", user.pictureUrl);
	}

	private JSONObject contactUsers(User me) throws Exception {
		JSONArray list = new JSONArray();
		double[] here = me.where();
		for (User user : users.values())
			if (user != me && user.active && contacts.containsKey(pair(me, user))) {
				double[] there = user.where();
				list.put(new JSONObject().put("target_userid", String.valueOf(user.id)).put("status", user.online)
						.put("name", user.name()).put("picture_url", user.pictureUrl).put("jabber_id", user.jabberId)
						.put("email_address", user.email)
						.put("inradius", here != null && there != null && within(here, there[0], there[1], me.eventRadius)));
			}
		return ok().put("_listOfFriends", list);
	}

	// ---- complements ----

	private JSONObject getComplements() throws Exception {
		List<String> names = new ArrayList<String>(catalogue.keySet());
		Collections.sort(names, new Comparator<String>() {
			public int compare(String a, String b) {
				return catalogue.get(b) - catalogue.get(a);
			}
		});
		JSONArray list = new JSONArray();
		for (String name : names.subList(0, Math.min(20, names.size())))
			list.put(new JSONObject().put("complement_name", name));
		return ok().put("complements_list", list);
	}

	private JSONObject searchComplements(JSONObject req) throws Exception {
		String query = req.optString("query").toLowerCase();
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String name : catalogue.keySet())
			if (name.toLowerCase().contains(query))
				found.add(new JSONObject().put("complement_name", name));
		return ok().put("complements_list", page(found, req.optInt("start"), req.optInt("count", PAGE)));
	}

	/** The app sends the whole selection, which replaces the user's complements. */
	private JSONObject addComplements(User me, JSONObject req) throws Exception {
		JSONObject object = req.optJSONObject("complements");
		JSONArray values = object == null ? null : object.optJSONArray("values");
		if (values == null)
			return failure("400", "101", "complements.values is required");
		List<String> chosen = new ArrayList<String>();
		for (int i = 0; i < values.length(); i++) {
			String name = values.getJSONObject(i).optString("complement_name").trim();
			if (!name.isEmpty() && !chosen.contains(name))
				chosen.add(name);
		}
		for (String name : me.complements)
			catalogue.put(name, catalogue.get(name) - 1);
		for (String name : chosen)
			catalogue.put(name, catalogue.containsKey(name) ? catalogue.get(name) + 1 : 1);
		me.complements = chosen;
		return ok();
	}

	private JSONObject enterRoom(JSONObject req) throws Exception {
		JSONArray rooms = data.getJSONArray("rooms");
		for (int i = 0; i < rooms.length(); i++) {
			JSONObject room = rooms.getJSONObject(i);
			if (room.getString("access_code").equals(req.optString("room_access_code").trim())) {
				User me = session(req);
				if (me != null)
					me.roomId = String.valueOf(room.getInt("room_id"));
				return ok().put("access", "success").put("id", String.valueOf(room.getInt("room_id")))
						.put("name", room.getString("name")).put("access_code", room.getString("access_code"));
			}
		}
		return failure("404", "101", "Invalid access code").put("access", "failed");
	}

	// ---- events ----

	private JSONObject newEvent(int owner) throws Exception {
		JSONObject event = new JSONObject().put("event_id", nextEventId++).put("owner", owner).put("published", false)
				.put("start", 0L).put("end", 0L).put("price", 0).put("latitude", 0.0).put("longitude", 0.0)
				.put("images", new JSONArray());
		for (String key : new String[] { "title", "description", "sponsor_name", "sponsor_url", "sponsor_image", "event_url",
				"reg_url", "location", "timezone_id", "timezone_name" })
			event.put(key, "");
		events.put(event.getInt("event_id"), event);
		return event;
	}

	private List<JSONObject> sortedEvents() {
		List<JSONObject> list = new ArrayList<JSONObject>(events.values());
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optLong("start"), b.optLong("start"));
			}
		});
		return list;
	}

	private JSONObject attendance(JSONObject event, User user) throws Exception {
		int id = event.getInt("event_id");
		if (!attendance.containsKey(id))
			attendance.put(id, new LinkedHashMap<Integer, JSONObject>());
		if (!attendance.get(id).containsKey(user.id))
			attendance.get(id).put(user.id, new JSONObject().put("checked_in", false).put("attending", "")
					.put("rejected", false).put("at", 0L));
		return attendance.get(id).get(user.id);
	}

	/** Who has RSVPed, in the order they did. */
	private Map<Integer, JSONObject> attendees(JSONObject event) throws Exception {
		List<Map.Entry<Integer, JSONObject>> list = new ArrayList<Map.Entry<Integer, JSONObject>>();
		Map<Integer, JSONObject> all = attendance.get(event.getInt("event_id"));
		if (all != null)
			for (Map.Entry<Integer, JSONObject> entry : all.entrySet())
				if (entry.getValue().getBoolean("checked_in") && users.get(entry.getKey()).active)
					list.add(entry);
		Collections.sort(list, new Comparator<Map.Entry<Integer, JSONObject>>() {
			public int compare(Map.Entry<Integer, JSONObject> a, Map.Entry<Integer, JSONObject> b) {
				return Long.compare(a.getValue().optLong("at"), b.getValue().optLong("at"));
			}
		});
		Map<Integer, JSONObject> going = new LinkedHashMap<Integer, JSONObject>();
		for (Map.Entry<Integer, JSONObject> entry : list)
			going.put(entry.getKey(), entry.getValue());
		return going;
	}

	private boolean checkedIn(JSONObject event, User user) throws Exception {
		return attendees(event).containsKey(user.id);
	}

	private static String date(long millis) {
		return millis == 0 ? "" : StubServer.formatDate(millis);
	}

	private JSONObject eventListing(User me) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject event : events.values())
			if (event.getInt("owner") == me.id)
				list.put(new JSONObject().put("event_id", event.getInt("event_id")).put("event_title", event.getString("title"))
						.put("no_of_attendees", attendees(event).size()).put("start_date", date(event.getLong("start")))
						.put("published", event.getBoolean("published")));
		return ok().put("event_list", list);
	}

	private JSONObject eventDetail(User me, JSONObject req) throws Exception {
		JSONObject event = events.get(parseInt(req.optString("event_id"), -1));
		if (event == null)
			return failure("400", "101", "Unknown event_id");
		JSONArray going = new JSONArray(), images = new JSONArray();
		for (Integer id : attendees(event).keySet()) {
			User user = users.get(id);
			going.put(new JSONObject().put("user_id", String.valueOf(user.id)).put("first_name", user.firstName)
					.put("last_name", user.lastName).put("picture_url", user.pictureUrl));
		}
		for (int i = 0; i < event.getJSONArray("images").length(); i++)
			images.put(new JSONObject().put("image_path", event.getJSONArray("images").getString(i)));
		return ok().put("event_id", String.valueOf(event.getInt("event_id"))).put("event_title", event.getString("title"))
				.put("sponsor_name", event.getString("sponsor_name")).put("sponsor_url", event.getString("sponsor_url"))
				.put("sponsor_image", event.getString("sponsor_image")).put("event_desc", event.getString("description"))
				.put("timezone_id", event.getString("timezone_id")).put("timezone_name", event.getString("timezone_name"))
				.put("start_date", date(event.getLong("start"))).put("end_date", date(event.getLong("end")))
				.put("location", event.getString("location")).put("latitude", String.valueOf(event.getDouble("latitude")))
				.put("longitude", String.valueOf(event.getDouble("longitude"))).put("event_url", event.getString("event_url"))
				.put("reg_url", event.getString("reg_url")).put("ischeckin", checkedIn(event, me))
				.put("event_price", event.getInt("price")).put("event_attendees_list", going).put("image_list", images);
	}

	/**
	 * RSVP (checkin_event, or event_attending_service with "true"), un-RSVP (un_checkin_event, or
	 * "false") and "not interested" (reject_event). A new RSVP tells my contacts with an event push.
	 */
	private JSONObject attend(User me, JSONObject req, String service) throws Exception {
		JSONObject event = events.get(parseInt(req.optString("event_id"), -1));
		if (event == null)
			return failure("400", "101", "Unknown event_id").put("response", "Unknown event");
		JSONObject row = attendance(event, me);
		boolean going = service.equals("checkin_event")
				|| (service.equals("event_attending_service") && Boolean.parseBoolean(req.optString("event_isattending")));
		String response;
		if (service.equals("event_attending_service"))
			row.put("attending", req.optString("event_isattending"));
		if (going) {
			if (row.getBoolean("checked_in")) {
				response = "Attendee Already Registered.";
			} else {
				row.put("checked_in", true).put("rejected", false).put("at", StubServer.now());
				response = "Attendee Registered.";
				for (User user : users.values())
					if (user != me && user.active && contacts.containsKey(pair(me, user)))
						push(user, "event", me.firstName + " is going to " + event.getString("title") + ".",
								new JSONObject().put("user_ID", String.valueOf(me.id)).put("event_id", String.valueOf(event.getInt("event_id"))));
			}
		} else if (service.equals("reject_event")) {
			row.put("checked_in", false).put("rejected", true);
			response = "Event Rejected.";
		} else {
			row.put("checked_in", false);
			response = "Attendee Unregistered.";
		}
		return ok().put("response", response);
	}

	/** The nearest sponsored, published event that has not ended, within my radius. */
	private JSONObject sponsorEvent(User me, JSONObject req) throws Exception {
		double[] here = me.where();
		if (!Double.isNaN(req.optDouble("latitude")) && !Double.isNaN(req.optDouble("longitude")))
			here = new double[] { req.optDouble("latitude"), req.optDouble("longitude") };
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (JSONObject event : events.values()) {
			if (!event.getBoolean("published") || event.getString("sponsor_name").isEmpty() || event.getLong("end") <= StubServer.now()
					|| !within(here, event.getDouble("latitude"), event.getDouble("longitude"), me.eventRadius))
				continue;
			double d = here == null ? 0 : StubServer.miles(here[0], here[1], event.getDouble("latitude"), event.getDouble("longitude"));
			if (d < bestDistance) {
				bestDistance = d;
				best = event;
			}
		}
		if (best == null)
			return failure("404", "101", "No sponsored event nearby");
		return ok().put("event_id", String.valueOf(best.getInt("event_id"))).put("event_title", best.getString("title"))
				.put("sponsor_image", best.getString("sponsor_image")).put("sponsor_name", best.getString("sponsor_name"))
				.put("sponsor_url", best.getString("sponsor_url")).put("end_date", date(best.getLong("end")));
	}

	// ---- LinkedIn connections the app uploads ----

	private JSONObject storeConnection(User me, JSONObject person) throws Exception {
		String id = person.optString("linkedinId", person.optString("id"));
		JSONObject connection = me.linkedinConnections.get(id);
		if (connection == null) {
			connection = new JSONObject().put("id", id).put("invite_status", "none").put("import_message", "").put("import_subject", "");
			me.linkedinConnections.put(id, connection);
		}
		for (String key : new String[] { "firstName", "lastName", "headline", "pictureUrl" })
			connection.put(key, person.optString(key));
		return connection;
	}

	/**
	 * dump (all of the user's connections) and import (the chosen ones, to be invited with the
	 * message and subject): {connections: {total, values: [{firstName, lastName, headline,
	 * linkedinId, pictureUrl}]}} (a plain array of values is taken too).
	 */
	private JSONObject storeConnections(User me, JSONObject req, boolean invite) throws Exception {
		JSONArray values = req.optJSONArray("connections");
		if (values == null && req.optJSONObject("connections") != null)
			values = req.optJSONObject("connections").optJSONArray("values");
		if (values == null)
			return failure("400", "101", "connections.values is required");
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < values.length(); i++) {
			JSONObject connection = storeConnection(me, values.getJSONObject(i));
			ids.add(connection.getString("id"));
			if (invite && !connection.getString("invite_status").equals("sent"))
				connection.put("invite_status", "pending").put("import_message", req.optString("import_message"))
						.put("import_subject", req.optString("import_subject"));
		}
		// A dump is the whole list: connections it no longer holds are dropped.
		if (!invite)
			me.linkedinConnections.keySet().retainAll(ids);
		if (!req.optString("lastModifiedTimestamp").isEmpty())
			me.lastModifiedTimestamp = req.optString("lastModifiedTimestamp");
		return ok();
	}

	private User userByLinkedinId(String linkedinId) {
		for (User user : users.values())
			if (user.active && user.linkedinId.equals(linkedinId))
				return user;
		return null;
	}

	/** My connections not yet on the app and not yet invited, paged; Total counts them all. */
	private JSONObject filteredConnections(User me, JSONObject req) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject connection : me.linkedinConnections.values())
			if (connection.getString("invite_status").equals("none") && userByLinkedinId(connection.getString("id")) == null)
				list.add(new JSONObject().put("id", connection.getString("id")).put("firstName", connection.getString("firstName"))
						.put("lastName", connection.getString("lastName")).put("pictureUrl", connection.getString("pictureUrl")));
		return ok().put("Total", list.size()).put("contact_list", page(list, req.optInt("start"), req.optInt("count", list.size())));
	}

	/**
	 * imported: the connections I chose to invite; pending: those not invited yet, with their message;
	 * referral: my connections who use the app.
	 */
	private JSONObject listConnections(User me, String service) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject connection : me.linkedinConnections.values()) {
			String status = connection.getString("invite_status");
			if (service.equals("get_imported_contact") && !status.equals("none")) {
				list.put(new JSONObject().put("firstName", connection.getString("firstName")).put("linkedinId", connection.getString("id")));
			} else if (service.equals("get_pending_linkedin_contact") && status.equals("pending")) {
				list.put(new JSONObject().put("id", connection.getString("id")).put("firstName", connection.getString("firstName"))
						.put("lastName", connection.getString("lastName")).put("pictureUrl", connection.getString("pictureUrl"))
						.put("import_message", connection.getString("import_message"))
						.put("import_subject", connection.getString("import_subject")));
			} else if (service.equals("get_referral_user_list")) {
				User user = userByLinkedinId(connection.getString("id"));
				if (user != null && user != me)
					list.put(new JSONObject().put("id", user.linkedinId).put("First_Name", user.firstName).put("Last_Name", user.lastName)
							.put("User_Id", String.valueOf(user.id)).put("Picture_url", user.pictureUrl));
			}
		}
		if (service.equals("get_imported_contact"))
			return ok().put("contact_list", list);
		if (service.equals("get_pending_linkedin_contact"))
			return ok().put("connections", list).put("lastImportedTimeStamp", me.lastImportedTimeStamp);
		return ok().put("users_list", list);
	}

	// ---- phone contacts ----

	/**
	 * Stores the phone contacts. already_users lists (comma separated) the users whose email is
	 * among them; contact_list holds the stored contacts who are neither users nor invited.
	 */
	private JSONObject importPhoneContacts(User me, JSONObject req) throws Exception {
		JSONArray list = req.optJSONArray("contact_list");
		if (list == null)
			return failure("400", "101", "contact_list is required");
		for (int i = 0; i < list.length(); i++) {
			JSONObject contact = list.getJSONObject(i);
			JSONObject stored = null;
			for (JSONObject known : me.phoneContacts)
				if ((!contact.optString("email").isEmpty() && contact.optString("email").equalsIgnoreCase(known.optString("email")))
						|| (!contact.optString("phone_number").isEmpty() && contact.optString("phone_number").equals(known.optString("phone_number"))))
					stored = known;
			if (stored == null) {
				stored = new JSONObject().put("id", String.valueOf(nextPhoneContactId++)).put("invited", false);
				me.phoneContacts.add(stored);
			}
			for (String key : new String[] { "email", "first_name", "last_name", "phone_number", "picture" })
				if (contact.has(key))
					stored.put(key, contact.getString(key));
		}
		List<String> already = new ArrayList<String>();
		JSONArray others = new JSONArray();
		for (JSONObject contact : me.phoneContacts) {
			User user = null;
			for (User u : users.values())
				if (u != me && u.active && !u.email.isEmpty() && u.email.equalsIgnoreCase(contact.optString("email")))
					user = u;
			if (user != null) {
				if (!already.contains(String.valueOf(user.id)))
					already.add(String.valueOf(user.id));
			} else if (!contact.getBoolean("invited")) {
				others.put(phoneContactItem(contact));
			}
		}
		return ok().put("already_users", String.join(",", already)).put("contact_list", others);
	}

	private static JSONObject phoneContactItem(JSONObject contact) throws Exception {
		return new JSONObject().put("id", contact.getString("id")).put("firstName", contact.optString("first_name"))
				.put("lastName", contact.optString("last_name"))
				.put("pictureUrl", contact.optString("picture").isEmpty() ? "avatar" : contact.optString("picture"));
	}

	private JSONObject invitePhoneContacts(User me, JSONObject req) throws Exception {
		JSONArray list = req.optJSONArray("contact_list");
		if (list == null)
			return failure("400", "101", "contact_list is required");
		JSONArray invited = new JSONArray();
		for (int i = 0; i < list.length(); i++)
			for (JSONObject contact : me.phoneContacts)
				if (contact.getString("id").equals(list.getJSONObject(i).optString("id"))
						&& Boolean.parseBoolean(list.getJSONObject(i).optString("invited"))) {
					contact.put("invited", true);
					invited.put(phoneContactItem(contact));
				}
		return ok().put("contact_list", invited);
	}

	// ---- pushes and chat accounts ----

	/**
	 * Queues what GCM would deliver: "data" holds the intent extras GCMIntentService reads.
	 */
	private void push(User to, String type, String payload, JSONObject extras) throws Exception {
		extras.put("type", type).put("data.payload", payload);
		outbox.put(new JSONObject().put("to_user_id", to.id).put("device_token", to.deviceToken)
				.put("at", StubServer.now()).put("data", extras));
	}

	/**
	 * Creates the chat account (username and password = jabber id) by in-band registration on the
	 * local Prosody. An account that already exists is fine.
	 */
	private static void createChatAccount(String jabberId) {
		XMPPConnection connection = null;
		try {
			ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			connection = new XMPPConnection(config);
			connection.connect();
			connection.getAccountManager().createAccount(jabberId, jabberId);
			System.out.println("stubserver: chat account " + jabberId + " created");
		} catch (Exception e) {
			System.out.println("stubserver: chat account " + jabberId + ": " + e);
		} finally {
			if (connection != null && connection.isConnected())
				connection.disconnect();
		}
	}

	// ---- helpers ----

	private static JSONArray page(List<JSONObject> list, int start, int count) {
		JSONArray page = new JSONArray();
		for (int i = Math.max(start, 0); i < list.size() && i < start + count; i++)
			page.put(list.get(i));
		return page;
	}

	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}
}
