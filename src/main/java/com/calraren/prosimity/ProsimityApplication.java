/*
 * Holds process-wide session state for the app, such as tokens, user and room ids, the chat
 * connection, cached lists and the last known location, which activities and services read and
 * write through getters and setters. Some setters also write their value into the default
 * SharedPreferences. onCreate prepares preferences, the local database, GPS updates and the image
 * loader before any of these are used. Location fixes come in through getCurrentLocation and the
 * LocationListener callbacks, and once a web access token is set each new fix is posted by a
 * background task. logout clears preferences, detaches listeners, sends offline presence and
 * restarts at the splash screen.
 */
package com.calraren.prosimity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.database.DBHelper;
import com.calraren.prosimity.models.ConnectionsPresenceModel;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.services.ChatConnectionService;
import com.calraren.prosimity.services.UpdateLocationService;
import com.calraren.prosimity.views.NoGPSActivity;
import com.calraren.prosimity.views.SplashActivity;
import com.calraren.prosimity.webservices.WSUpdateLocation;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * The class is its own LocationListener, so every requestLocationUpdates call here registers this
 * same instance, and removeListener's removeUpdates(this) cancels all of them at once.
 */
public class ProsimityApplication extends Application implements LocationListener {
    private String AUTHORIZATION_CODE = "";
    private String ACCESS_TOKEN = "";
    /**
     * Coordinates are kept as strings built with String.valueOf, so a latitude of 51.5 is stored
     * as "51.5". Both stay empty until the first fix arrives.
     */
    private String currentLatitude = "";
    private String currentLongitude = "";
    private String userId = "";
    private String roomId = "";
    private String roomAccessCode = "";
    private String roomName = "";
    private String WEB_ACCESS_TOKEN = "";
    private String userType = "";
    private String jabberId = "";

    private String lastModifiedTimeStamp = "";

    private DBHelper dbHelper;
    /**
     * The radius is held as a string and only replaced through setRadius. It is not persisted, so
     * a new process starts again at "8800".
     */
    private String radius = "8800";
    private SharedPreferences sharedPreferences;
    private ProfileModel loggedinUserProfile = new ProfileModel();
    private LocationManager manager;
    private Location currLocation;
    private boolean shoulNotify = true;
    private boolean isAppInBackgroun = false;
    /**
     * currentContext is whatever the last caller passed to setCurrentContext and is null right
     * after onCreate. lastContext is the snapshot taken when GPS is turned off, which
     * sendGPSBroadcast reads later.
     */
    private Context currentContext;
    private Context lastContext;

    private ImageLoader imageLoader;
    private ArrayList<ConnectionsPresenceModel> onlineConnections;
    private ArrayList<String> complementList;
    private ArrayList<ProfileModel> profileList;
    public boolean isAppInBackgroun() {
        return isAppInBackgroun;
    }

    public void setAppInBackground(boolean isAppInBackground) {
        this.isAppInBackgroun = isAppInBackground;
    }

    private String deviceUniqueId = "";

    private String userName = "";
    private int tutorialStep = 0;
    private XMPPConnection connection;
    private PacketListener listener;
    /**
     * An AsyncTask instance can run only once, so updateLocation swaps in a fresh instance after
     * this one has finished.
     */
    private UpdateLocationTask updateLocationTask;
    private boolean isVersionVerificationFirstTime = true;
    private boolean isVersionVerificationDialogNavigation = false;
    private boolean isFirstTimeContacts = true;
    private boolean isContactsLoaded = false;
    private boolean dontCallDestory = false;
    private boolean iscomplementSelectd;
    private boolean isFromPush = false;

    public boolean isDontCallDestory() {
        return dontCallDestory;
    }

    public void setDontCallDestory(boolean dontCallDestory) {
        this.dontCallDestory = dontCallDestory;
    }

    public boolean isIscomplementSelectd() {
        return iscomplementSelectd;
    }

    public void setIscomplementSelectd(boolean iscomplementSelectd) {
        this.iscomplementSelectd = iscomplementSelectd;
    }

    @Override
    public void onCreate() {
        deviceUniqueId = Util.deviceUniqueId(this);
        GoogleAnalyticsTracker.init(this);
        // This must run before any persisting setter such as setRoomId, because savePreferences
        // dereferences sharedPreferences without a null check.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        currentContext = null;
        dbHelper = new DBHelper(this);
        // An IOException from createDataBase is only logged, and startup still goes on to
        // openDataBase.
        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        dbHelper.openDataBase();

        /**
         * LOCATION RELATED CODE.
         */
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        /**
         * Request location updates every 10 minutes.
         */
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000, 250, this);

