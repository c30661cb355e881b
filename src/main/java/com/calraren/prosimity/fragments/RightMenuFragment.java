/*
 * Shows the signed-in user's contacts in a sliding side menu, with search filtering,
 * swipe-to-delete and tap-to-chat. A background task copies the server's contact list into the
 * local database and opens the chat connection if needed. When isDataRequiredToSet is true, the
 * task skips the server call and instead reloads the two lists behind the adapter from the
 * database. Typing in the search box rebuilds the filtered list from the full list, and every tap
 * or removal indexes the filtered list. Removing a contact asks the server first, and only a
 * confirmed removal deletes local rows and list entries.
 */
package com.calraren.prosimity.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.adapters.RightMenuAdapter;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.SwipeListViewActivity;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.database.DBHelper;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSContactUsersList;
import com.calraren.prosimity.webservices.WSRemoveContact;

import java.util.ArrayList;
import java.util.Collections;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class RightMenuFragment extends SwipeListViewActivity {

	private EditText etSearch;
	private ListView lvContacts;
	/**
	 * An AsyncTask instance can run only once, so this field is replaced with a new instance
	 * whenever the previous run has finished.
	 */
	private GetConnectionTask getConnectionTask;
	private TextView tvAddContacts;
	private RightMenuAdapter rightMenuAdapter;
	private ProgressBar progressBar;
	/**
	 * Full contact list read from the database and sorted; the search filter reads from it but
	 * never changes it.
	 */
	private ArrayList<DBContactsModel> connectedUsersList;
	/**
	 * The adapter was given this exact list instance, so its contents are changed in place with
	 * clear, addAll and remove rather than by assigning a new list.
	 */
	private ArrayList<DBContactsModel> filteredUserList;
	private ProsimityApplication application;
	private DBHelper dbHelper;
	/**
	 * Read on the background thread when the task runs: false means fetch from the server and sync
	 * the database without filling the list, true means skip the server call and refill the list
	 * from the database.
	 */
	private boolean isDataRequiredToSet = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_right_menu_layout, null);
		Util.setupUI(view, getActivity());
		((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
		((BaseActivity) getActivity()).setNormalListernerAgain();
		Util.hideSoftKeyboard(getActivity());
		etSearch = (EditText) view.findViewById(R.id.fragment_right_menu_et_search);
		lvContacts = (ListView) view.findViewById(R.id.fragment_right_menu_lv_contacts);
		tvAddContacts = (TextView) view.findViewById(R.id.fragment_right_menu_tv_add_contact);
		progressBar = (ProgressBar) view.findViewById(R.id.fragment_right_menu_pb);
		application = (ProsimityApplication) getActivity().getApplicationContext();
		dbHelper = application.getDbHelper();
		getConnectionTask = new GetConnectionTask();

		connectedUsersList = new ArrayList<>();
		filteredUserList = new ArrayList<>();
		filteredUserList.addAll(connectedUsersList);
		rightMenuAdapter = new RightMenuAdapter(this, filteredUserList);
		lvContacts.setAdapter(rightMenuAdapter);

		// The receiver registered here is unregistered in onDestroyView, so each created view
		// holds exactly one registration.
		IntentFilter filter = new IntentFilter("chat_listener");
		getActivity().registerReceiver(mreceiver, filter);

		progressBar.setVisibility(View.GONE);

		etSearch.requestFocus();

		etSearch.addTextChangedListener(watcher);


		tvAddContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((BaseActivity) getActivity()).setContainerView(new ImportContactFragment());
				((BaseActivity) getActivity()).getSlidingMenu().showContent();
			}
		});

		// The first load only syncs the server list into the database; the displayed list stays
		// empty until getConnectedUsers runs the task with the flag set.
		isDataRequiredToSet = false;
		if (Util.isNetworkAvailable(getActivity())) {
			// The task created just above is PENDING and is started directly, while a FINISHED one
			// is replaced first. A RUNNING task matches neither branch, so no second run is
			// queued.
			if (getConnectionTask.getStatus() == AsyncTask.Status.PENDING) {
				// The thread-pool executor lets this task run alongside other AsyncTasks instead
				// of waiting in the default serial queue.
				getConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (getConnectionTask.getStatus() == AsyncTask.Status.FINISHED) {
				getConnectionTask = new GetConnectionTask();
				getConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the text fires the watcher, which refills the filtered list with every contact,
		// so the menu reopens unfiltered.
		etSearch.setText("");
		Util.hideSoftKeyboard(getActivity());
	}

	@Override
	public ListView getListView() {
		return lvContacts;
	}

	@Override
	public void getSwipeItem(boolean isRight, int position) {
		// A left swipe (isRight false) shows the delete option for that row, and a right swipe
		// hides it again.
		if (!isRight) {
			rightMenuAdapter.showDeleteOption(position, true);
		} else {
			rightMenuAdapter.showDeleteOption(position, false);
		}
	}

	@Override
	public void onItemClickListener(ListAdapter adapter, int position) {
		// The position indexes the filtered list, which is the list the adapter displays.
		DBContactsModel contactsModel = filteredUserList.get(position);
		handleClickEvent(contactsModel);
	}


	public void getConnectedUsers() {
		// Starts the task the same way as onCreateView, but with the flag set so the run skips the
		// server and reloads the list from the database; during a run in progress the call has no
		// effect.
		isDataRequiredToSet = true;
		if (Util.isNetworkAvailable(getActivity())) {
			if (getConnectionTask.getStatus() == AsyncTask.Status.PENDING) {
				getConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (getConnectionTask.getStatus() == AsyncTask.Status.FINISHED) {
				getConnectionTask = new GetConnectionTask();
				getConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}
	}

	public void setSearchText(String text) {
		etSearch.setText(text);
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// Matching is a case-insensitive substring test on the trimmed text, so "an " matches
			// "Dana". Empty text matches every name, because every string contains the empty
			// string.
			filteredUserList.clear();
			for (int i = 0; i < connectedUsersList.size(); i++) {
				if (connectedUsersList.get(i).getName()
						.toLowerCase().contains(s.toString().trim().toLowerCase())) {
					filteredUserList.add(connectedUsersList.get(i));
				}
				rightMenuAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private BroadcastReceiver mreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws the rows from the existing lists; no contacts are reloaded.
			rightMenuAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mreceiver);
	}

	public void hideKeyboard() {
		// Clearing the search text also resets the filter through the watcher before the keyboard
		// is hidden.
		etSearch.setText("");
		Util.hideSoftKeyboard(getActivity());
	}

	private void handleClickEvent(DBContactsModel contactsModel) {
		// A null model does nothing, and without network only the dialog is shown.
		if (contactsModel != null) {
			if (Util.isNetworkAvailable(getActivity())) {
				GoogleAnalyticsTracker.sendTrackingEvent("UX", "Tap", "ChatWithFriend-ContactList", null);
				// The roster and presence steps need a live connection; without one they are
				// skipped, but the chat screen still opens.
				if (application.getConnection() != null && application.getConnection().isConnected()) {

					String fromJID = getString(R.string.JID_FULL, application.getJabberId(), getString(R.string.JID_STR));
					String toJID = getString(R.string.JID_FULL, contactsModel.getJabberId(), getString(R.string.JID_STR));

					Roster roster = application.getConnection().getRoster();
					try {
						// The full ID serves as both address and display name of the roster entry;
						// a failure is printed and the presence packets are still sent.
						roster.createEntry(toJID, toJID, null);
					} catch (XMPPException e) {
						e.printStackTrace();
					}

					// A subscribed presence to the contact accepts its subscription, then an
					// available presence with the same status and priority 24 announces the user
					// as online.
					Presence presenceSubscribed = new Presence(Presence.Type.subscribed);
					presenceSubscribed.setPriority(24);
					presenceSubscribed.setFrom(fromJID);
					presenceSubscribed.setTo(toJID);
					presenceSubscribed.setStatus("Online");
					application.getConnection().sendPacket(presenceSubscribed);

					Util.sendPresence(application, Presence.Type.available,
							"Online", 24);

				}

				ChatFragment chatFragment = ChatFragment.newInstance(contactsModel,
						contactsModel.getStatus());

				setSearchText("");

				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				DetailProfileFragment profileFragment = (DetailProfileFragment) getFragmentManager()
						.findFragmentByTag(DetailProfileFragment.class.getSimpleName());
				// A profile screen already on the back stack is popped first, so the chat replaces
				// it instead of stacking above it.
				if (profileFragment != null) {
					getFragmentManager().popBackStack();
				}

				fragmentTransaction = getFragmentManager().beginTransaction();

				// Only the first chat screen goes onto the back stack; later taps replace the chat
				// in place, so Back leaves chat in one step instead of walking through earlier
				// chats.
				if (getFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName()) == null) {
					fragmentTransaction.replace(R.id.content_frame,
							chatFragment, ChatFragment.class.getSimpleName());
					fragmentTransaction.addToBackStack(ChatFragment.class.getSimpleName());
				} else {
					fragmentTransaction.replace(R.id.content_frame,
							chatFragment, ChatFragment.class.getSimpleName());
				}
				fragmentTransaction.commit();
				((BaseActivity) getActivity()).getSlidingMenu().showContent();
			} else {
				Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
			}
		}
	}


	private class GetConnectionTask extends AsyncTask<Void, Void, XMPPConnection> {
		private WSContactUsersList wsContactUsersList;
		private ArrayList<DBContactsModel> connectedUsers;
		public GetConnectionTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner shows only while contacts are not yet loaded, so refreshes of an already
			// loaded list run without it.
			if (!application.isContactsLoaded()) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected XMPPConnection doInBackground(Void... voids) {
			XMPPConnection connection;
			try {
				// With the flag set, connectedUsers stays null, so onPostExecute skips the sync
				// and only reloads the list.
				if (!isDataRequiredToSet) {
					wsContactUsersList = new WSContactUsersList(getActivity());
					connectedUsers = wsContactUsersList.executeService();
				}
				connection = application.getConnection();
				if (connection == null || !connection.isConnected()) {
					// Any exception from the web service or the connection attempt is printed and
					// leaves the returned connection null.
					Util.chatConnection(getActivity());
				}
			} catch (Exception e) {
				e.printStackTrace();
				connection = null;
			}
			return connection;
		}

		@Override
		protected void onPostExecute(XMPPConnection result) {
			ArrayList<DBContactsModel> dbContacts = new ArrayList<>();
			// An empty or failed server list skips the sync, so stored contacts are not deleted
			// when the fetch returns nothing.
			if (connectedUsers != null && connectedUsers.size() > 0) {
				Log.e("Start Time : ", "Start : "+ System.currentTimeMillis());
				// The loaded flag is false for the length of the sync and true after it, so a task
				// started in between shows the spinner.
				application.setContactsLoaded(false);
				dbContacts = dbHelper.getContacts(application.getJabberId().toLowerCase(), application.getProsimityUserId().toLowerCase());

				boolean isOldRecord = false;

				// Drop stored contacts that the server no longer lists and unsubscribe from them
				for (int x = 0; x < dbContacts.size(); x++) {
					// A stored row is kept only when its user id equals the signed-in user's and
					// its jabber id matches some server entry, both ignoring case. Example: stored
					// a and b, server b and c; a is deleted and unsubscribed here, then the next
					// loop updates b and inserts c.
					isOldRecord = false;
					for (int y = 0; y < connectedUsers.size(); y++) {
						if (dbContacts.get(x).getUserId().equalsIgnoreCase(application
								.getProsimityUserId()) && dbContacts.get(x).getJabberId().equalsIgnoreCase(connectedUsers.get(y).getJabberId())) {
							isOldRecord = true;
							break;
						}
					}
					if (!isOldRecord) {
						// Rows are deleted by the current user id and the row's target user id;
						// the unsubscribe presence is sent only over a live connection, and a send
						// failure is printed, not retried.
						dbHelper.deleteContactRows(application.getProsimityUserId(), dbContacts.get(x).getTargetUserId());

						Presence presenceUnsubscribe = new Presence(Presence.Type.unsubscribe);

						presenceUnsubscribe.setFrom(application.getString(R.string.JID_FULL, application.getJabberId(), application.getString(R.string.JID_STR)));
						presenceUnsubscribe.setTo(application.getString(R.string.JID_FULL, dbContacts.get(x).getJabberId(), application.getString(R.string.JID_STR)));

						if (application != null && application.getConnection() != null && application.getConnection().isConnected()) {
							try {
								application.getConnection().sendPacket(presenceUnsubscribe);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}
				dbContacts.clear();
				// Re-read after the deletions so the update-or-insert loop compares only against
				// surviving rows.
				dbContacts = dbHelper.getContacts(application.getJabberId().toLowerCase(), application.getProsimityUserId().toLowerCase());
				// getActivity is null once the fragment is detached, and then the total count is
				// not updated.
				if (getActivity() != null) {
					((BaseActivity) getActivity()).setTotalCountDisplay(dbHelper.getTotalCount(application.getJabberId()));
				}
				// Update contacts already stored, insert the new ones
				boolean isInContacts = false;
				for (int i = 0; i < connectedUsers.size(); i++) {
					isInContacts = false;
					for (int j = 0; j < dbContacts.size(); j++) {
						// Jabber ids are compared ignoring case and only rows of the signed-in
						// user count, so a server entry updates at most the first matching row.
						if (connectedUsers.get(i).getJabberId().equalsIgnoreCase(dbContacts.get(j).getJabberId())
								&& application.getProsimityUserId().equalsIgnoreCase(dbContacts.get(j).getUserId())) {
							isInContacts = true;
							dbHelper.updateContact(application.getProsimityUserId(), connectedUsers.get(i));
							break;
						}
					}

					if (!isInContacts) {
						dbHelper.insertIntoContacts(connectedUsers.get(i), application.getProsimityUserId());
					}
				}
				Log.e("End Time : ", "End : "+ System.currentTimeMillis());
				application.setContactsLoaded(true);
			}
			// Collections.sort uses the model's natural ordering; both lists get the same sorted
			// rows, which clears any active search filter.
			if (isDataRequiredToSet) {
				dbContacts.clear();
				dbContacts = dbHelper.getContacts(application.getJabberId(), application.getProsimityUserId());
				Collections.sort(dbContacts);
				connectedUsersList.clear();
				filteredUserList.clear();
				connectedUsersList.addAll(dbContacts);
				filteredUserList.addAll(dbContacts);
				rightMenuAdapter.notifyDataSetChanged();
			}
			// The spinner is hidden after every run, whatever path was taken.
			progressBar.setVisibility(View.GONE);
		}
	}

	private void shareData() {
		Intent shareCaptionIntent = new Intent(Intent.ACTION_SEND);
		shareCaptionIntent.setType("image/png");
		Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/2130837698");
		shareCaptionIntent.putExtra(Intent.EXTRA_STREAM, uri);
		String shareMessage = getString(R.string.message_invite);
		shareMessage = shareMessage.substring(0, shareMessage.length() - 4);
		shareCaptionIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		startActivity(Intent.createChooser(shareCaptionIntent, getString(R.string.chooser_name)));
	}

	public void removeContact(int position) {
		// The position indexes the filtered list; it travels to the task as a string beside the
		// target user id because the task's parameters are all strings.
		DBContactsModel contactsModel = filteredUserList.get(position);
		if (contactsModel != null) {
			// The support contact cannot be removed
			if (contactsModel.getEmailAddress() != null && contactsModel.getEmailAddress()
					.equalsIgnoreCase("support@helpdesk.example")) {
				Util.displayDialog(getString(R.string.app_name), getString(R.string.message_delete_contact), getActivity(), false);
			} else if (Util.isNetworkAvailable(getActivity())) {
				new RemoveContactTask().execute(contactsModel.getTargetUserId(), String.valueOf(position));
			} else {
				Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
			}
		}
	}

	private class RemoveContactTask extends AsyncTask<String, Void, String> {
		private WSRemoveContact wsRemoveContact;
		private ProgressDialog progressDialog;
		/**
		 * Written on the background thread in doInBackground and read afterwards in onPostExecute.
		 */
		int position;

		public RemoveContactTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(getActivity());
			// A non-cancelable dialog blocks the screen until the server call returns.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				// If parsing fails, wsRemoveContact is never created, so onPostExecute sees null
				// and shows the failure dialog.
				position = Integer.parseInt(params[1]);
				wsRemoveContact = new WSRemoveContact(getActivity());
				wsRemoveContact.executeService(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The target id is returned whatever the outcome; success is judged in onPostExecute
			// from the service status message.
			return params[0];
		}

		@Override
		protected void onPostExecute(String targetUserId) {
			// When the fragment is no longer added, nothing is done, and the local rows and lists
			// stay unchanged.
			if (isAdded()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The contact leaves the local rows and the list only once the server has removed it.
				if (wsRemoveContact == null || !wsRemoveContact.getStatusMessage().equals("SUCCESS")) {
					Util.displayDialog(getString(R.string.app_name), getString(R.string.try_after_sometime), getActivity(), false);
					return;
				}
				dbHelper.deleteContactRows(application.getProsimityUserId(), targetUserId);

				// Example: full list A, C, E filtered to C, E; position 1 removes E from the
				// filtered list, and that same object is then removed from the full list, leaving
				// A and C. An empty filtered list skips the removal.
				if (filteredUserList != null && filteredUserList.size() > 0) {
					// The saved position indexes filteredUserList. The contact also leaves the full
					// list, so a search cannot bring it back.
					connectedUsersList.remove(filteredUserList.remove(position));
				}
				rightMenuAdapter.notifyDataSetChanged();
			}
		}
	}


}
