/*
 * Handles GCM callbacks for the app. On registration it stores the id and, on a worker thread,
 * registers the user with the server once a location is known, then opens the import screen or
 * returns to the splash screen. Incoming messages are sorted by their "type" extra. Each branch
 * copies the sender data into instance fields, which sendLocalNotification, showNotificationDialog
 * and broadCastConnection then read, so those fields must be set before those calls. Local
 * notifications first write the type and ids to application preferences, while foreground
 * connections become a broadcast and foreground events open a dialog.
 */
package com.calraren.prosimity;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.calraren.prosimity.common.Config;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.views.DialogActivity;
import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.NewImportActivity;
import com.calraren.prosimity.views.SplashActivity;
import com.calraren.prosimity.views.TutorialTimeLineActivity;
import com.calraren.prosimity.webservices.WSEnterRoom;
import com.calraren.prosimity.webservices.WSRegistration;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.List;

/**
 * Receives GCM registration results and push messages and turns the
 * messages into notifications, broadcasts or dialogs.
 */
public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Assigned in onMessage and used by sendLocalNotification, so it stays null for any path that
	 * has not passed through onMessage.
	 */
	private ProsimityApplication application;
    private static final String TAG = "GCMIntentService";
    private Context mContext;
    /**
     * These fields keep the last message's values across messages, so a branch that does not set
     * one leaves an earlier value in place, and sendLocalNotification still saves that value to
     * preferences.
     */
    private String name = "", userId = "", eventId = "", eventReminderId = "";
    private String jabberId = "";
    private String message = "";
    /**
     * Running count passed to setNumber; it grows by one per local notification for as long as
     * this service instance lives.
     */
    private int noOfMesages = 0;
    private EnterRoomTask enterRoomTask;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Kept in the static Config field so other code can read the registration id without
        // another callback.
        Config.GCM_RegisterId = registrationId;
        
        mContext = context;
        
        // Server registration runs only when the network is up; otherwise the id is stored but the
        // server is not told.
        registerUser(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	
        application = (ProsimityApplication) getApplicationContext();

        Log.v(TAG, "OnMessage : " + intent.getExtras().toString());
        try {
            // Display the received message as a notification in the
            // notification bar of the phone, depending on its type.
            int typeNo = 0;
            if (intent.getExtras() != null) {
                // When the payload is absent, "Message Received" becomes the notification text.
                message = intent.getExtras().getString("data.payload",
                        "Message Received");
                String type = intent.getExtras().getString("type", "");
                // Types match case-insensitively; an empty or unknown type reaches the final else
                // with typeNo 0.
                if (type.equalsIgnoreCase("connection")) {
                    typeNo = 1;
                    name = intent.getExtras().getString("Name", "__");
                    userId = intent.getExtras().getString("User_ID");
                    // In the foreground the open screens get a broadcast instead of a
                    // notification; in the background the user gets a notification.
                    if (isAppRunning()) {
                        // app is in foreground
                        broadCastConnection();
                    } else {
                        // app is in background
                        sendLocalNotification(context, typeNo, message);
                    }

                } else if (type.equalsIgnoreCase("chat")) {
                    typeNo = 2;
                    name = intent.getExtras().getString("Name", "__");
                    userId = intent.getExtras().getString("user_ID");
                    jabberId = intent.getExtras().getString("Jabber_ID");
            		// Set before the notification is posted, so the flag is already stored when
            		// the user taps it.
            		application.savePreferences("notification_msg", true);
                    sendLocalNotification(context, typeNo, message);

                } else if (type.equalsIgnoreCase("acceptance")) {
                    typeNo = 3;
                    userId = intent.getExtras().getString("user_ID");
                    sendLocalNotification(context, typeNo, message);

                } else if (type.equalsIgnoreCase("event")) {
                    typeNo = 4;
                    userId = intent.getExtras().getString("user_ID");
                    eventId = intent.getExtras().getString("event_id");
                    // Event messages are dropped silently when no user id is known.
                    if (application.getProsimityUserId().length() > 0) {
                        if (isAppRunning()) {
                            // app is in foreground
                            showNotificationDialog(context);
                        } else {
                            // app is in background
                            sendLocalNotification(context, typeNo, message);
                        }
                    }
                } else if (type.equalsIgnoreCase("activation")) {
                    typeNo = 5;
                    SharedPreferences preferences = application.getSharedPreferences();
                    // A missing key counts as active. Only a change from inactive to active
                    // notifies: the flag is set to true first, so a second activation message
                    // shows nothing.
                    boolean isLocationActive = preferences.getBoolean(
                            "is_location_active", true);
                    if (!isLocationActive) {
                        application.savePreferences("is_location_active", true);
                        sendLocalNotification(context, typeNo, message);
                    }

                } else if (type.equalsIgnoreCase("event_reminder")) {
                    typeNo = 6;
                    eventReminderId = intent.getExtras().getString("event_id");
                    // Reminders carry no user id, so the stored own user id is used.
                    userId = application.getSharedPreferences().getString("prosimity_user_id", "");
                    sendLocalNotification(context, typeNo, message);

                } else {
                    // With typeNo 0 no notiType is saved, and the notification just opens the
                    // splash screen.
                    sendLocalNotification(context, typeNo, message);
                }
            }
        } catch (Exception e) {
            // Any failure while handling a message, including a non-numeric event id, is logged
            // and the message is lost.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Context context, String errorId) {
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    private void showNotificationDialog(Context context) {
        Intent notificationIntent = new Intent(context, DialogActivity.class);
        notificationIntent.putExtra("userID", userId);
        notificationIntent.putExtra("eventId", eventId);
        notificationIntent.putExtra("message", message.trim());
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(notificationIntent);
    }

    /**
     * Returns true if any running process with the app's package name has foreground importance;
     * the process name is compared exactly.
     */
    public boolean isAppRunning() {
        boolean retval = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && procInfos.get(i).processName.equals("com.calraren.prosimity")) {
                retval = true;
            }
        }
        return retval;
    }

    private void sendLocalNotification(Context context, int type, String msg) {

    	// The splash screen is the default target; only activation (type 5) replaces it with the
    	// tutorial timeline.
    	Intent i = new Intent(this, SplashActivity.class);
    	
        // The type and ids go into preferences before the notification is built, so they are there
        // when it is opened.
        if(type == 1) {// connection
            application.savePreferences("notiType", 1);
        } else if(type == 2) {//chat
            application.savePreferences("notiType", 2);
            application.savePreferences("is_chat_noti", true);
            
        } else if(type == 3) {//acceptance
            application.savePreferences("notiType", 3);
        } else if(type == 4) {//event
            application.savePreferences("notiType", 4);
            application.savePreferences("eventId", eventId);
            application.savePreferences("intent_message", msg);
        } else if(type == 5) {//activation
            i = new Intent(context, TutorialTimeLineActivity.class);
        	i.putExtra("tutorial_step", application.getTutorialStep());
        	i.putExtra("goDirectToTimeline", false);
        } else if(type == 6) {//event reminder
            application.savePreferences("notiType",  6);
            application.savePreferences("eventId", eventReminderId);
            application.savePreferences("intent_message", msg);
        }
        // Saved for every type, including 0 and 5, so stale values from earlier messages may be
        // written.
        application.savePreferences("noti_user_id", userId);        
        application.savePreferences("intent_jabber_id", jabberId);
        application.savePreferences("noti_user_name", name);       
        
        // NEW_TASK with CLEAR_TASK starts the target on a fresh task, dropping any activities the
        // app already had open.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        PendingIntent pIntent;
        // Acceptance uses request code 0 and updates the extras of a matching intent. The others
        // fire only once, each with a request code of its own so that every notification opens.
        if(type == 3) pIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        else pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_ONE_SHOT);

        // The pre-increment makes the first notification show 1, the second 2, and so on.
        Notification noti = new NotificationCompat.Builder(this)
        .setTicker(msg)
        .setContentTitle("PROsimity")
        .setContentText(msg)
        .setNumber(++noOfMesages)
        .setSmallIcon(R.drawable.noti_icon)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
        .setContentIntent(pIntent).build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification once the user taps it.
        noti.flags |= Notification.FLAG_AUTO_CANCEL ;
        // hide the notification after its selected
        if(type == 2) {
            // one notification per chat partner, keyed by the last part of the jabber id
            int notificationId = 0;
            try {
                // The numeric suffix picks the id, e.g. "user_42" gives 42, so a partner's later
                // messages replace their earlier one. A null or non-numeric id throws, is caught
                // here, and falls back to id 0.
                String[] ids = jabberId.split("_");
                notificationId = Integer.parseInt(ids[ids.length-1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notificationManager.notify(notificationId, noti);
        } else if(type == 4) {
            int notificationId = 0;
            // The event id becomes the notification id, so each event keeps its own entry; an
            // empty id uses 0.
            if (!TextUtils.isEmpty(eventId)) {
                notificationId = Integer.parseInt(eventId);
            }
            notificationManager.notify(notificationId, noti);
        } else notificationManager.notify(0, noti);
    }

    private void broadCastConnection() {

        // Listeners registered for the "noti_connection_listener" action receive the sender's name
        // and user id.
        Intent i = new Intent();
        i.setAction("noti_connection_listener");
        i.putExtra("connection_name", name);
        i.putExtra("connection_userid", userId);
        sendBroadcast(i);

    }

    private void broadCastProfile() {

        // Same pattern as broadCastConnection, under the "noti_profile_listener" action and with
        // only the user id.
        Intent i = new Intent();
        i.setAction("noti_profile_listener");
        i.putExtra("profile_user_id", userId);
        sendBroadcast(i);

    }

    private void registerUser(final Context context, final String regID) {

        if (Util.isNetworkAvailable(context)) {
            
        	try {
				// The web service call runs on its own thread, off the thread that delivered the
				// callback.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ProsimityApplication application = (ProsimityApplication) context.getApplicationContext();
						// registration needs a known location
						if(TextUtils.isEmpty(application.getCurrentLatitude()) || TextUtils.isEmpty( application.getCurrentLongitude()) ||
								application.getCurrentLatitude().equalsIgnoreCase("0.0") || application.getCurrentLongitude().equalsIgnoreCase("0.0")) {
						} else {
							WSRegistration wsRegistration = new WSRegistration(context);
							wsRegistration.executeService(regID);
							String wsResult = wsRegistration.getWsStatus();
							String message = wsRegistration.getStatusMessage();
							// Success needs both the status "200" and the message "SUCCESS", each
							// compared case-insensitively.
							if(wsResult.equalsIgnoreCase("200") && message.equalsIgnoreCase("SUCCESS")) {
								// Session values that the application object holds are written to
								// preferences for later reads.
								application.savePreferences("web_access_token", application.getWEB_ACCESS_TOKEN());
								application.savePreferences("prosimity_user_id", application.getProsimityUserId());
								application.savePreferences("prosimity_user_type", application.getUserType());
								application.savePreferences("user_jabber_id", application.getJabberId());
								application.savePreferences("ws_last_modified_timestamp", application.getLastModifiedTimeStamp());
								
								// A member outside the active regions goes to NewImportActivity, which shows the location limit.
								Intent intent = new Intent(context, application.getSharedPreferences().getBoolean("is_location_active", true)
										? ImportActivity.class : NewImportActivity.class);
								intent.putExtra("gotoTimeline", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								// A stored room access code makes the app enter that room before
								// the next screen opens.
								String room_access_code = application.getSharedPreferences().getString("room_access_code", "");
								if (room_access_code != null && !room_access_code.equals("")) {
									enterRoom(application);
								}
								
								context.startActivity(intent);
								
							} else {
								// On failure it asks for the location again and returns to the
								// splash screen.
								application.getCurrentLocation(context);
								Intent intent = new Intent(context, SplashActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						}
					}
				}).start();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
        
        }

    }

    /**
     * Builds a new task on each call and runs it only when the network is up; otherwise it shows
     * the no-internet dialog.
     */
    private void enterRoom(ProsimityApplication application) {
        enterRoomTask = new EnterRoomTask();
        if (Util.isNetworkAvailable(application)) {
            if (enterRoomTask.getStatus() == AsyncTask.Status.PENDING) {
                enterRoomTask.execute();
            } else if (enterRoomTask.getStatus() == AsyncTask.Status.FINISHED) {
            	enterRoomTask = new EnterRoomTask();
                enterRoomTask.execute();
            }
        } else {
            Util.displayDialog(getString(R.string.app_name),
                    getString(R.string.please_check_internet), application,
                    false);
        }
    }

    /*
     * Enter room Asyntask.
     */
    private class EnterRoomTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Calls the enter-room web service off the main thread; its Boolean result is not used
         * after the call.
         */
        private WSEnterRoom wsEnterRoom;
        private ProgressDialog progressDialog;
        final ProsimityApplication application = (ProsimityApplication) getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created in onPreExecute, so the service object exists before doInBackground uses it.
            wsEnterRoom = new WSEnterRoom(application);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return wsEnterRoom.executeService();
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }
}