        // The task is created up front so that updateLocation can read its status on the very
        // first fix.
        updateLocationTask = new UpdateLocationTask();
        // Initialize the Image loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).threadPoolSize(5).threadPriority(8)
                .memoryCacheSize(15 * 1024 * 1024)
                .memoryCache(new FIFOLimitedMemoryCache(15 * 1024 * 1024))
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileCount(50)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .build();
        // The image loader is the library's singleton and must be initialised before any screen
        // calls getImageLoader. Its config gives a FIFO memory cache of 15 * 1024 * 1024 =
        // 15,728,640 bytes, a disc cache of at most 50 files and five loading threads.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    public void setProfileList(ArrayList<ProfileModel> profileList) {
        this.profileList = profileList;
    }

    public ArrayList<ProfileModel> getProfileList() {
        return profileList;
    }

    /**
     * Calling startService on a service that is already running sends it another start command; it
     * does not create a second instance.
     */
    public void startChatService() {
        Intent intent = new Intent(this, ChatConnectionService.class);
        startService(intent);
    }

    @Override
    public void onTerminate() {
        // Tears down in order: close the database, drop the notification keys, then stop
        // UpdateLocationService.
        super.onTerminate();

        if (dbHelper != null)
            dbHelper.close();

        /** Removing the notificaton preferences **/
        getSharedPreferences().edit().remove("notiType").commit();
        // Each key gets its own editor and a synchronous commit, so these removals are separate
        // disk writes done on the calling thread.
        getSharedPreferences().edit().remove("is_chat_noti").commit();
        getSharedPreferences().edit().remove("eventId").commit();
        getSharedPreferences().edit().remove("intent_message").commit();
        getSharedPreferences().edit().remove("intent_jabber_id").commit();
        getSharedPreferences().edit().remove("noti_user_name").commit();
        getSharedPreferences().edit().remove("noti_user_id").commit();
        stopService(new Intent(this, UpdateLocationService.class));
    }

    public String getAUTHORIZATION_CODE() {
        return AUTHORIZATION_CODE;
    }

    public void setAUTHORIZATION_CODE(String aUTHORIZATION_CODE) {
        AUTHORIZATION_CODE = aUTHORIZATION_CODE;
    }

    public String getACCESS_TOKEN() {
        return ACCESS_TOKEN;
    }

    public void setACCESS_TOKEN(String aCCESS_TOKEN) {
        ACCESS_TOKEN = aCCESS_TOKEN;
    }

    public String getCurrentLatitude() {
        return currentLatitude;
    }

    public String getCurrentLongitude() {
        return currentLongitude;
    }

    /**
     * The user id lives only in memory. Unlike the room and user type setters, setUserId does not
     * write it to preferences.
     */
    public String getProsimityUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWEB_ACCESS_TOKEN() {
        return WEB_ACCESS_TOKEN;
    }

    public void setWEB_ACCESS_TOKEN(String wEB_ACCESS_TOKEN) {
        WEB_ACCESS_TOKEN = wEB_ACCESS_TOKEN;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
        // Writes through to the "room_id" preference so the value outlives the process. The field
        // itself is not reloaded from preferences anywhere in this class.
        savePreferences("room_id", roomId);
    }

    public String getRoomAccessCode() {
        return roomAccessCode;
    }

    public void setRoomAccessCode(String roomAccessCode) {
        this.roomAccessCode = roomAccessCode;
        savePreferences("room_access_code", roomAccessCode);
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
        savePreferences("room_name", roomName);
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
        savePreferences("user_type", userType);
    }

    public String getJabberId() {
        return jabberId;
    }

    public void setJabberId(String jabberId) {
        this.jabberId = jabberId;
    }

    public ProfileModel getLoggedinUserProfile() {
        return loggedinUserProfile;
    }

    public void setLoggedinUserProfile(ProfileModel loggedinUserProfile) {
        this.loggedinUserProfile = loggedinUserProfile;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public String getLastModifiedTimeStamp() {
        return lastModifiedTimeStamp;
    }

    public void setLastModifiedTimeStamp(String lastModifiedTimeStamp) {
        this.lastModifiedTimeStamp = lastModifiedTimeStamp;
    }

    public void setTutorialStep(int tutorialStep) {
        this.tutorialStep = tutorialStep;
        // The step is stored as a string, so 3 becomes "3". Anyone reading "tutorial_step" must
        // use getString, not getInt.
        savePreferences("tutorial_step", String.valueOf(tutorialStep));
    }

    public int getTutorialStep() {
        return tutorialStep;
    }

    public void setShoulNotify(boolean shoulNotify) {
        this.shoulNotify = shoulNotify;
    }

    public boolean isShoulNotify() {
        return shoulNotify;
    }

    public boolean isFromPush() {
        return isFromPush;
    }

    public void setFromPush(boolean isFromPush) {
        this.isFromPush = isFromPush;
    }

    /**
     * Each overload opens its own editor and commits synchronously on the calling thread, and the
     * commit result is discarded.
     */
    public void savePreferences(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void savePreferences(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void savePreferences(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /** LOCATION RELATED CODE **/
    public void getCurrentLocation(Context mContext) {
        // With GPS off, the app only sends the user to NoGPSActivity when its own package owns the
        // top task and that screen is not already current. This keeps another app in the
        // foreground from being interrupted.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The passed context reads the task list, so currentContext may still be null here, as
            // it is right after onCreate.
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ComponentName componentInfo = activityManager.getRunningTasks(1).get(0).topActivity;
            String packageName = componentInfo.getPackageName();
            if (packageName.equals(mContext.getPackageName()) &&
                    !(currentContext instanceof NoGPSActivity)) {
                Intent intent = new Intent(mContext, NoGPSActivity.class);
                // NEW_TASK is needed because startActivity is called on the Application, not on an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        } else {
            try {
                // With GPS on, the cached GPS fix is used first. The request is then registered
                // again at 1,800,000 ms (30 minutes) and 1000 m; Android replaces the earlier
                // request from onCreate, since it uses the same listener and provider.
                currLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1800000, 1000, this);
                // if GPS Provider is not available then we can check
                // Network Provider
                if (currLocation == null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    currLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1800000,
                            1000, this);
                }
            } catch (Exception e) {
                // Any failure here is logged, and currLocation keeps whatever value it had before.
                e.printStackTrace();
            }
        }
        // currLocation may hold a fix from an earlier onLocationChanged. If it is still null, both
        // coordinate strings keep their previous values, which are empty at first.
        if (currLocation != null) {
            currentLatitude = String.valueOf(currLocation.getLatitude());
            currentLongitude = String.valueOf(currLocation.getLongitude());
        }
    }

    /**
     * Handling the linkedin errors; a 401 logs the user out
     **/
    public void handleLinkedinError(final Context context, String errorStatus, String errorMessage) {
        // A "401" status logs the user out. Any other non-empty status shows errorMessage in a
        // dialog titled with the app name, and an empty status does nothing.
        if (errorStatus.equalsIgnoreCase("401")) {
            logout(context);
        } else if (!TextUtils.isEmpty(errorStatus)) {
            Util.displayDialogNormalMessage(getString(R.string.app_name), errorMessage, context);
        }
    }

    public void logout(Context context) {
        /** Remove all the shared preferences and start the activity **/
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("linkedin_access_token");
        editor.remove("web_access_token");
        editor.remove("prosimity_user_id");
        // clear also wipes the values the persisting setters wrote, such as room_id, user_type and
        // tutorial_step, not just the three keys removed above.
        editor.clear();
        editor.commit();
        // Besides dropping the packet listener, this cancels every location registration for this
        // listener. No fixes arrive again until getCurrentLocation registers anew.
        removeListener();
        // Offline presence goes out on a background thread, because network I/O is not allowed on
        // the main thread.
        setPresenceOffline();
        Intent intent = new Intent(context, SplashActivity.class);
        // CLEAR_TASK combined with NEW_TASK empties the back stack, so SplashActivity becomes the
        // only activity and Back cannot return to a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Util.SHOULD_DISPLAY_DIALOG = true;
        context.startActivity(intent);
        stopService(new Intent(this, UpdateLocationService.class));
    }


    public void disconnectChat() {
    }

    public void setPresenceOffline() {
        // The empty Boolean array is never read by doInBackground. Plain execute runs the task on
        // AsyncTask's serial executor.
        new ChatDisconnectTask().execute(new Boolean[0]);
    }

    /**
     * Handling the ProsimityWebservice errors; these codes log the user out
     **/
    public void handleWSError(Context context, String errorCode) {

        // The codes are compared as strings. Only "200", "105" and "104" cause a logout here;
        // every other code is ignored.
        if (errorCode.equalsIgnoreCase("200") || errorCode.equalsIgnoreCase("105") || errorCode.equalsIgnoreCase("104")) {
            logout(context);
        }

    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public void setConnection(XMPPConnection connection) {
        this.connection = connection;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public DBHelper getDbHelper() {
        return dbHelper;
    }

    public void setDbHelper(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    public ArrayList<String> getComplementList() {
        return complementList;
    }

    public void setComplementList(ArrayList<String> complementList) {
        this.complementList = complementList;
    }

    public void removeListener() {
        // The packet listener is detached only when both it and the connection exist, but location
        // updates are always removed.
        if (connection != null && listener != null)
            connection.removePacketListener(listener);
        manager.removeUpdates(this);
    }

    public ArrayList<ConnectionsPresenceModel> getOnlineConnections() {
        return onlineConnections;
    }

    public void setCurrentContext(Context currentContext) {
        this.currentContext = currentContext;
    }

    public Context getCurrentContext() {
        return currentContext;
    }

    /**
     * LOCATION CHAGES CODE
     */

    @Override
    public void onLocationChanged(Location location) {
        // Every non-null fix updates the coordinates. It is uploaded only when WEB_ACCESS_TOKEN is
        // non-empty, which requires setWEB_ACCESS_TOKEN to have been called first.
        if (location != null) {
            currLocation = location;
            currentLatitude = String.valueOf(location.getLatitude());
            currentLongitude = String.valueOf(location.getLongitude());
            if (!TextUtils.isEmpty(WEB_ACCESS_TOKEN)) {
                updateLocation();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // lastContext is recorded even when currentContext is null, so a later enable broadcast
        // reflects what was on screen when GPS went off.
        lastContext = currentContext;
        if (currentContext != null && !(currentContext instanceof NoGPSActivity)) {
            Intent intent = new Intent(currentContext, NoGPSActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Turning a provider back on only broadcasts. Screens that listen for
        // "gps_broadcast_listener" decide what to do next.
        sendGPSBroadcast();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private void updateLocation() {
        // Without a network nothing is sent and the fix is not queued. PENDING runs the existing
        // task and FINISHED replaces it, while RUNNING starts nothing, so at most one upload is in
        // flight at a time.
        if (Util.isNetworkAvailable(this)) {
            if (updateLocationTask.getStatus() == AsyncTask.Status.PENDING) {
                // The thread pool executor keeps this upload from waiting behind tasks on the
                // serial executor, such as ChatDisconnectTask.
                updateLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (updateLocationTask.getStatus() == AsyncTask.Status.FINISHED) {
                updateLocationTask = new UpdateLocationTask();
                updateLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Sends the current location to the web service.
     */
    private class UpdateLocationTask extends AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {

        /**
         * These start empty, so if the web service call throws, onPostExecute compares against
         * empty strings and the success branch is not taken.
         */
        private String message = "";
        private WSUpdateLocation wsUpdateLocation;
        private String wsResult = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<UsersAroundLocationModel> doInBackground(Void... arg0) {
            try {
                // The service object is built from currentContext at run time, which is whichever
                // context was last registered through setCurrentContext.
                wsUpdateLocation = new WSUpdateLocation(currentContext);
                wsUpdateLocation.executeService();
                wsResult = wsUpdateLocation.getWsStatus();
                message = wsUpdateLocation.getStatusMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<UsersAroundLocationModel> result) {
            /** Location updated. **/
            if (wsResult.equalsIgnoreCase("200") && message.equalsIgnoreCase("SUCCESS")) {
            }
        }
    }

    private void sendGPSBroadcast() {
        Intent intent = new Intent();
        // The "splash" extra is added only if the splash screen was showing when GPS was disabled,
        // so receivers can tell that case apart. The broadcast is sent with no target component.
        if (lastContext instanceof SplashActivity) {
            intent.putExtra("splash", "splash");
        }
        intent.setAction("gps_broadcast_listener");
        sendBroadcast(intent);
    }

    /**
     * The version verification flags live only in memory, so they return to their defaults in a
     * new process.
     */
    public boolean isVersionVerificationFirstTime() {
        return isVersionVerificationFirstTime;
    }

    public void setVersionVerificationFirstTime(boolean isVersionVerificationFirstTime) {
        this.isVersionVerificationFirstTime = isVersionVerificationFirstTime;
    }

    public boolean isVersionVerificationDialogNavigation() {
        return isVersionVerificationDialogNavigation;
    }

    public void setVersionVerificationDialogNavigation(boolean isVersionVerificationDialogNavigation) {
        this.isVersionVerificationDialogNavigation = isVersionVerificationDialogNavigation;
    }

    private class ChatDisconnectTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... arg0) {
            // Offline presence is sent only over a connection that is currently connected.
            // Otherwise the task does nothing.
            if (connection != null && connection.isConnected())
                Util.sendOfflinePresence(ProsimityApplication.this, Presence.Type.unavailable, "Offline", 0);
            return null;
        }

    }

    /**
     * The contact flags are in memory only and are not touched by logout; they keep their values
     * until set again.
     */
    public boolean isFirstTimeContacts() {
        return isFirstTimeContacts;
    }

    public void setFirstTimeContacts(boolean isFirstTimeContacts) {
        this.isFirstTimeContacts = isFirstTimeContacts;
    }

    public boolean isContactsLoaded() {
        return isContactsLoaded;
    }

    public void setContactsLoaded(boolean isContactsLoaded) {
        this.isContactsLoaded = isContactsLoaded;
    }
}
