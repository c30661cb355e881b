/*
 * Stand-in for LinkedIn (OAuth 2 authorize and accessToken, and the v1 REST API the app calls:
 * profile, picture-urls, connections, mailbox), served by StubServer under /linkedin/.
 * Members and their connections come from the "members" list of stubs/server/data.json.
 * Host hooks: /linkedin/mailbox (GET, every message sent), /linkedin/admin/profile_changed?member=,
 * /linkedin/admin/revoke?member= and /linkedin/admin/cut?member= (the member edits the profile / the
 * member's tokens expire / the member's next mailbox call loses its connection before any answer).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class Linkedin {

	static final String BASE = "http://localhost:" + StubServer.PORT + "/linkedin";

	private final Map<String, JSONObject> members = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Set<String>> connections = new LinkedHashMap<String, Set<String>>();
	/** authorization code → member id; a code is used once */
	private final Map<String, String> codes = new LinkedHashMap<String, String>();
	/** access token → member id */
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();
	/** every message the mailbox accepted */
	private final JSONArray mailbox = new JSONArray();
	/** members whose next mailbox call is cut off */
	private final Set<String> cut = new LinkedHashSet<String>();
	private final int mailboxDailyLimit;
	private final long loadedAt = StubServer.now();

	Linkedin(JSONObject data) throws Exception {
		mailboxDailyLimit = data.getInt("mailbox_daily_limit");
		JSONArray list = data.getJSONArray("members");
		for (int i = 0; i < list.length(); i++) {
			JSONObject member = list.getJSONObject(i);
			members.put(member.getString("id"), member);
			connections.put(member.getString("id"), new LinkedHashSet<String>());
			// "generated_connections": n adds n made-up members <id>1..<id>n connected to this one.
			for (int n = 1; n <= member.optInt("generated_connections"); n++) {
				String id = member.getString("id") + n;
				members.put(id, new JSONObject().put("id", id).put("firstName", "Friend")
						.put("lastName", Character.toUpperCase(id.charAt(0)) + id.substring(1))
						.put("headline", "Contact of " + member.getString("firstName")).put("industry", "Internet")
						.put("emailAddress", id + "@example.com").put("skills", new JSONArray())
						.put("positions", new JSONArray()).put("connections", new JSONArray()));
				connections.put(id, new LinkedHashSet<String>());
				member.getJSONArray("connections").put(id);
			}
		}
		// Connections go both ways.
		for (JSONObject member : members.values()) {
			JSONArray ids = member.getJSONArray("connections");
			for (int i = 0; i < ids.length(); i++) {
				connections.get(member.getString("id")).add(ids.getString(i));
				connections.get(ids.getString(i)).add(member.getString("id"));
			}
		}
	}

	Set<String> memberIds() {
		return members.keySet();
	}

	List<String> connectionsOf(String memberId) {
		return new ArrayList<String>(connections.get(memberId));
	}

	/**
	 * The member's whole profile, keyed as LinkedIn's JSON format keys it (camelCase).
	 */
	JSONObject profile(String id) throws Exception {
		JSONObject member = members.get(id);
		JSONObject profile = new JSONObject();
		profile.put("id", id);
		profile.put("firstName", member.getString("firstName"));
		profile.put("lastName", member.getString("lastName"));
		profile.put("headline", member.getString("headline"));
		profile.put("industry", member.getString("industry"));
		profile.put("lastModifiedTimestamp", member.optLong("lastModifiedTimestamp", loadedAt));
		profile.put("numConnections", connections.get(id).size());
		profile.put("pictureUrl", BASE + "/media/" + id + ".jpg");
		profile.put("emailAddress", member.getString("emailAddress"));
		profile.put("publicProfileUrl", BASE + "/in/" + id);

		JSONArray skills = new JSONArray();
		JSONArray names = member.getJSONArray("skills");
		for (int i = 0; i < names.length(); i++)
			skills.put(new JSONObject().put("id", i + 1).put("skill", new JSONObject().put("name", names.getString(i))));
		profile.put("skills", new JSONObject().put("_total", skills.length()).put("values", skills));

		JSONArray positions = new JSONArray();
		JSONArray jobs = member.getJSONArray("positions");
		for (int i = 0; i < jobs.length(); i++)
			positions.put(new JSONObject().put("title", jobs.getJSONObject(i).getString("title"))
					.put("company", new JSONObject().put("name", jobs.getJSONObject(i).getString("company")))
					.put("isCurrent", true));
		profile.put("positions", new JSONObject().put("_total", positions.length()).put("values", positions));
		profile.put("educations", new JSONObject().put("_total", 0));

		JSONArray headers = new JSONArray().put(new JSONObject().put("name", "x-li-auth-token").put("value", authToken(id)));
		profile.put("apiStandardProfileRequest", new JSONObject().put("url", BASE + "/v1/people/" + id)
				.put("headers", new JSONObject().put("_total", 1).put("values", headers)));
		return profile;
	}

	/** The x-li-auth-token a profile carries, "name:" + a value derived from the member id. */
	static String authToken(String id) {
		return "name:" + Integer.toHexString(id.hashCode());
	}

	void handle(HttpExchange ex, String path, Map<String, String> query, String body) throws Exception {
		if (path.equals("/oauth/authorize")) {
			authorize(ex, query);
		} else if (path.equals("/oauth/accessToken")) {
			accessToken(ex, query);
		} else if (path.equals("/mailbox") && ex.getRequestMethod().equals("GET")) {
			StubServer.send(ex, 200, new JSONObject().put("messages", mailbox));
		} else if (path.equals("/admin/profile_changed") && members.containsKey(query.get("member"))) {
			// The member edits the profile: its lastModifiedTimestamp becomes now.
			members.get(query.get("member")).put("lastModifiedTimestamp", StubServer.now());
			StubServer.send(ex, 200, profile(query.get("member")));
		} else if (path.equals("/admin/revoke") && members.containsKey(query.get("member"))) {
			// The member's access tokens stop working (expired or revoked).
			tokens.values().removeIf(query.get("member")::equals);
			StubServer.send(ex, 200, new JSONObject().put("revoked", query.get("member")));
		} else if (path.equals("/admin/cut") && members.containsKey(query.get("member"))) {
			cut.add(query.get("member"));
			StubServer.send(ex, 200, new JSONObject().put("cut", query.get("member")));
		} else if (path.startsWith("/v1/people/")) {
			String member = tokens.get(query.get("oauth2_access_token"));
			if (member == null) {
				StubServer.send(ex, 401, error(401, "Invalid access token."));
				return;
			}
			String rest = path.substring("/v1/people/".length());
			if (rest.startsWith("~/connections")) {
				connections(ex, member, selector(rest), query);
			} else if (rest.startsWith("~/mailbox")) {
				// A cut call gets no answer: StubServer closes the exchange, which drops the connection.
				if (!cut.remove(member))
					mailbox(ex, member, body);
			} else if (rest.startsWith("~")) {
				StubServer.send(ex, 200, select(profile(member), selector(rest)));
			} else if (rest.contains("/picture-urls")) {
				String id = rest.substring(0, rest.indexOf('/'));
				if (!members.containsKey(id)) {
					StubServer.send(ex, 404, error(404, "Couldn't find member " + id));
					return;
				}
				JSONArray values = new JSONArray().put(BASE + "/media/" + id + "-original.jpg");
				StubServer.send(ex, 200, new JSONObject().put("_total", values.length()).put("values", values));
			} else {
				StubServer.send(ex, 404, error(404, "Unknown resource"));
			}
		} else {
			StubServer.send(ex, 404, error(404, "Unknown resource"));
		}
	}

	/**
	 * GET /oauth/authorize?...&redirect_uri=..&state=..&member=<id>: the member "signs in" and the
	 * browser is sent to redirect_uri with a fresh code. Without a known member the page lists the
	 * members to pick from.
	 */
	private void authorize(HttpExchange ex, Map<String, String> query) throws Exception {
		String redirect = query.get("redirect_uri");
		String member = query.get("member");
		if (redirect == null || redirect.isEmpty()) {
			StubServer.send(ex, 400, new JSONObject().put("error", "invalid_request").put("error_description", "redirect_uri is required"));
			return;
		}
		if (member == null || !members.containsKey(member)) {
			StringBuilder page = new StringBuilder("<html><body><h1>Sign in to LinkedIn (stand-in)</h1><ul>");
			String self = ex.getRequestURI().getRawQuery();
			for (String id : members.keySet())
				page.append("<li><a href=\"authorize?").append(self).append("&amp;member=").append(id).append("\">")
						.append(members.get(id).getString("firstName")).append(' ').append(members.get(id).getString("lastName"))
						.append("</a></li>");
			byte[] bytes = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			return;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, member);
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
		if (query.containsKey("state"))
			location += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	/**
	 * POST /oauth/accessToken?grant_type=authorization_code&code=..: a known, unused code becomes an
	 * access token of its member.
	 */
	private void accessToken(HttpExchange ex, Map<String, String> query) throws Exception {
		String member = codes.remove(String.valueOf(query.get("code")));
		if (!"authorization_code".equals(query.get("grant_type")) || member == null) {
			StubServer.send(ex, 400, new JSONObject().put("error", "invalid_request")
					.put("error_description", "missing required parameters, includes an invalid parameter value, parameter more than once. : code"));
			return;
		}
		String token = "AQ" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, member);
		StubServer.send(ex, 200, new JSONObject().put("access_token", token).put("expires_in", 5184000));
	}

	/**
	 * One page (start, count) of the member's connections; past the end only _total is sent.
	 */
	private void connections(HttpExchange ex, String member, List<String> fields, Map<String, String> query) throws Exception {
		List<String> ids = connectionsOf(member);
		int start = parseInt(query.get("start"), 0);
		int count = parseInt(query.get("count"), 500);
		JSONObject reply = new JSONObject().put("_total", ids.size());
		if (start < ids.size() && count > 0) {
			JSONArray values = new JSONArray();
			for (int i = start; i < ids.size() && i < start + count; i++)
				values.put(select(profile(ids.get(i)), fields));
			reply.put("_count", values.length()).put("_start", start).put("values", values);
		}
		StubServer.send(ex, 200, reply);
	}

	/**
	 * POST /v1/people/~/mailbox: stores the message (or invitation) and answers 201 with no body,
	 * or 403 once the member has sent mailboxDailyLimit messages (or the member's own
	 * "mailbox_daily_limit") within a day.
	 */
	private void mailbox(HttpExchange ex, String member, String body) throws Exception {
		JSONObject message;
		try {
			message = new JSONObject(body);
		} catch (Exception e) {
			StubServer.send(ex, 400, error(400, "Unable to parse the message"));
			return;
		}
		JSONArray to = new JSONArray();
		JSONArray recipients = message.optJSONObject("recipients") == null ? null
				: message.getJSONObject("recipients").optJSONArray("values");
		for (int i = 0; recipients != null && i < recipients.length(); i++) {
			String id = recipients.getJSONObject(i).getJSONObject("person").getString("_path").replace("/people/", "");
			if (!members.containsKey(id)) {
				StubServer.send(ex, 404, error(404, "Couldn't find member " + id));
				return;
			}
			to.put(id);
		}
		if (to.length() == 0) {
			StubServer.send(ex, 400, error(400, "No recipients"));
			return;
		}
		long now = StubServer.now();
		int sentToday = 0;
		for (int i = 0; i < mailbox.length(); i++)
			if (mailbox.getJSONObject(i).getString("from").equals(member) && now - mailbox.getJSONObject(i).getLong("at") < 24L * 3600 * 1000)
				sentToday++;
		if (sentToday >= members.get(member).optInt("mailbox_daily_limit", mailboxDailyLimit)) {
			StubServer.send(ex, 403, error(403, "Throttle limit for calls to this resource is reached."));
			return;
		}
		mailbox.put(new JSONObject().put("from", member).put("to", to).put("subject", message.optString("subject"))
				.put("body", message.optString("body")).put("invitation", message.has("item-content")).put("at", now));
		ex.sendResponseHeaders(201, -1);
	}

	/** The field names of a ":(a-b,c)" selector in camelCase, or null when there is none. */
	private static List<String> selector(String resource) {
		int open = resource.indexOf(":(");
		if (open < 0)
			return null;
		List<String> fields = new ArrayList<String>();
		for (String field : resource.substring(open + 2, resource.lastIndexOf(')')).split(",")) {
			StringBuilder camel = new StringBuilder();
			for (String part : field.trim().split("-"))
				camel.append(camel.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
			fields.add(camel.toString());
		}
		return fields;
	}

	private static JSONObject select(JSONObject profile, List<String> fields) throws Exception {
		if (fields == null)
			return profile;
		JSONObject selected = new JSONObject();
		for (String field : fields)
			if (profile.has(field))
				selected.put(field, profile.get(field));
		return selected;
	}

	private static JSONObject error(int status, String message) throws Exception {
		return new JSONObject().put("errorCode", 0).put("message", message).put("requestId", UUID.randomUUID().toString().substring(0, 10))
				.put("status", status).put("timestamp", StubServer.now());
	}

	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return fallback;
		}
	}
}
