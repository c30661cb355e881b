/*
 * Stand-in for the app's servers: one HTTP server on localhost:8765 that answers
 *   /ws/...        the app's backend (R.string.ws_url + ws_*, JSON POSTs), see Backend;
 *   /linkedin/...  LinkedIn OAuth, profile, picture, connections and mailbox, see Linkedin;
 *   /geocode       reverse geocoding (common.Config.GEOCODING_URL): the nearest place of a small table;
 *   /media/..., /linkedin/media/...  a plain placeholder picture (PNG) for every picture URL it hands out;
 *   /outbox        the pushes the backend would have sent through GCM (for the host's part of a run).
 *   /activity_log  what the app logged through ins_activity_log_service, ?user_id= for one user.
 *   /admin/...     app_version (POST, changes the version answer), locations?user_id= (a user's fixes),
 *                  recommendations (every introduction sent through send_recommendation).
 * State lives in memory; rooms, events, complements, places, LinkedIn members and a few already
 * registered users come from stubs/server/data.json (system property stubserver.data overrides).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

	public static final int PORT = 8765;

	private static boolean started = false;

	private final JSONObject data;
	private final Linkedin linkedin;
	private final Backend backend;

	private StubServer(JSONObject data) throws Exception {
		this.data = data;
		this.linkedin = new Linkedin(data);
		this.backend = new Backend(data, linkedin);
	}

	/**
	 * Starts the server once per class loader. A port that is already bound means a stand-in
	 * (from another sandbox or a standalone run) already answers, so that is not an error.
	 */
	public static synchronized void ensureStarted() {
		if (started)
			return;
		try {
			String path = System.getProperty("stubserver.data", "stubs/server/data.json");
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			server.createContext("/", new StubServer(data));
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			System.out.println("stubserver: listening on http://localhost:" + PORT + "/ (data " + path + ")");
		} catch (BindException e) {
			System.out.println("stubserver: port " + PORT + " already bound, using the server that runs there");
		} catch (Exception e) {
			throw new RuntimeException("stubserver: cannot start", e);
		}
		started = true;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0)
			System.setProperty("stubserver.data", args[0]);
		ensureStarted();
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			System.out.println("stubserver: " + ex.getRequestMethod() + " " + path);
			if (path.startsWith("/media/") || path.startsWith("/linkedin/media/")) {
				picture(ex);
			} else if (path.startsWith("/ws/")) {
				JSONObject reply;
				synchronized (backend) {
					reply = backend.handle(path.substring(4), body);
				}
				send(ex, reply == null ? 404 : 200, reply == null ? Backend.failure("404", "101", "Unknown service") : reply);
			} else if (path.startsWith("/linkedin/")) {
				synchronized (backend) {
					linkedin.handle(ex, path.substring("/linkedin".length()), query, body);
				}
			} else if (path.equals("/geocode")) {
				geocode(ex, query);
			} else if (path.equals("/outbox")) {
				synchronized (backend) {
					send(ex, 200, new JSONObject().put("outbox", backend.outbox(query.get("user_id"))));
				}
			} else if (path.equals("/activity_log")) {
				synchronized (backend) {
					send(ex, 200, new JSONObject().put("activity_log", backend.activityLog(query.get("user_id"))));
				}
			} else if (path.equals("/admin/locations")) {
				synchronized (backend) {
					send(ex, 200, new JSONObject().put("locations", backend.locations(query.get("user_id"))));
				}
			} else if (path.equals("/admin/recommendations")) {
				synchronized (backend) {
					send(ex, 200, new JSONObject().put("recommendations", backend.recommendations()));
				}
			} else if (path.equals("/admin/app_version") && ex.getRequestMethod().equals("POST")) {
				synchronized (backend) {
					JSONObject version = data.getJSONObject("app_version");
					JSONObject changes = new JSONObject(body);
					for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext();) {
						String key = keys.next();
						version.put(key, changes.get(key));
					}
					send(ex, 200, version);
				}
			} else {
				send(ex, 404, new JSONObject().put("error", "not found"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, Backend.failure("500", "101", String.valueOf(e)));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** A plain grey square, the placeholder for every picture. */
	private static void picture(HttpExchange ex) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.GRAY);
		graphics.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		ex.getResponseBody().write(png.toByteArray());
	}

	/**
	 * GET /geocode?lat=..&lng=.. answers the nearest place of the table.
	 */
	private void geocode(HttpExchange ex, Map<String, String> query) throws Exception {
		double lat, lng;
		try {
			lat = Double.parseDouble(query.get("lat"));
			lng = Double.parseDouble(query.get("lng"));
		} catch (Exception e) {
			send(ex, 400, new JSONObject().put("error", "lat and lng are required"));
			return;
		}
		JSONObject place = nearestPlace(data.getJSONArray("places"), lat, lng);
		JSONObject reply = new JSONObject();
		for (String key : new String[] { "state_code", "county", "country_code", "country", "city" })
			reply.put(key, place.getString(key));
		send(ex, 200, reply);
	}

	static JSONObject nearestPlace(JSONArray places, double lat, double lng) throws Exception {
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			double d = miles(lat, lng, place.getDouble("latitude"), place.getDouble("longitude"));
			if (d < bestDistance) {
				bestDistance = d;
				best = place;
			}
		}
		return best;
	}

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Wall-clock time (java.util.Date, so Robolectric's clock shadows do not apply). */
	static long now() {
		return new Date().getTime();
	}

	/** The app's date format: "yyyy-MM-dd HH:mm:ss.S" in UTC. */
	static String formatDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/** Query strings from the app are not always URL-encoded, so decoding is lenient. */
	static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw == null)
			return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			query.put(decode(key), decode(value));
		}
		return query;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, JSONObject reply) throws IOException {
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
