/*
 * Runs a one-to-one XMPP chat screen with a single contact, built only through newInstance because
 * every lifecycle method dereferences targetUserModel. onCreateView loads the stored history from
 * DBHelper into chatMessages, hands that list to ChatMessagesAdapter and clears the contact's
 * unread count. One BroadcastReceiver, registered in onStart and removed in onStop, either records
 * the contact's presence or reloads the history when a chat broadcast arrives. A tap on send goes
 * through onClick, which sends at once when a connection exists; otherwise SendMessageTask
 * connects first, and a push message goes out too when the roster shows the contact as
 * unavailable.
 */
package com.calraren.prosimity.fragments;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.adapters.ChatMessagesAdapter;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.database.DBHelper;
import com.calraren.prosimity.models.ConnectionsPresenceModel;
import com.calraren.prosimity.models.DBChatHistoryModel;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSActivityLog;
import com.calraren.prosimity.webservices.WSSendPushMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();

    private ListView lvMessages;
    private EditText etMessage;
    private Button bvSend;
    private TextView tvTargetName;
    private LinearLayout llSend;
    private DBContactsModel targetUserModel;
    private DBChatHistoryModel chatHistoryModel;
    private ArrayList<DBChatHistoryModel> chatMessages;
    private ChatMessagesAdapter chatMessagesAdapter;
    private ProsimityApplication application;
    private XMPPConnection connection;
    private DBHelper dbHelper;
    /**
     * Holds the last outgoing XMPP message; sendMessage replaces it on every send.
     */
    private Message msg;
    /**
     * These three presence fields are written only by the receiver when a PRESENCE_ACTION
     * broadcast concerns the target contact.
     */
    private boolean isOnline = false;
    private String presenceType = "";
    private String presenceStatus = "";
    private RelativeLayout layout;
    private boolean isTargetLoggedin;
    /**
     * Set in onResume to whether the roster currently reports the target as available.
     */
    boolean isFirstTime = false;

    private String currentUserName = "", targetUserName = "";
    /**
     * Set by onStop while the fragment is visible, so the next visible onResume shows the version
     * dialog.
     */
    private boolean isVersionVerificationRequired = false;

    /**
     * Handles both registered actions: PRESENCE_ACTION updates the presence fields, and any other
     * action ("chat_listener") reloads the conversation from the database. Every exception is
     * caught and printed, so a failure part way stops the rest of the refresh silently.
     */
    private BroadcastReceiver mreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("PRESENCE_ACTION")) {
                    Bundle bundle = intent.getExtras();
                    String comingId = bundle.getString("user_jabber_id");
                    // Strips the XMPP resource so only the bare address is compared, e.g.
                    // "alice@example/phone" becomes "alice@example".
                    if (comingId.contains("/")) {
                        comingId = comingId.split("/")[0];
                    }
                    // The target's full address is its jabber ID plus "@" plus the JID_STR
                    // resource, compared without regard to case.
                    if (comingId
                            .equalsIgnoreCase(targetUserModel.getJabberId() + "@"
                                    + getString(R.string.JID_STR))) {

                        isOnline = intent.getBooleanExtra("user_availability",
                                false);
                        presenceType = bundle.getString("user_presence_type");
                        presenceStatus = bundle.getString("user_status");
                    }
                } else {

                    // The notification id is the target user id parsed as an int, e.g. "42"
                    // cancels notification 42. A non-numeric id throws NumberFormatException,
                    // which the outer catch absorbs, so the history reload below is skipped.
                    if ((targetUserModel != null)
                            && !TextUtils.isEmpty(targetUserModel.getTargetUserId())) {
                        NotificationManager manager = (NotificationManager) getActivity()
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(Integer
                                .parseInt(targetUserModel.getTargetUserId()));
                    }
                    // Uses the same 0 and 10L arguments as onCreateView, with both IDs lowercased
                    // to match how rows are looked up.
                    ArrayList<DBChatHistoryModel> chatHistoryModelList = dbHelper
                            .getChatHistory(
                                    application.getJabberId().toLowerCase(),
                                    targetUserModel.getJabberId().toLowerCase(),
                                    0, 10L);
                    // A null or empty result leaves the current list as it is, so messages already
                    // on screen are not cleared. The list is changed in place, so the reference
                    // given to the adapter stays the one being updated.
                    if ((chatHistoryModelList != null)
                            && (chatHistoryModelList.size() > 0)) {
                        chatMessages.clear();
                        chatMessages.addAll(chatHistoryModelList);
                    }
                    chatMessagesAdapter.notifyDataSetChanged();
                    setMessageHint();
                    // The conversation is now on screen, so its unread count is reset before the
                    // activity's total badge is recomputed.
                    dbHelper.setCountZero(application.getJabberId()
                                    .toLowerCase(),
                            targetUserModel.getJabberId().toLowerCase());
                    ((BaseActivity) getActivity())
                            .setTotalCountDisplay(dbHelper.getTotalCount(application
                                    .getJabberId()));
                    lvMessages.smoothScrollToPosition(chatMessagesAdapter
                            .getCount());

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without a parent, so the layout's root params come from the XML alone.
        View view = inflater.inflate(R.layout.fragment_chat_layout, null);
        ((BaseActivity) getActivity()).setDefaultActionbar();
        ((BaseActivity) getActivity()).changeTitle(null);

        GoogleAnalyticsTracker.sendTrackingEvent("InAppScreen", "ScreenLoaded", "Chat",null);

        Util.hideSoftKeyboard(getActivity());
        // Opening the chat dismisses any pending notification for this contact, using the same
        // numeric-id rule as the receiver.
        if ((targetUserModel != null)
                && !TextUtils.isEmpty(targetUserModel.getTargetUserId())) {
            NotificationManager manager = (NotificationManager) getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(Integer.parseInt(targetUserModel.getTargetUserId()));
        }

        etMessage = (EditText) view.findViewById(R.id.fragment_chat_et_message);
        bvSend = (Button) view.findViewById(R.id.fragment_chat_bv_send);
        llSend = (LinearLayout) view.findViewById(R.id.fragment_chat_ll_send);
        tvTargetName = (TextView) view
                .findViewById(R.id.fragment_chat_tv_target_name);
        lvMessages = (ListView) view.findViewById(R.id.fragment_chat_lv_messages);
        layout = (RelativeLayout) view.findViewById(R.id.fragment_chat_rel_main);
        chatMessages = new ArrayList<>();

        application = (ProsimityApplication) getActivity()
                .getApplicationContext();
        connection = application.getConnection();
        dbHelper = application.getDbHelper();
        // Replaces the empty list created just above; the adapter is built from this database
        // result.
        chatMessages = dbHelper.getChatHistory(application.getJabberId().trim()
                        .toLowerCase(), targetUserModel.getJabberId().trim().toLowerCase(),
                0, 10L);
        // Set the count zero for that user.
        dbHelper.setCountZero(application.getJabberId().toLowerCase(),
                targetUserModel.getJabberId().toLowerCase());

        ((BaseActivity) getActivity()).setTotalCountDisplay(dbHelper
                .getTotalCount(application.getJabberId()));

        chatMessagesAdapter = new ChatMessagesAdapter(this, chatMessages);
        lvMessages.setAdapter(chatMessagesAdapter);
        chatMessagesAdapter.notifyDataSetChanged();
        // Jumps straight to the newest message, the last index.
        lvMessages.setSelection(chatMessagesAdapter.getCount() - 1);

        // The contact's name is shown uppercased and underlined because tapping it opens their
        // profile in onClick.
        SpannableString content = new SpannableString(targetUserModel.getName()
                .toUpperCase());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tvTargetName.setText(content);

        setMessageHint();

        int count = application.getDbHelper().getTotalCount(
                application.getJabberId());
        ((BaseActivity) getActivity()).setTotalCountDisplay(count);


        bvSend.setOnClickListener(this);
        llSend.setOnClickListener(this);
        tvTargetName.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {

        // Refreshes the user's own availability whenever the screen resumes on a live connection.
        if ((connection != null) && connection.isConnected()) {
            Util.sendPresence(application, Presence.Type.available, "Online",
                    24);
        }

        // Without a connection, ConnetionTask connects in the background and fills connection
        // later. isFirstTime is therefore set only when a connection already exists at resume.
        if (connection == null) {
            new ConnetionTask().execute();
        } else {
            Presence presence = connection.getRoster().getPresence(
                    targetUserModel.getJabberId() + "@"
                            + getString(R.string.JID_STR));
            isFirstTime = presence.getType()
                    .equals(Presence.Type.available);
        }

        // For Version Verification Dialog.
        if (isVisible()) {
            // The dialog shows when onStop marked it or the app still has its first-time flag,
            // unless the app flagged a dialog navigation. Otherwise that navigation flag is
            // cleared, so a later resume can show the dialog again.
            if ((isVersionVerificationRequired || application
                    .isVersionVerificationFirstTime())
                    && !application.isVersionVerificationDialogNavigation()) {
                ((BaseActivity) getActivity()).displayVersionVerificationDialog();
                isVersionVerificationRequired = false;
                application.setVersionVerificationFirstTime(false);
            } else {
                application.setVersionVerificationDialogNavigation(false);
            }
        }

        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
        // The same receiver is registered for both actions. A single unregisterReceiver in onStop
        // removes every filter registered for it, so one call undoes both.
        IntentFilter filterChat = new IntentFilter("chat_listener");
        getActivity().registerReceiver(mreceiver, filterChat);
        IntentFilter filterPresence = new IntentFilter("PRESENCE_ACTION");
        getActivity().registerReceiver(mreceiver, filterPresence);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Only a stop while visible marks the dialog as due, so stops while hidden behind another
        // fragment do not.
        if (isVisible()) {
            isVersionVerificationRequired = true;
        }
        if (mreceiver != null) {
            getActivity().unregisterReceiver(mreceiver);
        }
    }

    private void setMessageHint() {
        if (chatMessages.size() <= 0) {
            etMessage.setHint(R.string.start_the_conversation);
        } else {
            etMessage.setHint(R.string.type_your_message_here);
        }
    }

    /**
     * This is the only place targetUserModel and isTargetLoggedin are set. They are assigned as
     * plain fields, not passed through an arguments Bundle.
     */
    public static ChatFragment newInstance(DBContactsModel targetUserModel,
                                           boolean isTargetLoggedin) {

        ChatFragment chatFragment = new ChatFragment();
        chatFragment.targetUserModel = targetUserModel;
        chatFragment.isTargetLoggedin = isTargetLoggedin;

        return chatFragment;

    }

    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onClick(View v) {
        // Both the button and its surrounding layout send, and blank text is ignored.
        if (v == bvSend || v == llSend) {
            if (!TextUtils.isEmpty(etMessage.getText())) {

                if ((connection != null)
                        && connection.isConnected()) {
                    Util.sendPresence(application, Presence.Type.available,
                            "Online", 24);
                }
                // With no connection yet, the send is deferred to SendMessageTask, which connects
                // off the UI thread and then chooses the same online or offline path.
                if (connection == null) {
                    new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {

                    // The roster decides the path. An available contact just gets the XMPP
                    // message; otherwise a push notification is queued first. That order matters
                    // because the push task copies the field text when it is created, before
                    // sendMessage clears the field.
                    if (connection
                            .getRoster()
                            .getPresence(
                                    targetUserModel.getJabberId().toLowerCase() + "@"
                                            + getString(R.string.JID_STR))
                            .getType().equals(Presence.Type.available)) {

                        try {
                            sendMessage();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        sendPushNotification();
                        sendMessage();
                    }
                }
            }
        } else if (v == tvTargetName) {

            // The profile is added on top while this fragment is hidden, not replaced, and the
            // back stack entry brings the chat back.
            DetailProfileFragment fragment = null;

            fragment = DetailProfileFragment.newInstance(
                    targetUserModel.getTargetUserId(),
                    new TimeLineFragment(), true);

            getFragmentManager().beginTransaction().hide(this)
                    .add(R.id.content_frame, fragment)
                    .addToBackStack(fragment.getClass().getSimpleName()).commit();
        }
    }

    /**
     * Only the push depends on network availability. Without network the user sees a dialog, while
     * the caller still goes on to the XMPP send.
     */
    private void sendPushNotification() {
        if (Util.isNetworkAvailable(getActivity())) {
            new SendPushMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Util.displayDialog(
                    getString(R.string.app_name),
                    getString(R.string.please_check_internet),
                    getActivity(), false);
        }

    }

    class SendPushMessageTask extends AsyncTask<Void, Void, Void> {

        WSSendPushMessage wsSendPushMessage;
        /**
         * Captured when the task object is built on the UI thread, so the text stays fixed even
         * after sendMessage empties the field.
         */
        String chatText = etMessage.getText().toString().trim();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The web-service call runs on the thread pool, and no result is reported back to the
            // screen.
            wsSendPushMessage = new WSSendPushMessage(getActivity());
            wsSendPushMessage.executeService(
                    targetUserModel.getTargetUserId(), chatText);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }

    /**
     * Scans the application's online list for the target's jabber ID, ignoring case. Returns the
     * first match's isPresent, and false for a null list, an empty list or no match.
     */
    private boolean isTargetOnline() {
        ArrayList<ConnectionsPresenceModel> onlineConnections = application
                .getOnlineConnections();
        if (onlineConnections != null && onlineConnections.size() > 0) {
            for (int i = 0; i < onlineConnections.size(); i++) {
                if (onlineConnections.get(i).getJabberId()
                        .equalsIgnoreCase(targetUserModel.getJabberId())) {
                    return onlineConnections.get(i).isPresent();
                }
            }
        }
        return false;
    }

    /**
     * Requires a non-null connection; both callers check it first. Builds a local history record
     * and an XMPP chat message whose body is a JSON object, and only after a successful send does
     * it update the list, the database and the input field.
     */
    private void sendMessage() {
        GoogleAnalyticsTracker.sendTrackingEvent("UX", "Tap", "SendMessage",null);

        chatHistoryModel = new DBChatHistoryModel();
        chatHistoryModel.setBody(etMessage.getText().toString());
        chatHistoryModel.setMessageDate(Util.getCurrentDate());
        chatHistoryModel.setReceiver(targetUserModel.getJabberId());
        chatHistoryModel.setSender(application.getJabberId());
        chatHistoryModel.setStatus("R");
        chatHistoryModel.setTimeStamp(System.currentTimeMillis());
        String jid = targetUserModel.getJabberId();
        String toUsername = "";

        // Only the domain part from JID_STR is lowercased; the contact's jabber ID is used as
        // stored.
        toUsername = jid + "@"
                + getActivity().getString(R.string.JID_STR).toLowerCase();

        msg = new Message(toUsername, Message.Type.chat);
        msg.setFrom(connection.getUser());
        Date d = Calendar.getInstance().getTime();
        // Dates are sent in UTC with a single S, so milliseconds print at their natural width,
        // e.g. 7 ms gives "…:05.7" and 123 ms gives "…:05.123".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = df.format(d);
        JSONObject object = new JSONObject();
        try {
            object.put("main_text", etMessage.getText().toString());
            object.put("date", formattedDate);
            object.put("fromUser", (application.getLoggedinUserProfile()
                    .getFirstName() + " " + application
                    .getLoggedinUserProfile().getLastName()));
            // This is a separate currentTimeMillis call, so messageId can differ by a few
            // milliseconds from the record's timestamp.
            object.put("messageId", System.currentTimeMillis());
        } catch (JSONException e) {
            // On a JSON error the body is still sent, containing only the keys added before the
            // failure.
            e.printStackTrace();
        }
        msg.setBody(object.toString());
        try {
            connection.sendPacket(msg);
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was sent, so the message is neither shown nor stored, and the text stays in
            // the field to be sent again.
            Util.displayDialogNormalMessage(getString(R.string.app_name),
                    getString(R.string.try_after_sometime), getActivity());
            return;
        }

        // The record is shown and then stored with its "R" status. The contact's timestamp uses
        // the Prosimity user id, not the jabber ID, as the owner key.
        chatMessages.add(chatHistoryModel);
        chatMessagesAdapter.notifyDataSetChanged();

        setMessageHint();
        lvMessages.smoothScrollToPosition(chatMessagesAdapter.getCount());
        dbHelper.insertIntoChatHistory(chatHistoryModel, true);
        dbHelper.setTimestampOfContact(application.getProsimityUserId(),
                targetUserModel.getJabberId(), System.currentTimeMillis());
        etMessage.setText("");
        Util.hideSoftKeyboard(getActivity());
    }

    public DBContactsModel getTargetUser() {
        return targetUserModel;
    }

    /**
     * Connects through Util.chatConnection and stores the resulting connection from the background
     * thread; there is no completion step.
     */
    private class ConnetionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            Util.chatConnection(getActivity());
            connection = application.getConnection();
            return null;
        }
    }

    private class SendMessageTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();

            // A progress dialog covers the screen while the connection is made in doInBackground.
            progressDialog = Util.getProgressDialog(getActivity());
            progressDialog.show();
        }

        ;

        protected Boolean doInBackground(Void... arg0) {
            boolean isValidConnection = false;

            // The result is true when this task made the connection, or when another path
            // (ConnetionTask) set connection first.
            if (connection == null) {
                isValidConnection = Util.chatConnection(getActivity());
                connection = application.getConnection();
            }
            return isValidConnection || connection != null;
        }

        ;

        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            if ((progressDialog != null) && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (result) {

                    if (connection != null) {

                        // Uses isAvailable on the roster presence, where onClick compares the
                        // presence type with available.
                        boolean isOnline = connection
                                .getRoster()
                                .getPresence(
                                        targetUserModel.getJabberId() + "@"
                                                + getString(R.string.JID_STR))
                                .isAvailable();
                        if (isOnline) {
                            sendMessage();
                        } else {
                            sendPushNotification();
                            sendMessage();
                        }
                    }

                } else {
                    // A failed connection sends no message. When the network is up, the failure is
                    // logged to the server; otherwise nothing is reported.
                    if (Util.isNetworkAvailable(getActivity())) {
                        new ActivityLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ActivityLogTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg) {

            try {
                WSActivityLog wsActivityLog = new WSActivityLog(getActivity());
                // The sender address comes from the JID_FULL format filled with the lowercased
                // jabber ID and JID_STR. The receiver address is built by plain concatenation.
                String from = getString(
                        R.string.JID_FULL,
                        application.getJabberId().toLowerCase(),
                        getString(R.string.JID_STR));
                String to = targetUserModel.getJabberId().toLowerCase() + "@"
                        + getString(R.string.JID_STR);
                // Sends a description of the attempted chat, Util's fail message and the device's
                // current time as a string; any exception is printed and ignored.
                wsActivityLog.executeService("Chat is being eastablished between From : " + from + " to (target jabberid) " + to,
                        Util.getFailMessage(), Calendar.getInstance()
                                .getTime().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
