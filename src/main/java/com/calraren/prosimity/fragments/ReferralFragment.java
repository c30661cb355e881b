/*
 * Lets the user pick two contacts by dragging them from a searchable grid into a left and a right
 * slot, then sends an introduction between them with a typed message. onCreateView registers the
 * drop targets with onDrag and starts ConnectionsTask, which merges two fetched contact lists into
 * connectionsList and into filteredConnectionsList, the search-filtered copy behind the grid.
 * Drops fill leftProfile and rightProfile along with the isLeftSet and isRightSet flags, and
 * setReferImage redraws the refer button and the title line from them. Tapping the refer button
 * spins it and runs SendRecommendationTask. The messageSent flag makes the task's onPostExecute
 * and onAnimationEnd meet, so the result dialog and the setMessageSent reset happen once, after
 * both have finished.
 */
package com.calraren.prosimity.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.adapters.ReferralGridAdapter;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.APIConnections;
import com.calraren.prosimity.webservices.APISendMessage;
import com.calraren.prosimity.webservices.WSGetReferralUserList;
import com.calraren.prosimity.webservices.WSSendRecommendation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

public class ReferralFragment extends Fragment implements
		View.OnTouchListener, View.OnDragListener, View.OnClickListener, Animation.AnimationListener {

	/**
	 * Profile carried by the current drag. It is set by setDraggingProfile for drags from outside
	 * the slots, or by onTouch when a filled slot is dragged, and ACTION_DROP copies it into the
	 * target slot.
	 */
	private ProfileModel draggingProfile;
	/**
	 * Contact in the left slot, or null when empty. It is cleared together with isLeftSet, on drag
	 * exit and on reset.
	 */
	private ProfileModel leftProfile;
	Drawable shadow;
	private ProfileModel rightProfile;
	private ImageLoader imageLoader;
	private EditText etSearch;
	private EditText etMessage;
	private GridView gvContacts;
	private ReferralGridAdapter contactAdapter;
	private LinearLayout llUpperLayout;
	private LinearLayout llLeft;
	private LinearLayout llRight;
	private TextView tvLeft;
	private TextView tvRight;
	private ImageView ivLeft;
	private ImageView ivRight;
	/**
	 * Label for the left slot in the tvNames title. It holds the placeholder string whenever the
	 * slot is empty.
	 */
	private String strLeftName;
	private String strRightName;
	/**
	 * Name and picture URL of the contact being dragged, set by setImageUri or onTouch and copied
	 * into the target slot on drop.
	 */
	private String strName = "";
	private TextView tvNames;
	private String pictureUrl;
	/**
	 * Slot flags that setReferImage and onClick read. Both must be true before a send is allowed.
	 */
	private boolean isLeftSet = false;
	private boolean isRightSet = false;
	private ImageView ivRefer;
	private ArrayList<ProfileModel> connectionsList;
	private ArrayList<ProfileModel> filteredConnectionsList;
	private SendRecommendationTask sendRecommendationTask;
	private ConnectionsTask connectionsTask;
	View rotateView;
	/**
	 * Meeting flag for the send. Whichever of onPostExecute and onAnimationEnd runs first only
	 * sets it true. The second sees true, shows the dialog, clears it and calls setMessageSent.
	 */
	private boolean messageSent = false;
	/**
	 * Computed in onPostExecute. When true, setMessageSent re-enables the button but keeps the
	 * chosen contacts and message.
	 */
	private boolean sendFailed = false;
	private Animation animRotate;
	private DisplayImageOptions imageOptions;
	private View view;
	private ProsimityApplication application;
	/**
	 * Set true by onStop so that coming back to this screen makes onResume show the version
	 * dialog.
	 */
	private boolean isVersionVerificationRequired = false;
	private String TAG = getClass().getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_referral_layout, null);
		strLeftName = getString(R.string._first_contact_);
		strRightName = getString(R.string._second_contact_);
		GoogleAnalyticsTracker.sendTrackingEvent("InAppScreen",
				"ScreenLoaded", "Its Connection", null);
		Util.setupUI(view, getActivity());
		Util.hideSoftKeyboard(getActivity());
		((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
		etSearch = (EditText) view.findViewById(R.id.fragment_referral_et_search);
		etMessage = (EditText) view.findViewById(R.id.fragment_referral_et_message);
		gvContacts = (GridView) view.findViewById(R.id.fragment_referral_gv_contacts);
		ivRefer = (ImageView) view.findViewById(R.id.fragment_referral_iv_refer_round);
		ivLeft = (ImageView) view.findViewById(R.id.fragment_referral_iv_drop_left);
		ivRight = (ImageView) view.findViewById(R.id.fragment_referral_iv_drop_right);
		llLeft = (LinearLayout) view.findViewById(R.id.fragment_referral_ll_left);
		llRight = (LinearLayout) view.findViewById(R.id.fragment_referral_ll_right);
		llUpperLayout = (LinearLayout) view.findViewById(R.id.fragment_referral_ll_upper_layout);
		tvLeft = (TextView) view.findViewById(R.id.fragment_referral_tv_noimage_left);
		tvRight = (TextView) view.findViewById(R.id.fragment_referral_tv_noimage_right);
		tvNames = (TextView) view.findViewById(R.id.fragment_referral_tv_names);
		TextView tvSubject = (TextView) view.findViewById(R.id.fragment_referral_tv_subject);
		tvSubject.setTypeface(Util.getTypefaceRegular(getActivity()));
		TextView tvRightHint = (TextView) view.findViewById(R.id.fragment_referral_tv_noimage_right);
		tvRightHint.setTypeface(Util.getTypefaceRegular(getActivity()));
		TextView tvLeftHint = (TextView) view.findViewById(R.id.fragment_referral_tv_noimage_left);
		tvLeftHint.setTypeface(Util.getTypefaceRegular(getActivity()));
		application = (ProsimityApplication) getActivity().getApplicationContext();
		imageLoader = application.getImageLoader();
		// Slot pictures fade in over 300 ms and fall back to blue_avatar when the URL is empty or
		// loading fails.
		imageOptions = new DisplayImageOptions.Builder()

		.displayer(new FadeInBitmapDisplayer(300))
				.showImageForEmptyUri(R.drawable.blue_avatar)
				.showImageOnFail(R.drawable.blue_avatar).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
		// An AsyncTask instance can run only once, so getConnections and sendRecommendation
		// replace these with new ones after they finish.
		sendRecommendationTask = new SendRecommendationTask();
		connectionsTask = new ConnectionsTask();
		connectionsList = new ArrayList<ProfileModel>();
		filteredConnectionsList = new ArrayList<ProfileModel>();
		filteredConnectionsList.addAll(connectionsList);
		connectionsList.addAll(filteredConnectionsList);
		// The grid is bound to the filtered list, so the grid shows whatever is put into
		// filteredConnectionsList once notifyDataSetChanged is called.
		contactAdapter = new ReferralGridAdapter(filteredConnectionsList, this);
		ivRefer.setImageResource(R.drawable.loading_referral_grey_init);
		ivRefer.bringToFront();
		animRotate = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), R.anim.rotation);
		gvContacts.setAdapter(contactAdapter);
		// Every view a drag can pass over gets this listener, so a drop anywhere on the screen
		// reaches onDrag and counts as handled.
		llLeft.setOnDragListener(this);
		llRight.setOnDragListener(this);
		view.setOnDragListener(this);
		llUpperLayout.setOnDragListener(this);
		etMessage.setOnDragListener(this);
		etSearch.setOnDragListener(this);
		gvContacts.setOnDragListener(this);
		ivRefer.setOnClickListener(this);
		animRotate.setAnimationListener(this);

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Match the query against first, last, "last first" and "first last"
				filteredConnectionsList.clear();
				for (int i = 0; i < connectionsList.size(); i++) {
					if (connectionsList.get(i).getFirstName().toLowerCase()
							.contains(s.toString().trim().toLowerCase())
							|| connectionsList.get(i).getLastName()
									.toLowerCase()

									.contains(s.toString().trim().toLowerCase())
							|| (connectionsList.get(i).getLastName()
									.toLowerCase()
									+ " " + connectionsList.get(i)
									.getFirstName().toLowerCase())
									.contains(s.toString().trim().toLowerCase())
							|| (connectionsList.get(i).getFirstName()
									.toLowerCase()
									+ " " + connectionsList.get(i)
									.getLastName().toLowerCase())
									.contains(s.toString().trim().toLowerCase()))
					{
						filteredConnectionsList.add(connectionsList.get(i));
					}
					contactAdapter.notifyDataSetChanged();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		getConnections();
		return view;
	}

	@Override
	public void onResume() {
		// The version dialog shows when the screen comes back after onStop or on the first check,
		// unless the application flags a dialog navigation. In that case the flag is only
		// consumed, so the dialog is skipped once.
		if ((!isVersionVerificationRequired && !application.isVersionVerificationFirstTime())
				|| application.isVersionVerificationDialogNavigation()) {
			application.setVersionVerificationDialogNavigation(false);
		} else {
			((BaseActivity) getActivity()).displayVersionVerificationDialog();
			isVersionVerificationRequired = false;
			// Clearing both flags means the dialog shows again only after another onStop.
			application.setVersionVerificationFirstTime(false);
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		// Marks that the next onResume must show the version dialog.
		isVersionVerificationRequired = true;
		super.onStop();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Touch listener for the filled slot images, added on drop. A touch on either image starts
		// a drag that carries that slot's profile and passes the touched view as local state for
		// ACTION_DRAG_ENDED.
		View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
		if (view == ivLeft) {
			strName = strLeftName;
			draggingProfile = leftProfile;
			pictureUrl = leftProfile.getPictureUrl();

		} else if (view == ivRight) {
			strName = strRightName;
			draggingProfile = rightProfile;
			pictureUrl = rightProfile.getPictureUrl();
		}
		view.startDrag(null, shadowBuilder, view, 0);
		return true;
	}

	@Override
	public boolean onDrag(View layoutview, DragEvent dragevent) {

		int action = dragevent.getAction();
		switch (action) {
		// Entering a slot turns it blue as a drop cue.
		case DragEvent.ACTION_DRAG_ENTERED:
			if (layoutview == llLeft) {
				llLeft.setBackgroundResource(R.drawable.referral_image_bg_blue);
			}
			if (layoutview == llRight) {
				llRight.setBackgroundResource(R.drawable.referral_image_bg_blue);
			}
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			// Leaving a slot empties it. This is how a placed contact is removed: drag its image
			// out of its own slot. The same reset runs when any drag passes over a slot and then
			// leaves it.
			if (layoutview != view) {
				if (layoutview == llLeft) {
					ivLeft.setImageResource(android.R.color.transparent);
					ivLeft.setVisibility(View.GONE);
					tvLeft.setVisibility(View.VISIBLE);
					llLeft.setBackgroundResource(android.R.color.white);
					strLeftName = getActivity().getString(R.string._first_contact_);
					leftProfile = null;
					isLeftSet = false;
					// Redraws the refer button and title for the now-empty slot.
					setReferImage();

				}
				if (layoutview == llRight) {
					ivRight.setImageResource(android.R.color.transparent);
					ivRight.setVisibility(View.GONE);
					tvRight.setVisibility(View.VISIBLE);
					llRight.setBackgroundResource(android.R.color.white);
					strRightName = getActivity().getString(R.string._second_contact_);
					rightProfile = null;
					isRightSet = false;
					setReferImage();
				}

			}
			break;
		case DragEvent.ACTION_DROP:
			try {
				// Only the two slots accept a contact. A drop anywhere else just turns both slots
				// black.
				if ((layoutview == llLeft) || (layoutview == llRight)) {

					ViewGroup parent = (ViewGroup) view.getParent();
					if (layoutview == llLeft) {
						// The same contact cannot occupy both slots
						if (isRightSet) {
							if (rightProfile != null) {
								if (draggingProfile.getLinkedinId()
										.equalsIgnoreCase(
												rightProfile.getLinkedinId())) {
									llLeft.setBackgroundResource(R.drawable.referral_image_bg_black);
									break;
								}
							}
						}
						if (isLeftSet) {
							if (leftProfile != null) {
								if (draggingProfile.getLinkedinId()
										.equalsIgnoreCase(
												leftProfile.getLinkedinId())) {
									llLeft.setBackgroundResource(R.drawable.referral_image_bg_black);
									break;
								}
							}
						}
						// The drop is accepted: the picture loads into the slot, the name becomes
						// its title part, and the image gains the touch listener so the contact
						// can later be dragged out.
						imageLoader.displayImage(pictureUrl, ivLeft,
								imageOptions);
						llLeft.setBackgroundResource(android.R.color.transparent);
						strLeftName = strName;
						tvLeft.setVisibility(View.GONE);
						ivLeft.setVisibility(View.VISIBLE);
						leftProfile = draggingProfile;
						ivLeft.setOnTouchListener(this);
						isLeftSet = true;
					}
					if (layoutview == llRight) {
						if (isLeftSet) {
							if (leftProfile != null) {
								if (draggingProfile.getLinkedinId()
										.equalsIgnoreCase(
												leftProfile.getLinkedinId())) {
									llRight.setBackgroundResource(R.drawable.referral_image_bg_black);
									break;
								}
							}
						}
						if (isRightSet) {
							if (rightProfile != null) {
								if (draggingProfile.getLinkedinId()
										.equalsIgnoreCase(
												rightProfile.getLinkedinId())) {
									llRight.setBackgroundResource(R.drawable.referral_image_bg_black);
									break;
								}
							}
						}
						imageLoader.displayImage(pictureUrl, ivRight,
								imageOptions);
						llRight.setBackgroundResource(android.R.color.transparent);
						strRightName = strName;
						tvRight.setVisibility(View.GONE);
						ivRight.setVisibility(View.VISIBLE);
						rightProfile = draggingProfile;
						ivRight.setOnTouchListener(this);
						isRightSet = true;
					}
					// Updates the refer button state and the "X and Y Introduction" title for the
					// new slot contents.
					setReferImage();
					view.setVisibility(View.VISIBLE);
					if (dropEventNotHandled(dragevent)) {

					}

				} else if ((layoutview == view)) {
					AnimationUtils.loadAnimation(getActivity()
							.getApplicationContext(), R.anim.rotate);
					llLeft.setBackgroundResource(R.drawable.referral_image_bg_black);
					llRight.setBackgroundResource(R.drawable.referral_image_bg_black);
				} else if ((layoutview == llUpperLayout)
						|| (layoutview == etMessage)
						|| (layoutview == tvNames)) {
					llLeft.setBackgroundResource(R.drawable.referral_image_bg_black);
					llRight.setBackgroundResource(R.drawable.referral_image_bg_black);
				} else {
					llLeft.setBackgroundResource(R.drawable.referral_image_bg_black);
					llRight.setBackgroundResource(R.drawable.referral_image_bg_black);

				}

			} catch (Exception e) {
				e.printStackTrace();

			}
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			// The local state is the view passed to startDrag. It is shown again only when no
			// listener took the drop.
			View localState = (View) dragevent.getLocalState();
			// A drag released where nothing takes it leaves the dragged view shown.
			if (dropEventNotHandled(dragevent)) {
				localState.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void setReferImage() {
		// Exactly one of the four branches applies. For example, left filled and right empty gives
		// loading_referral_grey, and both filled gives loading_referral.
		if ((!isLeftSet) && (!isRightSet)) {
			ivRefer.setImageDrawable(getResources().getDrawable(
					R.drawable.loading_referral_grey_init));
		}
		if ((isLeftSet) && (!isRightSet)) {
			ivRefer.setImageDrawable(getResources().getDrawable(
					R.drawable.loading_referral_grey));
		}
		if ((isRightSet) && (!isLeftSet)) {
			ivRefer.setImageDrawable(getResources().getDrawable(
					R.drawable.loading_referral_only_blue));
		}
		if ((isLeftSet) && (isRightSet)) {
			ivRefer.setImageDrawable(getResources().getDrawable(
					R.drawable.loading_referral));
		}
		// With only the left slot set to "Ann Lee", the title reads "Ann Lee and " followed by the
		// second-contact placeholder and " Introduction".
		tvNames.setText(strLeftName + " and " + strRightName + " Introduction");
		if (!isLeftSet) {
			ivLeft.setVisibility(View.GONE);
			tvLeft.setVisibility(View.VISIBLE);
			llLeft.setBackgroundResource(R.drawable.referral_image_bg_black);
		} else {
			ivLeft.setVisibility(View.VISIBLE);
			tvLeft.setVisibility(View.GONE);
		}

		if (!isRightSet) {
			ivRight.setVisibility(View.GONE);
			tvRight.setVisibility(View.VISIBLE);
			llRight.setBackgroundResource(R.drawable.referral_image_bg_black);
		} else {
			ivRight.setVisibility(View.VISIBLE);
			tvRight.setVisibility(View.GONE);
		}

	}

	/**
	 * getResult reflects what the ACTION_DROP handler returned. onDrag returns true for every
	 * drop, so this is true only when the drag is released outside every registered view.
	 */
	private boolean dropEventNotHandled(DragEvent dragEvent) {
		return !dragEvent.getResult();
	}

	/**
	 * Lets code outside this class name the profile of a drag that starts outside the slots,
	 * before the drop reads it.
	 */
	public void setDraggingProfile(ProfileModel profileModel) {
		this.draggingProfile = profileModel;

	}

	@Override
	public void onClick(View v) {
		String strMessage = etMessage.getText().toString();
		// A send needs both slots filled and a non-empty message. Otherwise an explanatory dialog
		// is shown and nothing starts.
		if (v == ivRefer) {
			if ((isLeftSet) && (isRightSet)) {
				if (!TextUtils.isEmpty(strMessage)) {
					// The button stays disabled until setMessageSent runs. That happens only after
					// both the request and the rotate animation have finished, or at once when
					// there is no network to send over.
					ivRefer.setEnabled(false);
					ivRefer.setClickable(false);
					v.startAnimation(animRotate);
					sendRecommendation();
				} else {
					Util.displayDialogNormalMessage(
							getString(R.string.app_name),
							getString(R.string.please_enter_message),
							getActivity());
				}
			} else {
				Util.displayDialogNormalMessage(getString(R.string.app_name),
						getString(R.string.drag_two_contacts), getActivity());
			}
		}
	}

	/**
	 * Sends the introduction for the current left and right profiles, read at run time, and
	 * collects the error status that onPostExecute turns into sendFailed.
	 */
	private class SendRecommendationTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<ProfileModel> selectedLinkedinContacts;
		private ArrayList<ProfileModel> selectedProsimityContacts;
		private WSSendRecommendation wsSendRecommendation;
		private APISendMessage apiSendMessage;
		private String message = "";
		private String wsStatus = "";
		private String errorStatus ="";
		private String errorMessage ="";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				selectedLinkedinContacts = new ArrayList<ProfileModel>();
				// For example, a left profile flagged as a connection and an unflagged right
				// profile make one list of one each, so both services are called.
				selectedProsimityContacts = new ArrayList<ProfileModel>();
				// Each of the two profiles is routed by its flag. Prosimity contacts go to
				// WSSendRecommendation, and LinkedIn-only contacts go to APISendMessage with the
				// typed message. A mixed pair calls both services.
				if (!leftProfile.isProsimityConnection()) {
					selectedLinkedinContacts.add(leftProfile);
				} else {
					selectedProsimityContacts.add(leftProfile);
				}
				if (!rightProfile.isProsimityConnection()) {
					selectedLinkedinContacts.add(rightProfile);
				} else {
					selectedProsimityContacts.add(rightProfile);
				}
				// The status and message fields of WSSendRecommendation are not read, so this path
				// never sets sendFailed.
				if (selectedProsimityContacts.size() > 0) {
					wsSendRecommendation = new WSSendRecommendation(getActivity());
					wsSendRecommendation.executeService(selectedProsimityContacts);
				}
				if (selectedLinkedinContacts.size() > 0) {
					apiSendMessage = new APISendMessage(getActivity());
					apiSendMessage.executeReferralService(
							selectedLinkedinContacts, true, etMessage.getText().toString());
					// The error fields keep their empty defaults unless APISendMessage ran, so a
					// pair of flagged connections always counts as a success.
					errorStatus = apiSendMessage.getErrorStatus();
					errorMessage = apiSendMessage.getMessage();
				}

			} catch (Exception e) {
				e.printStackTrace();

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A fragment that has left its activity has no screen to report to.
			if (!isAdded()) {
				return;
			}
			// A failure needs both a status and a message. For example, status "401" with an empty
			// message is not treated as failed.
			sendFailed = !TextUtils.isEmpty(errorStatus)
					&& (!TextUtils.isEmpty(errorMessage));
			if (sendFailed) {
				application.handleLinkedinError(getActivity(),
						errorStatus, errorMessage);
			}
			// The success dialog waits for both the request and the rotate animation to finish
			if (messageSent) {
				// The success dialog is skipped on failure, but setMessageSent still runs to
				// re-enable the button.
				if (!sendFailed) {
					Util.displayDialogNormalMessage(getString(R.string.app_name),
							getString(R.string.message_sent), getActivity());
				}
				messageSent = false;
				setMessageSent();
			} else {
				// The animation is still spinning, so onAnimationEnd will finish the handshake.
				messageSent = true;
			}
		}

	}

	/**
	 * Starts the contact fetch only when the network is up. A task that is still running is left
	 * alone, so repeat calls never start a second fetch.
	 */
	private void getConnections() {
		if (Util.isNetworkAvailable(getActivity())) {
			if (connectionsTask.getStatus() == AsyncTask.Status.PENDING) {
				connectionsTask.execute();
			} else if (connectionsTask.getStatus() == AsyncTask.Status.FINISHED) {
				connectionsTask = new ConnectionsTask();
				connectionsTask.execute();
			}
		} else {
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet), getActivity(),
					false);
		}
	}

	/**
	 * Records the name and picture of a contact about to be dragged, and highlights each empty
	 * slot white as a possible target.
	 */
	public void setImageUri(String pictureUrl, String strFirstName,
			String strLastName) {
		this.pictureUrl = pictureUrl;
		// The first and last names are joined with one space, for example "Ann" and "Lee" become
		// "Ann Lee".
		strName = strFirstName + " " + strLastName;
		if (!isLeftSet) {
			llLeft.setBackgroundResource(R.drawable.referral_image_bg_white);
		}
		if (!isRightSet) {
			llRight.setBackgroundResource(R.drawable.referral_image_bg_white);

		}

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Same handshake as onPostExecute: it only acts on the refer button's rotate animation,
		// and the dialog appears when this side finishes second.
		if (animation == animRotate) {
			if (messageSent) {
				if (!sendFailed) {
					Util.displayDialogNormalMessage(getString(R.string.app_name),
							getActivity().getString(R.string.message_sent_successfully),
							getActivity());
				}
				messageSent = false;
				setMessageSent();
			} else {
				messageSent = true;
			}

		}

	}

	/**
	 * Returns the screen to its initial state: both slots empty with placeholder names, the
	 * message cleared, and the refer button enabled again. After a failed send only the button
	 * comes back, so the contacts and message stay for another try.
	 */
	private void setMessageSent() {
		// The button comes back in every case, including after a failure, since onClick disabled
		// it.
		ivRefer.setEnabled(true);
		ivRefer.setClickable(true);
		if (sendFailed) {
			return;
		}
		isLeftSet = false;
		isRightSet = false;
		llLeft.setBackgroundResource(R.drawable.referral_image_bg_black);
		llRight.setBackgroundResource(R.drawable.referral_image_bg_black);
		tvLeft.setVisibility(View.VISIBLE);
		tvRight.setVisibility(View.VISIBLE);
		ivLeft.setVisibility(View.GONE);
		ivRight.setVisibility(View.GONE);
		strLeftName = getActivity().getString(R.string._first_contact_);
		strRightName = getActivity().getString(R.string._second_contact_);

		leftProfile = null;
		rightProfile = null;
		etMessage.setText("");
		// With both flags false, this shows the initial refer image and a title made of both
		// placeholders.
		setReferImage();

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (animation == animRotate) {

		}
	}

	private void sendRecommendation() {
		// The network check runs after onClick has disabled the button and begun the animation, so
		// the offline branch must undo both. A task still running is not restarted.
		if (Util.isNetworkAvailable(getActivity())) {
			if (sendRecommendationTask.getStatus() == AsyncTask.Status.PENDING) {
				sendRecommendationTask.execute();
			} else if (sendRecommendationTask.getStatus() == AsyncTask.Status.FINISHED) {
				sendRecommendationTask = new SendRecommendationTask();
				sendRecommendationTask.execute();
			}
		} else {
			// No send runs, so the button and its animation, which has not started yet, are
			// set back at once.
			ivRefer.clearAnimation();
			ivRefer.setEnabled(true);
			ivRefer.setClickable(true);
			Util.displayDialog(getString(R.string.app_name),
					getString(R.string.please_check_internet), getActivity(),
					false);
		}
	}

	/**
	 * Fetches the contact list and the list of connected users, then marks each entry with
	 * setProsimityConnection and merges them into connectionsList and filteredConnectionsList.
	 */
	private class ConnectionsTask extends AsyncTask<Void, Void, Void> {

		private APIConnections wsConnections;
		private WSGetReferralUserList wsReferralUserList;
		ProgressDialog progressDialog;
		private ArrayList<ProfileModel> profileList;
		private ArrayList<ProfileModel> prosimityContacts;
		private String message = "";
		private String wsStatus = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog covers the whole fetch and is cancelled first thing in
			// onPostExecute.
			progressDialog = Util.getProgressDialog(getActivity());
			progressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				wsConnections = new APIConnections(getActivity());
				profileList = wsConnections.executeService(0, 500);
				wsReferralUserList = new WSGetReferralUserList(getActivity());
				prosimityContacts = wsReferralUserList.executeService();
				wsStatus = wsReferralUserList.getWsStatus();
				message = wsReferralUserList.getStatusMessage();
			} catch (Exception e) {
				// A failure leaves the lists null, which onPostExecute treats as empty.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}

			// Entries from the first list are flagged false, meaning not connected.
			if (profileList != null && profileList.size() > 0) {
				connectionsList.clear();
				connectionsList.addAll(profileList);
				for (int i = 0; i < connectionsList.size(); i++) {
					connectionsList.get(i).setProsimityConnection(false);
				}
				filteredConnectionsList.addAll(connectionsList);
			} else {
				connectionsList.clear();
			}
			// Connected users are merged only when the service answered with status "200" and
			// message "SUCCESS". Otherwise the grid shows only the first list.
			if (prosimityContacts != null && prosimityContacts.size() > 0
					&& wsStatus.equalsIgnoreCase("200")
					&& message.equalsIgnoreCase("SUCCESS")) {
				for (int i = 0; i < prosimityContacts.size(); i++) {
					prosimityContacts.get(i).setProsimityConnection(
							true);
				}
				// Drop LinkedIn entries that are already Prosimity contacts
				if ((connectionsList != null)
						&& (connectionsList.size() > 0)) {
					// For example, contacts [A, B] and connected users [B'], where B' has B's
					// getLinkedinId, leave [A], and the append below gives [A, B'].
					for (int i = 0; i < prosimityContacts.size(); i++) {
						for (int j = 0; j < connectionsList.size(); j++) {
							if (prosimityContacts.get(i)
									.getLinkedinId()
									.equalsIgnoreCase(

											connectionsList.get(j)
													.getLinkedinId())) {
								connectionsList.remove(j);
							}
						}
					}
					// The filtered list is rebuilt from the pruned list, so the grid drops the
					// removed entries.
					filteredConnectionsList.clear();
					filteredConnectionsList.addAll(connectionsList);

				}
				// Connected users are appended to both lists, so they show in the grid and can be
				// searched.
				connectionsList.addAll(prosimityContacts);
				filteredConnectionsList.addAll(prosimityContacts);
				contactAdapter.notifyDataSetChanged();
				etSearch.setEnabled(true);
			} else {
				contactAdapter.notifyDataSetChanged();
				etSearch.setEnabled(true);
			}
		}
	}

	/**
	 * Adds the given ImageView to the fragment's main layout.
	 */
	public void addDraggingView(ImageView ivContact) {
		LinearLayout llMainLayout = (LinearLayout) view
				.findViewById(R.id.fragment_referral_ll_main_layout);
		llMainLayout.addView(ivContact);

	}
}
