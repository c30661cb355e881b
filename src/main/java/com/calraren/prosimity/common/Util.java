package com.calraren.prosimity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.R;
import com.calraren.prosimity.xmpp.XmppListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

/**
 * Static helpers shared by the screens, services and web services: dialogs, fonts, keyboard,
 * network check, dates and the chat (XMPP) connection.
 */
public class Util {

	private static final String TAG = "Util";

	/** One-shot flag: show the "logged out" dialog on the next SplashActivity. */
	public static boolean SHOULD_DISPLAY_DIALOG = false;

	/** Asset fonts. The files are copies of DejaVu Sans (see assets/fonts/LICENSE-DejaVu.txt). */
	private static final String FONT_REGULAR = "fonts/Regular.ttf";
	private static final String FONT_SEMIBOLD = "fonts/SemiBold.ttf";
	private static final String FONT_LIGHT = "fonts/Light.ttf";

	private static Typeface typefaceRegular;
	private static Typeface typefaceSemiBold;
	private static Typeface typefaceLight;

	/** The application, kept by deviceUniqueId (ProsimityApplication.onCreate calls it first). */
	private static Context applicationContext;

	/** Failure text of the last chatConnection, "" after a success. */
	private static String failMessage = "";

	/**
	 * A stable id of this device: ANDROID_ID, or, when the device has none, a random id kept in
	 * the preferences file "device".
	 */
	public static String deviceUniqueId(Context context) {
		applicationContext = context.getApplicationContext();
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = preferences.getString("device_unique_id", "");
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString();
				preferences.edit().putString("device_unique_id", id).commit();
			}
		}
		return id;
	}

	/**
	 * True when there is a connected network. A null context (detached fragment) gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Shows an alert with an OK button. It may be called from any thread and with any context: the
	 * dialog is shown on the UI thread, over the given activity, or over the current activity of
	 * the application when the context is not an activity. When finishActivity is true, OK also
	 * finishes that activity.
	 */
	public static void displayDialog(final String title, final String message, final Context context,
			final boolean finishActivity) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final Activity activity = getDialogActivity(context);
				if (activity == null) {
					Log.w(TAG, "No activity to show the dialog: " + title + " - " + message);
					return;
				}
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (finishActivity) {
									activity.finish();
								}
							}
						}).show();
			}
		});
	}

	/**
	 * Shows an alert with an OK button that does nothing else (same rules as displayDialog).
	 */
	public static void displayDialogNormalMessage(String title, String message, Context context) {
		displayDialog(title, message, context, false);
	}

	/**
	 * Tells the user that the server could not be reached. Called by WebService on its worker
	 * threads, so there is no context: the dialog goes over the current activity.
	 */
	public static void displayConnectionTimeout() {
		if (applicationContext == null) {
			return;
		}
		displayDialogNormalMessage(applicationContext.getString(R.string.app_name),
				applicationContext.getString(R.string.try_after_sometime), applicationContext);
	}

	private static void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	private static Activity getDialogActivity(Context context) {
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			return (Activity) context;
		}
		Context application = context != null ? context.getApplicationContext() : applicationContext;
		if (application instanceof ProsimityApplication) {
			Context current = ((ProsimityApplication) application).getCurrentContext();
			if (current instanceof Activity && !((Activity) current).isFinishing()) {
				return (Activity) current;
			}
		}
		return null;
	}

	/**
	 * A progress dialog that is not shown yet; callers show and dismiss it.
	 */
	public static ProgressDialog getProgressDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		return progressDialog;
	}

	public static Typeface getTypefaceRegular(Context context) {
		if (typefaceRegular == null) {
			typefaceRegular = Typeface.createFromAsset(context.getAssets(), FONT_REGULAR);
		}
		return typefaceRegular;
	}

	public static Typeface getTypefaceSemiBold(Context context) {
		if (typefaceSemiBold == null) {
			typefaceSemiBold = Typeface.createFromAsset(context.getAssets(), FONT_SEMIBOLD);
		}
		return typefaceSemiBold;
	}

	public static Typeface getTypefaceLight(Context context) {
		if (typefaceLight == null) {
			typefaceLight = Typeface.createFromAsset(context.getAssets(), FONT_LIGHT);
		}
		return typefaceLight;
	}

	/**
	 * Walks the view tree: touching any view that is not an EditText hides the soft keyboard.
	 */
	public static void setupUI(View view, final Activity activity) {
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(activity);
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setupUI(((ViewGroup) view).getChildAt(i), activity);
			}
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		if (inputMethodManager != null && focus != null) {
			inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Sizes the list to the full height of all its rows, as DetailProfileFragment does for its own
	 * lists.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		DetailProfileFragment.setListViewHeightBasedOnChildren(listView);
	}

	/**
	 * Calendar days from "from" to "to", times of day ignored: 1 when "from" was yesterday,
	 * negative when it lies in the future.
	 */
	public static long daysBetween(Calendar from, Calendar to) {
		Calendar start = (Calendar) from.clone();
		Calendar end = (Calendar) to.clone();
		for (Calendar calendar : new Calendar[] { start, end }) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
		return Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / (24d * 60 * 60 * 1000));
	}

	/**
	 * Date label of a local "yyyy-MM-dd HH:mm:ss.S" time, e.g. "Mon, Jan 5". An unreadable time
	 * is returned as it is.
	 */
	public static String getAlteredTime(String time) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US).parse(time);
			return new SimpleDateFormat("EEE, MMM d", Locale.US).format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return time;
		}
	}

	/**
	 * "H:m[:s]" in 24-hour form to 12-hour text: "14:5:00" gives "2:05 PM", "00:30:00" gives
	 * "12:30 AM". Hours and minutes may come without leading zeros.
	 */
	public static String Convert24to12(String time) {
		String[] parts = time.trim().split(":");
		int hours = Integer.parseInt(parts[0].trim());
		int minutes = Integer.parseInt(parts[1].trim());
		int hours12 = hours % 12 == 0 ? 12 : hours % 12;
		return String.format(Locale.US, "%d:%02d %s", hours12, minutes, hours < 12 ? "AM" : "PM");
	}

	/**
	 * True when date a is before date b; both are "yyyy-MM-dd HH:mm:ss.S" in the same zone.
	 */
	public static boolean compareDates(String a, String b) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
		try {
			return format.parse(a).before(format.parse(b));
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Local time of a chat message, "dd:MM:yyyy HH:mm:ss.SSS". ChatMessagesAdapter splits it on ':'
	 * and reads " HH:mm:ss" from characters 4 to 13 of "yyyy HH:mm:ss.SSS".
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat("dd:MM:yyyy HH:mm:ss.SSS", Locale.US).format(new Date());
	}

	/**
	 * Sends the own presence on the chat connection, if it is connected.
	 */
	public static void sendPresence(ProsimityApplication application, Presence.Type type, String status,
			int priority) {
		XMPPConnection connection = application.getConnection();
		if (connection != null && connection.isConnected()) {
			Presence presence = new Presence(type);
			presence.setStatus(status);
			presence.setPriority(priority);
			connection.sendPacket(presence);
		}
	}

	/**
	 * Sends the "offline" presence; the callers disconnect afterwards when they need to.
	 */
	public static void sendOfflinePresence(ProsimityApplication application, Presence.Type type, String status,
			int priority) {
		sendPresence(application, type, status, priority);
	}

	/**
	 * Connects and logs in to the chat server (blocking, never on the UI thread). The account is
	 * the user's jabber id and its password is the same jabber id (see Config). On success the
	 * XmppListener packet listener (messages only) and roster listener are attached, the
	 * connection is handed to the application, available presence is sent, and true is returned.
	 * On failure the reason is kept for getFailMessage() and false is returned. Callers (contacts
	 * menu, timeline, chat) may run at the same time: they take turns, and one that finds the
	 * application's connection up returns true, since a second login of the same user would make
	 * the server drop the first.
	 */
	public static synchronized boolean chatConnection(Context context) {
		failMessage = "";
		XMPPConnection connection = null;
		try {
			ProsimityApplication application = (ProsimityApplication) context.getApplicationContext();
			if (application.getConnection() != null && application.getConnection().isConnected())
				return true;
			ConnectionConfiguration configuration = new ConnectionConfiguration(Config.CHAT_HOST,
					Config.CHAT_PORT, context.getString(R.string.JID_STR));
			configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			configuration.setSASLAuthenticationEnabled(true);
			configuration.setSendPresence(false);
			// The callers connect again themselves when they find the connection down; Smack's own
			// reconnect would log in a second time next to theirs.
			configuration.setReconnectionAllowed(false);
			connection = new XMPPConnection(configuration);
			connection.connect();

			XmppListener xmppListener = new XmppListener(application);
			connection.addPacketListener(xmppListener.listener, new PacketTypeFilter(Message.class));
			connection.login(application.getJabberId(), application.getJabberId());
			connection.getRoster().addRosterListener(xmppListener.rosterListener);

			application.setListener(xmppListener.listener);
			application.setConnection(connection);
			sendPresence(application, Presence.Type.available, "Online", 24);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			failMessage = e.toString();
			if (connection != null && connection.isConnected()) {
				connection.disconnect();
			}
			return false;
		}
	}

	public static String getFailMessage() {
		return failMessage;
	}

	/**
	 * versionCode of the installed app, 0 when it cannot be read.
	 */
	public static int getApplicationVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Device name with the Android API level, e.g. "Google Pixel 7 (35)".
	 */
	public static String getDeviceNameWithCode(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.VERSION.SDK_INT + ")";
	}
}
