/*
 * Loads the phone's contacts as soon as the view is created, and the LinkedIn connections only
 * when their tab is first chosen. Each load runs in its own AsyncTask, which shows a progress
 * dialog and hands its result to showList. The grid adapter shares connectionsList and reports
 * every toggle through setSelectedList, which keeps selectedList in step. InviteTask copies the
 * selection and the chosen tab when it starts, sends them, then removes the sent contacts from the
 * list they came from. Each task field is run while PENDING, replaced once FINISHED and left alone
 * while RUNNING, so at most one task of each kind runs.
 */
package com.calraren.prosimity.fragments;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.adapters.ImportContactsGridAdapter;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.models.UserContactModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSGetFilteredLinkedinContact;
import com.calraren.prosimity.webservices.WSGetImportedContact;
import com.calraren.prosimity.webservices.WSImportContacts;
import com.calraren.prosimity.webservices.WSImportLinkedinContact;
import com.calraren.prosimity.webservices.WSInviteContacts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Import contacts screen with two lists in one grid:
 * the phone's contacts, uploaded with WSImportContacts; the server answers with the ones that can
 * be invited, and the selected ones are invited with WSInviteContacts;
 * the LinkedIn connections that are not PROsimity users (WSGetFilteredLinkedinContact, without the
 * ones imported before, WSGetImportedContact); the selected ones are imported with
 * WSImportLinkedinContact, which queues a LinkedIn invitation for each.
 * "Done" goes on to the timeline, or back to the screen this one was added over.
 */
public class ImportContactFragment extends Fragment implements View.OnClickListener {

	/**
	 * Number of connections asked for per request. The offset is the count gathered so far, so a
	 * total of 250 is fetched at offsets 0, 100 and 200.
	 */
	private static final int LINKEDIN_PAGE_SIZE = 100;

	private ProsimityApplication application;
	private GridView gvContacts;
	private TextView tvEmpty;
	private Button btnPhone;
	private Button btnLinkedin;
	private Button btnInvite;
	private Button btnDone;

	/**
	 * Built over connectionsList itself, which is why showList refills that list in place and
	 * calls notifyDataSetChanged instead of assigning a new list.
	 */
	private ImportContactsGridAdapter adapter;
	/**
	 * The list the grid shows: a copy of the phone or the LinkedIn list.
	 */
	private ArrayList<ProfileModel> connectionsList;
	/**
	 * Checked items of the grid, kept in step by setSelectedList; InviteTask sends a copy of it.
	 */
	private ArrayList<ProfileModel> selectedList;
	/**
	 * Null until PhoneContactsTask finishes, then the server's answer or an empty list; showList
	 * treats null as empty.
	 */
	private ArrayList<ProfileModel> phoneContactsList;
	/**
	 * Null means never loaded, which is what makes the LinkedIn tab start LinkedinContactsTask.
	 * Once set, even to an empty list, the tab only shows it.
	 */
	private ArrayList<ProfileModel> linkedinContactsList;
	/**
	 * The tab currently chosen. The load tasks check it when they finish to decide whether to show
	 * their list, and InviteTask reads it when it starts.
	 */
	private boolean isLinkedinSelected = false;
	/**
	 * When set, the screen goes on to the timeline as soon as invitations were sent.
	 */
	private boolean goDirectToTimeline = false;

