/*
 * Handles incoming XMPP traffic for the app through two Smack listeners. The packet listener reads
 * each chat message's JSON body into a DBChatHistoryModel, stores it unless its messageId matches
 * the previous one, updates the sender's contact timestamp, and may broadcast count and refresh
 * intents. The roster listener rebroadcasts presence changes. Fields such as lastMessageId,
 * shouldNotify and chatHistoryModel are shared across packets, so each packet sees the state left
 * by the one before it.
 */
package com.calraren.prosimity.xmpp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.database.DBHelper;
import com.calraren.prosimity.models.ConnectionsPresenceModel;
import com.calraren.prosimity.models.DBChatHistoryModel;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppListener {

	private ProsimityApplication application;
	private Context mcontext;
	private DBChatHistoryModel chatHistoryModel;
	private DBHelper dbhelper;
	private ArrayList<ConnectionsPresenceModel> onlineConnections;
	private String VisitorId;
	/**
	 * Only the latest stored id is kept, so only back-to-back repeats of a message are skipped.
	 */
	private String lastMessageId = "";
	private Roster roster;
	private Message message;
	private String TAG = getClass().getSimpleName();
	/**
	 * This is not reset per packet. When main_text is empty it is not reassigned, and the previous
	 * packet's value decides whether to notify.
	 */
	private String shouldNotify;

	public XmppListener(Context context) {
		mcontext = context;
		// The context's application must be a ProsimityApplication, or this cast throws.
		application = (ProsimityApplication) context.getApplicationContext();
		onlineConnections = application.getOnlineConnections();
		dbhelper = application.getDbHelper();
	}

	public PacketListener listener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) {
			// This assumes the listener is registered only for Message packets; any other packet
			// type would throw a ClassCastException here.
			message = (Message) packet;
			if (message.getBody() != null) {
				// Drops the resource and the domain. For example, "team_12@host/res" gives
				// "team_12".
				String[] FromName = StringUtils.parseBareAddress(
						message.getFrom()).split("@");
				String fromJabberId = FromName[0];
				VisitorId = fromJabberId;
				chatHistoryModel = new DBChatHistoryModel();
				VisitorId.substring(VisitorId.lastIndexOf("_") + 1,
						VisitorId.length());
				String msg = "";
				String json = message.getBody();
				try {
					// Any missing key makes getString throw, which skips the setters that follow.
					// The model may then have no messageId.
					JSONObject jsonObj = new JSONObject(json);
					msg = jsonObj.getString("main_text");
					if (!TextUtils.isEmpty(msg)) {
						// The sender's prefix before the first '_' is compared without case. For
						// "prosimity" or "team", the raw JSON is stored and should_notify is read
						// from it, where optString gives "" when the key is absent, so no
						// notification. Any other sender stores main_text and always notifies.
						if (fromJabberId.split("_")[0]
								.equalsIgnoreCase("prosimity")
								|| fromJabberId.split("_")[0]
										.equalsIgnoreCase("team")) {
							chatHistoryModel.setBody(message.getBody());
							JSONObject bodyJsonObj = new JSONObject(
									message.getBody());
							shouldNotify = bodyJsonObj.optString("should_notify");

						} else {
							chatHistoryModel.setBody(msg);
							shouldNotify = "true";

						}
					}
					// These run even when main_text is empty.
					chatHistoryModel.setDate(jsonObj.getString("date"));
					chatHistoryModel
							.setSenderName(jsonObj.getString("fromUser"));
					chatHistoryModel.setMessageId(jsonObj
							.getString("messageId"));
					chatHistoryModel.setSender(fromJabberId.toLowerCase());
					chatHistoryModel.setReceiver(application.getJabberId()
							.toLowerCase());
					chatHistoryModel.setStatus("U");
					chatHistoryModel.setMessageDate(Util.getCurrentDate());
					chatHistoryModel.setTimeStamp(System.currentTimeMillis());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null messageId left by failed parsing throws here and is swallowed by the
				// catch below, so nothing is stored.
				try {
					if (!chatHistoryModel.getMessageId().equalsIgnoreCase(
							lastMessageId)) {
						dbhelper.insertIntoChatHistory(chatHistoryModel, false);
						dbhelper.setTimestampOfContact(
								application.getProsimityUserId(), fromJabberId,
								System.currentTimeMillis());
						lastMessageId = chatHistoryModel.getMessageId();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// This check does not depend on whether the message was stored, so a repeated id
				// can still broadcast.
				if (shouldNotify != null
						&& shouldNotify.equalsIgnoreCase("true")) {
					broadCastMsgCount(fromJabberId, msg);
					broadCastMsg();
				}

			}
		}
	};

	public RosterListener rosterListener = new RosterListener() {

		@Override
		public void presenceChanged(Presence presence) {

			Intent intent = new Intent();
			intent.setAction("PRESENCE_ACTION");
			intent.putExtra("user_availability", presence.isAvailable());
			intent.putExtra("user_jabber_id", presence.getFrom());
			intent.putExtra("user_status", presence.getStatus());
			intent.putExtra("user_presence_type", presence.getType().name());
			// Limiting the broadcast to this app's package keeps it from being delivered to other
			// apps.
			intent.setPackage(mcontext.getPackageName());
			mcontext.sendBroadcast(intent);

		}

		// Roster entry changes are ignored; only presence is rebroadcast.
		@Override
		public void entriesUpdated(Collection<String> addresses) {
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
		}

		@Override
		public void entriesAdded(Collection<String> addresses) {
		}
	};

	private void broadCastMsg() {
		Intent intent = new Intent();
		intent.setAction("chat_listener");
		intent.setPackage(mcontext.getPackageName());
		mcontext.sendBroadcast(intent);

	}

	/**
	 * chat_noti_user is the jabber id up to its first '_'.
	 */
	private void broadCastMsgCount(String fromJabberId, String msg) {
		Intent intent = new Intent();
		intent.setAction("message_count_listener");
		intent.putExtra("chat_noti_jabber", fromJabberId);
		intent.putExtra("chat_noti_user", fromJabberId.split("_")[0]);
		intent.putExtra("chat_noti_message", msg);
		// Messages containing "See Profile" carry no isChatNoti extra, so a receiver reading it
		// with a false default treats them as non-chat.
		if (!msg.contains("See Profile")) {
			intent.putExtra("isChatNoti", true);
		}
		intent.setPackage(mcontext.getPackageName());
		mcontext.sendBroadcast(intent);
	}

}
