package com.calraren.prosimity;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.calraren.prosimity.views.LinkedinLoginActivity;
import com.calraren.prosimity.views.SplashActivity;

import stubserver.StubServer;

/**
 * Plays the host's part in a run (shared/GUIDE.md, "How a job is run"): the stand-in servers, the
 * location fix, the main looper while background tasks finish, the browser's part of the sign-in.
 */
public final class Host {

	public static final double LAT = 37.7790, LNG = -122.4170;

	private Host() {
	}

	public static ProsimityApplication app() {
		StubServer.ensureStarted();
		return (ProsimityApplication) RuntimeEnvironment.getApplication();
	}

	/** Gives a location fix through the shadow LocationManager. */
	public static void fix(double lat, double lng) {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
		idle(200);
	}

	/** Runs the main looper until cond holds, while AsyncTasks and threads finish. */
	public static void until(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				Assert.fail("timed out waiting for " + what);
			sleep(50);
		}
	}

	/** Runs the main looper for ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for the next activity the app starts and returns its intent. */
	public static Intent nextActivity(Class<?> cls) {
		final Intent[] found = new Intent[1];
		until("start of " + cls.getSimpleName(), () -> {
			Intent i;
			while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits for the next service the app starts with the given class and returns its intent. */
	public static Intent nextService(Class<?> cls) {
		final Intent[] found = new Intent[1];
		until("start of " + cls.getSimpleName(), () -> {
			Intent i;
			while ((i = shadowOf(app()).getNextStartedService()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts SplashActivity as the launcher does and gives it a location fix. */
	public static SplashActivity splash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		fix(LAT, LNG);
		return splash;
	}

	/** signIn at Host.LAT, Host.LNG, where the app is active: returns the ImportActivity intent. */
	public static Intent signIn(String member) {
		return signIn(member, LAT, LNG, com.calraren.prosimity.views.ImportActivity.class);
	}

	/**
	 * Signs a member of the stand-in LinkedIn in from Splash, with the device at lat, lng: the
	 * login button, the authorize page (the browser's part: fetched here, its redirect handed to
	 * the screen's WebViewClient), the token and profile, the push registration handed to
	 * GCMIntentService, WSRegistration. Returns the intent of the main screen the app starts.
	 */
	public static Intent signIn(String member, double lat, double lng, Class<? extends Activity> main) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		fix(lat, lng);
		shadowOf(app()).clearNextStartedActivities();
		splash.findViewById(R.id.activity_splash_bv_login).performClick();
		LinkedinLoginActivity login = start(LinkedinLoginActivity.class, nextActivity(LinkedinLoginActivity.class));
		WebView webView = (WebView) login.findViewById(R.id.activity_linkedin_login_webview);
		String redirect = authorize(shadowOf(webView).getLastLoadedUrl() + "&member=" + member);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		Intent registration = nextService(GCMIntentService.class);
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, registration).create().get();
		service.onHandleIntent(registration);
		return nextActivity(main);
	}

	/** Fetches the authorize page and returns the redirect it answers with. */
	public static String authorize(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			Assert.assertEquals(302, connection.getResponseCode());
			return connection.getHeaderField("Location");
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
