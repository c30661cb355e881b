package com.calraren.prosimity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.calraren.prosimity.services.UpdateLocationService;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.NoGPSActivity;
import com.calraren.prosimity.views.SplashActivity;

/**
 * J24 GPS off and location updates: NoGPSActivity while the provider is off; the location reaches
 * the server through the app's listener, the main screen's 60-second poll and
 * UpdateLocationService. Signs in henry; each test moves the device to a spot of its own and counts
 * the stand-in's fixes there (GET /admin/locations).
 */
@RunWith(RobolectricTestRunner.class)
public class J24LocationTest {

	/**
	 * While GPS is off the NoGPS screen stays and its poll sends the newest fix; once GPS is back
	 * the screen leaves and later fixes still reach the server.
	 */
	@Test
	public void noGpsScreenWhileTheProviderIsOff() {
		mainScreen();
		double[] spot = spot();
		Host.fix(spot[0], spot[1]);
		Host.until("the listener's upload", () -> fixesAt(spot) == 1);
		LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// the device's task list, which the app reads while GPS is off: its own screen is in front
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(Host.app(), NoGPSActivity.class);
		shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		ActivityController<NoGPSActivity> screen = Robolectric.buildActivity(NoGPSActivity.class,
				Host.nextActivity(NoGPSActivity.class)).setup();
		screen.get().onBackPressed();
		Host.idle(200);
		assertFalse(screen.get().isFinishing());
		minute();
		Host.until("the poll's upload of the newest fix", () -> fixesAt(spot) >= 2);

		// the user turns GPS on in the settings and comes back
		screen.pause();
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		screen.resume();
		Host.until("NoGPSActivity to leave", screen.get()::isFinishing);
		screen.pause().stop().destroy();
		double[] later = { spot[0] + 0.05, spot[1] };
		Host.fix(later[0], later[1]);
		Host.until("the later fix's upload", () -> fixesAt(later) >= 1);
	}

	/** GPS off while no screen has set itself as the current one yet, as right after the app's start. */
	@Test
	public void gpsOffBeforeAnyScreenOpensTheNoGpsScreen() {
		LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(Host.app(), SplashActivity.class);
		shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		Host.app().getCurrentLocation(Host.app());
		assertNotNull(Host.nextActivity(NoGPSActivity.class));
	}

	@Test
	public void listenerAndPollUpload() throws Exception {
		ActivityController<ImportActivity> main = mainScreen();
		double[] spot = spot();
		Host.fix(spot[0], spot[1]);
		Host.until("the listener's upload", () -> fixesAt(spot) == 1);

		// the main screen was left for a moment (another app, a dialog)
		main.pause().resume();
		minute();
		Host.until("the poll's upload", () -> fixesAt(spot) == 2);
	}

	@Test
	public void updateLocationServiceUploadsEveryMinute() throws Exception {
		ActivityController<ImportActivity> main = mainScreen();
		Intent start = Host.nextService(UpdateLocationService.class);
		ServiceController<UpdateLocationService> service = Robolectric.buildService(UpdateLocationService.class, start).create()
				.startCommand(0, 1);
		Host.idle(200);
		// as Android does with a service that stopped itself
		if (shadowOf(service.get()).isStoppedBySelf())
			service.destroy();
		main.pause();
		double[] spot = spot();
		Host.fix(spot[0], spot[1]);
		Host.until("the listener's upload", () -> fixesAt(spot) == 1);

		minute();
		Host.until("the service's upload", () -> fixesAt(spot) == 2);
	}

	@Test
	public void pollWithoutNetworkSaysSo() {
		mainScreen();
		ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ShadowAlertDialog.reset();
		minute();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(Host.app().getString(R.string.please_check_internet), shadowOf(dialog).getMessage().toString());
	}

	/** The poll comes round while the last upload still runs: no false "check internet" dialog. */
	@Test
	public void pollWhileTheLastUploadRuns() {
		mainScreen();
		List<Runnable> held = new ArrayList<Runnable>();
		// a slow network: the main screen's and the timeline's uploads do not end within the minute
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			if (Arrays.stream(new Throwable().getStackTrace()).anyMatch(e -> (e.getClassName().endsWith("BaseActivity")
					|| e.getClassName().endsWith("TimeLineFragment")) && e.getMethodName().equals("updateLocationTask")))
				held.add(task);
			else
				AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		});
		try {
			ShadowAlertDialog.reset();
			// the main screen polls every minute, the timeline five minutes after its last fetch
			for (int i = 0; i < 11; i++) {
				minute();
				Host.idle(500);
			}
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog == null || !Host.app().getString(R.string.please_check_internet).equals(shadowOf(dialog).getMessage().toString()));
	}

	/** Signs henry in and opens the main screen as the tutorial's end does; waits for the timeline. */
	private static ActivityController<ImportActivity> mainScreen() {
		Host.signIn("henry");
		Intent intent = new Intent(Host.app(), ImportActivity.class).putExtra("goDirectToTimeline", true);
		ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class, intent).setup();
		Host.until("the timeline", () -> controller.get().getSupportFragmentManager().findFragmentByTag("TimeLineFragment") != null);
		Host.idle(500);
		return controller;
	}

	/** A spot in San Francisco no other run uses. */
	private static double[] spot() {
		long n = System.nanoTime() % 100000;
		return new double[] { 37.70 + n / 1e7, -122.45 - n / 1e7 };
	}

	/** Lets a minute pass on the device. */
	private static void minute() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
	}

	/** How many of henry's fixes the stand-in holds at the spot. */
	private static int fixesAt(double[] spot) {
		try {
			URL url = new URL("http://localhost:8765/admin/locations?user_id=" + Host.app().getProsimityUserId());
			JSONArray fixes = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("locations");
			int count = 0;
			for (int i = 0; i < fixes.length(); i++)
				if (Math.abs(fixes.getJSONArray(i).getDouble(0) - spot[0]) < 1e-9 && Math.abs(fixes.getJSONArray(i).getDouble(1) - spot[1]) < 1e-9)
					count++;
			return count;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