	/**
	 * An AsyncTask instance runs only once, so getPhoneContacts, getLinkedinContacts and invite
	 * replace a FINISHED one with a new instance.
	 */
	private PhoneContactsTask phoneContactsTask;
	private LinkedinContactsTask linkedinContactsTask;
	private InviteTask inviteTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_import_contact, null);
		initComponents(view);
		registerListeners();
		// Loading starts straight away, matching the phone tab that initComponents marks as
		// selected.
		getPhoneContacts();
		return view;
	}

	private void initComponents(View view) {
		Util.setupUI(view, getActivity());
		Util.hideSoftKeyboard(getActivity());
		application = (ProsimityApplication) getActivity().getApplicationContext();
		((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
		((BaseActivity) getActivity()).changeTitle(getString(R.string.title_import_contacts));

		// Without arguments, or without the key, a successful invitation shows a dialog instead of
		// leaving the screen.
		if (getArguments() != null)
			goDirectToTimeline = getArguments().getBoolean("goDirectToTimeline", false);

		gvContacts = (GridView) view.findViewById(R.id.fragment_import_contact_gv_contacts);
		tvEmpty = (TextView) view.findViewById(R.id.fragment_import_contact_tv_empty);
		btnPhone = (Button) view.findViewById(R.id.fragment_import_contact_btn_phone);
		btnLinkedin = (Button) view.findViewById(R.id.fragment_import_contact_btn_linkedin);
		btnInvite = (Button) view.findViewById(R.id.fragment_import_contact_btn_invite);
		btnDone = (Button) view.findViewById(R.id.fragment_import_contact_btn_done);

		connectionsList = new ArrayList<ProfileModel>();
		selectedList = new ArrayList<ProfileModel>();
		// The fragment is passed so the adapter can call setSelectedList.
		adapter = new ImportContactsGridAdapter(connectionsList, this);
		gvContacts.setAdapter(adapter);
		btnPhone.setSelected(true);

		phoneContactsTask = new PhoneContactsTask();
		linkedinContactsTask = new LinkedinContactsTask();
		inviteTask = new InviteTask();
	}

	private void registerListeners() {
		btnPhone.setOnClickListener(this);
		btnLinkedin.setOnClickListener(this);
		btnInvite.setOnClickListener(this);
		btnDone.setOnClickListener(this);
	}

	/**
	 * Called by the grid adapter after it toggled the checked flag of a contact.
	 */
	public void setSelectedList(int position) {
		// position indexes connectionsList, the same list the adapter shows.
		ProfileModel profileModel = connectionsList.get(position);
		if (profileModel.isChecked()) {
			// ProfileModel defines no equals, so contains and remove match the same object.
			// contains keeps a repeated call for a checked item from adding it twice, and remove
			// does nothing for an item not held.
			if (!selectedList.contains(profileModel))
				selectedList.add(profileModel);
		} else {
			selectedList.remove(profileModel);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_import_contact_btn_phone:
			// Switching tabs goes through showList, which drops the other tab's selection.
			isLinkedinSelected = false;
			btnPhone.setSelected(true);
			btnLinkedin.setSelected(false);
			showList(phoneContactsList);
			break;
		case R.id.fragment_import_contact_btn_linkedin:
			// Until LinkedinContactsTask finishes, the grid keeps its current content; the task
			// shows its list only if this tab is still chosen then.
			isLinkedinSelected = true;
			btnPhone.setSelected(false);
			btnLinkedin.setSelected(true);
			// The connections are loaded once, when the tab is first opened.
			if (linkedinContactsList == null)
				getLinkedinContacts();
			else
				showList(linkedinContactsList);
			break;
		case R.id.fragment_import_contact_btn_invite:
			// An empty selection only shows a message and sends nothing.
			if (selectedList.size() == 0) {
				Util.displayDialogNormalMessage(getString(R.string.app_name),
						getString(R.string.select_contacts_to_invite), getActivity());
			} else {
				invite();
			}
			break;
		case R.id.fragment_import_contact_btn_done:
			gotoTimeline();
			break;
		}
	}

	/**
	 * Shows a list in the grid; a selection made in the other list is dropped.
	 */
	private void showList(ArrayList<ProfileModel> list) {
		// The same ProfileModel objects stay in phoneContactsList and linkedinContactsList, so
		// their checked flag is reset here. Otherwise they would show as checked the next time,
		// while selectedList is empty.
		for (ProfileModel profileModel : selectedList)
			profileModel.setChecked(false);
		selectedList.clear();
		// Refilled in place because the adapter holds this very list. addAll copies references, so
		// the items here are the objects of the source list.
		connectionsList.clear();
		// list is null when the phone contacts have not loaded yet, and the grid then shows empty.
		if (list != null)
			connectionsList.addAll(list);
		adapter.notifyDataSetChanged();
		tvEmpty.setVisibility(connectionsList.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * With nothing underneath (opened from the menu or as the main screen's start) the timeline
	 * replaces this screen; when it was added over another screen, that screen comes back.
	 */
	private void gotoTimeline() {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			((BaseActivity) getActivity()).setContainerView(new LoadingFragment());
		}
	}

	private void getPhoneContacts() {
		if (Util.isNetworkAvailable(getActivity())) {
			// PENDING runs the existing task, and FINISHED needs a new instance. RUNNING matches
			// neither branch, so a request made while one is loading is ignored.
			if (phoneContactsTask.getStatus() == AsyncTask.Status.PENDING) {
				phoneContactsTask.execute();
			} else if (phoneContactsTask.getStatus() == AsyncTask.Status.FINISHED) {
				phoneContactsTask = new PhoneContactsTask();
				phoneContactsTask.execute();
			}
		} else {
			// Without a network nothing is loaded, and phoneContactsList stays null.
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet),
					getActivity(), false);
		}
	}

	private void getLinkedinContacts() {
		if (Util.isNetworkAvailable(getActivity())) {
			if (linkedinContactsTask.getStatus() == AsyncTask.Status.PENDING) {
				linkedinContactsTask.execute();
			} else if (linkedinContactsTask.getStatus() == AsyncTask.Status.FINISHED) {
				linkedinContactsTask = new LinkedinContactsTask();
				linkedinContactsTask.execute();
			}
		} else {
			// linkedinContactsList stays null here, so choosing the tab again retries the load.
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet),
					getActivity(), false);
		}
	}

	private void invite() {
		if (Util.isNetworkAvailable(getActivity())) {
			// A tap while InviteTask is RUNNING is ignored.
			if (inviteTask.getStatus() == AsyncTask.Status.PENDING) {
				inviteTask.execute();
			} else if (inviteTask.getStatus() == AsyncTask.Status.FINISHED) {
				inviteTask = new InviteTask();
				inviteTask.execute();
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet),
					getActivity(), false);
		}
	}

	/**
	 * Reads the phone's contacts in one query over the contact data: the structured name, the
	 * first e-mail address and the first phone number of each contact. A contact with a photo is
	 * sent with its contact id as picture, the others with "avatar" (see ImportContactsGridAdapter).
	 */
	private ArrayList<UserContactModel> readPhoneContacts() {
		// Keyed by contact id, so the several data rows of one contact merge into one model. The
		// linked map keeps the order in which the rows arrive, which the CONTACT_ID sort sets.
		LinkedHashMap<String, UserContactModel> contacts = new LinkedHashMap<String, UserContactModel>();
		// The projection order fixes the indexes read below: 0 contact id, 1 mime type, 2 DATA1, 3
		// given name, 4 family name, 5 photo id. The three selection arguments fill the
		// placeholders of the IN clause.
		Cursor cursor = getActivity().getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
						ContactsContract.Data.DATA1,
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						ContactsContract.Data.PHOTO_ID },
				ContactsContract.Data.MIMETYPE + " IN (?, ?, ?)",
				new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
				ContactsContract.Data.CONTACT_ID);
		// A null cursor yields an empty list.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String contactId = cursor.getString(0);
					UserContactModel contact = contacts.get(contactId);
					// The first row of a contact creates its model, so the picture choice rests on
					// the PHOTO_ID of that row only.
					if (contact == null) {
						contact = new UserContactModel();
						String photoId = cursor.getString(5);
						// A null, empty or "0" photo id gives "avatar". For example, contact 42
						// with photo id 7 gets the picture id "42".
						contact.setPicture_id(!TextUtils.isEmpty(photoId) && !photoId.equals("0") ? contactId
								: "avatar");
						contacts.put(contactId, contact);
					}
					String mimeType = cursor.getString(1);
					if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
						// On name rows, indexes 3 and 4 hold the given and family name. A later
						// name row for the same contact overwrites them.
						contact.setFirst_name(cursor.getString(3));
						contact.setLast_name(cursor.getString(4));
					} else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
						// Only the first non-empty address is kept, and later e-mail rows are
						// skipped.
						if (TextUtils.isEmpty(contact.getEmail()))
							contact.setEmail(cursor.getString(2));
					} else if (TextUtils.isEmpty(contact.getPhone_number())) {
						contact.setPhone_number(cursor.getString(2));
					}
				}
			} finally {
				// Closed in finally, so an exception while reading still releases the cursor.
				cursor.close();
			}
		}
		// Contacts come out in the order first seen; no rows give an empty list.
		return new ArrayList<UserContactModel>(contacts.values());
	}

	/**
	 * Uploads the phone's contacts; the server's answer is the list of contacts to invite.
	 */
	private class PhoneContactsTask extends AsyncTask<Void, Void, ArrayList<ProfileModel>> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.show();
		}

		@Override
		protected ArrayList<ProfileModel> doInBackground(Void... params) {
			try {
				// Reading and upload run on the background thread. Any exception, including one
				// from getActivity() returning null after detach, ends in null.
				ArrayList<UserContactModel> phoneContacts = readPhoneContacts();
				// With no contacts nothing is uploaded and null is returned, which onPostExecute
				// turns into an empty list.
				if (phoneContacts.size() > 0)
					return new WSImportContacts(getActivity()).executeService(phoneContacts);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<ProfileModel> result) {
			// Dismissed before the isAdded check, so the dialog closes even when the fragment has
			// been detached.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// Once the fragment is detached the result is dropped and no view is touched.
			if (!isAdded())
				return;
			// After this step later code gets a list rather than null.
			phoneContactsList = result != null ? result : new ArrayList<ProfileModel>();
			// If the LinkedIn tab is chosen, the list is only stored; it shows when the phone tab
			// is chosen again.
			if (!isLinkedinSelected)
				showList(phoneContactsList);
		}
	}

	/**
	 * Loads the LinkedIn connections page by page, without the ones imported before.
	 */
	private class LinkedinContactsTask extends AsyncTask<Void, Void, ArrayList<ProfileModel>> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.show();
		}

		@Override
		protected ArrayList<ProfileModel> doInBackground(Void... params) {
			// Collects every page; its size is also the offset of the next request.
			ArrayList<ProfileModel> contacts = new ArrayList<ProfileModel>();
			try {
				// Fetched before the pages. A null answer means nothing is filtered out.
				ArrayList<ProfileModel> importedContacts = new WSGetImportedContact(getActivity()).executeService();

				WSGetFilteredLinkedinContact wsGetFilteredLinkedinContact = new WSGetFilteredLinkedinContact(getActivity());
				ArrayList<ProfileModel> page;
				do {
					// The loop ends on a null page or when the count reaches getTotal(). With a
					// total of 250, the pages hold 100, 100 and 50.
					page = wsGetFilteredLinkedinContact.executeService(contacts.size(), LINKEDIN_PAGE_SIZE);
					if (page != null)
						contacts.addAll(page);
				} while (page != null && contacts.size() < wsGetFilteredLinkedinContact.getTotal());

				if (importedContacts != null) {
					// Every connection whose LinkedIn id equals an imported one, ignoring case, is
					// removed, duplicates included. The cost is the number of connections times
					// the number of imported contacts.
					for (ProfileModel imported : importedContacts) {
						Iterator<ProfileModel> iterator = contacts.iterator();
						while (iterator.hasNext()) {
							if (iterator.next().getLinkedinId().equalsIgnoreCase(imported.getLinkedinId()))
								iterator.remove();
						}
					}
				}
			} catch (Exception e) {
				// After an exception the connections gathered so far are returned, and contacts is
				// never reassigned, so the result is never null.
				e.printStackTrace();
			}
			return contacts;
		}

		@Override
		protected void onPostExecute(ArrayList<ProfileModel> result) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (!isAdded())
				return;
			// The result is non-null here, so the tab does not load again.
			linkedinContactsList = result;
			if (isLinkedinSelected)
				showList(linkedinContactsList);
		}
	}

	/**
	 * Invites the selected phone contacts, or imports the selected LinkedIn connections with the
	 * invitation text. The contacts done leave the list.
	 */
	private class InviteTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog progressDialog;
		private ArrayList<ProfileModel> contacts;
		private boolean isLinkedin;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The selection and tab are copied now, on the UI thread, because showList later
			// clears selectedList. onPostExecute uses these copies to know which list to trim.
			contacts = new ArrayList<ProfileModel>(selectedList);
			isLinkedin = isLinkedinSelected;
			progressDialog = Util.getProgressDialog(getActivity());
			// Not cancelable, so the back key cannot close the dialog while the request is being
			// sent.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (isLinkedin) {
					WSImportLinkedinContact wsImportLinkedinContact = new WSImportLinkedinContact(getActivity());
					// The invitation message and subject are sent with the LinkedIn contacts.
					wsImportLinkedinContact.executeService(contacts,
							getActivity().getString(R.string.message_invite),
							getActivity().getString(R.string.subject_invite));
					// For LinkedIn, success means a status message of "SUCCESS"; for phone
					// invitations, a status of "200". Anything else, or an exception, yields
					// false.
					return wsImportLinkedinContact.getStatusMessage().equals("SUCCESS");
				} else {
					WSInviteContacts wsInviteContacts = new WSInviteContacts(getActivity());
					wsInviteContacts.executeService(contacts);
					return wsInviteContacts.getWsStatus().equals("200");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (!isAdded())
				return;
			// The sent contacts leave the list of the tab the invite started on. removeAll matches
			// them by identity, since the copy holds the same objects; selecting 3 of 10 leaves 7.
			if (result) {
				if (isLinkedin)
					linkedinContactsList.removeAll(contacts);
				else
					phoneContactsList.removeAll(contacts);
				// The list of the tab chosen now is shown again, which also clears the selection.
				showList(isLinkedinSelected ? linkedinContactsList : phoneContactsList);
				// With goDirectToTimeline set, the screen leaves at once and no success dialog
				// appears.
				if (goDirectToTimeline) {
					gotoTimeline();
				} else {
					Util.displayDialogNormalMessage(getString(R.string.app_name),
							getString(R.string.invitation_sent_successfully), getActivity());
				}
			} else {
				// On failure the lists and the selection stay as they were.
				Util.displayDialogNormalMessage(getString(R.string.app_name),
						getString(R.string.try_after_sometime), getActivity());
			}
		}
	}
}
