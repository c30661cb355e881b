/*
 * Runs the user's own profile screen. It loads the stored settings and complements, then the
 * detailed profile, and lets the user edit a public advertisement text, switch summary visibility
 * and search for and pick complements. onCreateView wires up the views and starts
 * SettingServiceTask. That task fills the selected and suggested complement lists, then chains
 * DetailProfileTask to fill the header and, until a profile update has succeeded once, ProfileTask
 * followed by UpdateProfileTask. Typing in the search field drives SearchComplementsTask, picking
 * a suggestion appends to selectedComplements, and AddComplementsTask saves that list. Each
 * background job lives in one field and is started through a helper that makes a new instance once
 * the old one has finished.
 */
package com.calraren.prosimity.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.adapters.SettingsComplementAdapter;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.ProfileModel;
import com.calraren.prosimity.models.SettingModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.APIProfile;
import com.calraren.prosimity.webservices.APIProfilePicture;
import com.calraren.prosimity.webservices.WSAddComplements;
import com.calraren.prosimity.webservices.WSChangeSumaryVisibility;
import com.calraren.prosimity.webservices.WSGetComplements;
import com.calraren.prosimity.webservices.WSGetDetailProfile;
import com.calraren.prosimity.webservices.WSGetSettings;
import com.calraren.prosimity.webservices.WSSearchComplements;
import com.calraren.prosimity.webservices.WSUpdateAdvertisementText;
import com.calraren.prosimity.webservices.WSUpdateProfile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * Listens to the summary visibility toggle, clicks on the edit icon, focus changes of the
 * advertisement and search fields, and clicks on complement suggestions. The fields below are
 * shared between these handlers and the AsyncTask callbacks on the main thread.
 */
public class ProfileFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener {
	/**
	 * Sent to the server by ChangeSummaryVisibilityTask together with summaryVisibility. Every
	 * assignment shown sets it to true.
	 */
	private boolean complementsVisibility;
	/**
	 * Mirrors the toggle state. ChangeSummaryVisibilityTask reads it when its body runs.
	 */
	private boolean summaryVisibility;
	private EditText etSearchComplement;
	/**
	 * Backing list of complementAdapter, so it must be changed in place and then notified. It is
	 * seeded with the full complement list from the settings load and later replaced by each
	 * search result.
	 */
	private ArrayList<String> complementSuggestions;
	private ArrayAdapter<String> complementAdapter;
	private SettingsComplementAdapter selectedComplementAdapter;
	private SettingServiceTask settingServiceTask;
	private ListView lvComplementSuggestion, lvSelectedComplements;
	/**
	 * Records whether the keyboard was requested. It is set by focus gains and by the opening
	 * route, and cleared on focus loss.
	 */
	private boolean isKeyboardShown = false;
	/**
	 * Opening route: isFromChat comes from newInstance, and isFromTimeline comes from newInstance
	 * or the "goBackToTimeline" argument.
	 */
	private boolean isFromChat, isFromTimeline;
	private ImageView ivEdit, ivProfilePic;
	private TextView tvHeadline, tvIndustry, tvFirstName, tvLastName;
	private ToggleButton tbVisibility;
	private ScrollView mainScroll;
	private EditText etAdvertisement;
	private ProsimityApplication application;
	private ChangeSummaryVisibilityTask changeSummaryVisibilityTask;
	private DetailProfileTask detailProfileTask;
	private UpdateProfileTask updateProfileTask;
	private ProfileTask profileTask;
	private ProgressBar progressBar;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private AdvertisementTask advertisementTask;
	/**
	 * User type from the loaded detail profile, sent along with the advertisement text. It stays
	 * empty until DetailProfileTask has finished.
	 */
	private String userType = "";
	private String advText = "";
	/**
	 * Paging window for complement searches: first result 0, at most 10 results.
	 */
	private int complementsStart = 0;
	private int complementsCount = 10;
	/**
	 * Latest non-empty text typed in the search field. The watcher writes it and
	 * SearchComplementsTask reads it.
	 */
	private String complementsQuery = "";
	/**
	 * Set from the "goDirectToTimeline" argument. When true, Done on the keyboard with at least
	 * one selection saves the complements and switches to LoadingFragment.
	 */
	private boolean isFirstTime = false;
	/**
	 * Complements the user has chosen, shared by reference with selectedComplementAdapter. The
	 * settings load replaces its contents and AddComplementsTask sends a copy of it.
	 */
	private ArrayList<String> selectedComplements = new ArrayList<String>();
	private SearchComplementsTask searchComplementsTask;
	private AddComplementsTask addComplementsTask;
	private boolean isFromSmallTimeline;
	/**
	 * Becomes true once a settings response has been received.
	 */
	boolean canSetComplementVisibility = false;
	/**
	 * Pieces of the last stored complement string after splitting on "~".
	 */
	private String[] comps = { "", "", "" };
	/**
	 * Y position of the last ACTION_DOWN on the main scroll view, used to tell a tap from a drag.
	 */
	private float previousY = 0;
	/**
	 * Set in onStop so that the next onResume shows the version verification dialog again.
	 */
	private boolean isVersionVerificationRequired = false;

	/**
	 * Shows the complements panel when either the selected list or the suggestion list has
	 * entries. For example, with 0 selected and 0 suggestions it is GONE. The selected list's
	 * height is recomputed from its rows. With closeActivity true, the panel is hidden whatever
	 * the lists hold and the application's complement-selected flag is cleared.
	 */
	public void setLayoutVisiblity(boolean closeActivity) {
		if (selectedComplements.size() <= 0 && complementSuggestions.size() <= 0) {
			rlComplements.setVisibility(View.GONE);
		} else {
			rlComplements.setVisibility(View.VISIBLE);
		}
		Util.setListViewHeightBasedOnChildren(lvSelectedComplements);
		if (closeActivity) {
			application.setIscomplementSelectd(false);
			rlComplements.setVisibility(View.GONE);
		}
	}

	/**
	 * Container of the search field and both complement lists, shown or hidden by
	 * setLayoutVisiblity and the text watcher.
	 */
	private RelativeLayout rlComplements;

	/**
	 * The version dialog is shown on the first run or after a return from onStop, unless the
	 * application marks that the dialog itself caused the navigation. In that case the mark is
	 * cleared instead, so the next resume can show it again.
	 */
	@Override
	public void onResume() {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if ((isVersionVerificationRequired || application.isVersionVerificationFirstTime())
				&& !application.isVersionVerificationDialogNavigation()) {
			((BaseActivity) getActivity()).displayVersionVerificationDialog();
			isVersionVerificationRequired = false;
			application.setVersionVerificationFirstTime(false);
		} else {
			application.setVersionVerificationDialogNavigation(false);
		}
		super.onResume();
	}

	/**
	 * Any stop, including leaving the app, makes the next resume repeat the version check.
	 */
	@Override
	public void onStop() {
		isVersionVerificationRequired = true;
		super.onStop();
	}

	/**
	 * Builds the views and adapters, reads the opening route from the arguments, installs touch,
	 * editor and focus listeners, and starts the settings load. Arguments are read before the
	 * listeners are used, because the tap and Done handlers branch on the route flags.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_layout, null);
		GoogleAnalyticsTracker.sendTrackingEvent("InAppScreen", "ScreenLoaded", "SelfProfile", null);

		mainScroll = (ScrollView) view.findViewById(R.id.fragment_profile_scroll_main);
		rlComplements = (RelativeLayout) view.findViewById(R.id.fragment_settings_rl_complements);
		Util.hideSoftKeyboard(getActivity());
		((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
		((BaseActivity) getActivity()).setDefaultActionbar();
		((BaseActivity) getActivity()).getProfileLogoClick(this);
		((BaseActivity) getActivity()).changeTitle(getString(R.string.title_activity_profile));
		etSearchComplement = (EditText) view.findViewById(R.id.fragment_settings_et_complements_search);
		lvComplementSuggestion = (ListView) view.findViewById(R.id.fragment_settings_lv_complement_suggestion);
		lvSelectedComplements = (ListView) view.findViewById(R.id.fragment_settings_lv_selected_complement);
		settingServiceTask = new SettingServiceTask();
		complementSuggestions = new ArrayList<String>();
		addComplementsTask = new AddComplementsTask();
		searchComplementsTask = new SearchComplementsTask();

		// Each argument key is optional. A missing key leaves the flag as newInstance or the field
		// default set it.
		if (getArguments() != null) {
			if (getArguments().containsKey("goDirectToTimeline")) {
				isFirstTime = getArguments().getBoolean("goDirectToTimeline");
			}
		}
		
		if (getArguments() != null) {
			if (getArguments().containsKey("goBackToTimeline")) {
				isFromTimeline = getArguments().getBoolean("goBackToTimeline");
			}
		}
		if (getArguments() != null)
		{
			if(getArguments().containsKey("goBackToSmallTimeline"))
			{
				isFromSmallTimeline=getArguments().getBoolean("goBackToSmallTimeline");
			}
		}


		// The adapter wraps complementSuggestions itself, not a copy, so clear/addAll followed by
		// notifyDataSetChanged is enough to refresh it.
		complementAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_fragment_settings_listview_complements, R.id.row_settings_tv_complement, complementSuggestions);
		selectedComplementAdapter = new SettingsComplementAdapter(this, selectedComplements);
		// Returning false lets the ScrollView still scroll and handle the event. This listener
		// only watches for taps.
		mainScroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)
					previousY = event.getY();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// isTap is true when the finger travelled less than 2 px between down and
					// up. The block below therefore runs on a tap and not at the end of a scroll
					// drag.
					boolean isTap = (Math.abs(previousY - event.getY()) < 2);
					if (isTap) {
						v.requestFocus();
						// When opened from a timeline screen with at least one selection, a tap
						// saves the complements, reports RESULT_OK with the route extra to the
						// target fragment and pops back. This needs a target fragment to have been
						// set by the caller.
						if (isFromTimeline) {
							if (selectedComplements.size() > 0) {
								callAddComplements();
								application.setIscomplementSelectd(true);
								Intent intent = new Intent();
								intent.putExtra("goBackToTimeline", true);
								getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
								getFragmentManager().popBackStack();
							}
						}
						if (isFromSmallTimeline) {
							if (selectedComplements.size() > 0) {
								callAddComplements();
								application.setIscomplementSelectd(true);
								Intent intent = new Intent();
								intent.putExtra("goBackToSmallTimeline", true);
								getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
								getFragmentManager().popBackStack();
							}
						}
						hideSoftKeyboard(getActivity());
					}
				}
				return false;
			}
		});

		lvComplementSuggestion.setAdapter(complementAdapter);
		lvSelectedComplements.setAdapter(selectedComplementAdapter);
		setLayoutVisiblity(false);
		Util.setListViewHeightBasedOnChildren(lvSelectedComplements);
		etSearchComplement.addTextChangedListener(watcher);
		lvComplementSuggestion.bringToFront();
		lvComplementSuggestion.setOnItemClickListener(this);
		// While a finger is down on the suggestion list, the parents are told not to intercept, so
		// the list scrolls inside the outer ScrollView. The event is then handed to the list
		// directly and reported as consumed.
		lvComplementSuggestion.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;

					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}

				v.onTouchEvent(event);
				return true;
			}
		});
		etSearchComplement.clearFocus();

		etSearchComplement.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null KeyEvent means the action came from the soft keyboard's action button,
				// not a hardware key. Only Done is handled, and other actions return false so the
				// default handling runs.
				if (event == null) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (isFirstTime) {
							if (selectedComplements.size() > 0) {
								callAddComplements();
								((BaseActivity) getActivity()).switchContent(new LoadingFragment());
							}
						}
						if (isFromTimeline) {
							if (selectedComplements.size() > 0) {
								callAddComplements();
								application.setIscomplementSelectd(true);
								Intent intent = new Intent();
								intent.putExtra("goBackToTimeline", true);
								getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
								getFragmentManager().popBackStack();
							}
						}

						if(isFromSmallTimeline)
						{
							if (selectedComplements.size() > 0) {
								callAddComplements();
								application.setIscomplementSelectd(true);
								Intent intent = new Intent();
								intent.putExtra("goBackToSmallTimeline", true);
								getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
								getFragmentManager().popBackStack();
							}
						}
						hideSoftKeyboard(getActivity());
						return true;
					}
				}
				return false;
			}

		});

		progressBar = (ProgressBar) view.findViewById(R.id.fragment_profile_pb);
		// The application object is fetched here, before getSettingService starts tasks that read
		// it.
		application = (ProsimityApplication) getActivity().getApplicationContext();
		getSettingService();
		changeSummaryVisibilityTask = new ChangeSummaryVisibilityTask();
		detailProfileTask = new DetailProfileTask();
		profileTask = new ProfileTask();
		updateProfileTask = new UpdateProfileTask();
		advertisementTask = new AdvertisementTask();

		imageLoader = application.getImageLoader();
		// Profile images fade in over 300 ms, fall back to the blue avatar for an empty URI or a
		// failure, are cached on disc, and are scaled exactly to the requested size.
		imageOptions = new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(300))
				.showImageForEmptyUri(R.drawable.blue_avatar).showImageOnFail(R.drawable.blue_avatar)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		ivProfilePic = (ImageView) view.findViewById(R.id.fragment_profile_iv_profilepic);
		// The picture is made square at the screen width. For example, a 1080 px wide screen gives
		// a 1080 × 1080 view.
		if (screenWidth > 0) {
			ivProfilePic.getLayoutParams().height = screenWidth;
			ivProfilePic.getLayoutParams().width = screenWidth;
		}

		ivEdit = (ImageView) view.findViewById(R.id.fragment_profile_iv_edit);
		tvHeadline = (TextView) view.findViewById(R.id.fragment_profile_tv_headline);
		tvIndustry = (TextView) view.findViewById(R.id.fragment_profile_tv_industry);
		tvFirstName = (TextView) view.findViewById(R.id.fragment_profile_tv_firstname);
		tvLastName = (TextView) view.findViewById(R.id.fragment_profile_tv_lastname);
		tbVisibility = (ToggleButton) view.findViewById(R.id.fragment_profile_tb_visibility);
		tbVisibility.setChecked(true);
		tvFirstName.setTypeface(Util.getTypefaceRegular(getActivity()));
		tvLastName.setTypeface(Util.getTypefaceRegular(getActivity()));
		tvIndustry.setTypeface(Util.getTypefaceRegular(getActivity()));
		tvHeadline.setTypeface(Util.getTypefaceRegular(getActivity()));

		etAdvertisement = (EditText) view.findViewById(R.id.fragment_profile_et_advertisement);
		etAdvertisement.bringToFront();
		// The opening route decides the first focus. From chat the edit icon is hidden, and from a
		// timeline the search field is focused, which shows the keyboard through onFocusChange.
		if (isFromChat) {
			ivEdit.setVisibility(View.INVISIBLE);
			isKeyboardShown = true;
		} else if (isFromTimeline) {
			etSearchComplement.requestFocus();
			isKeyboardShown = true;
		}else if(isFromSmallTimeline){
			etSearchComplement.requestFocus();
			isKeyboardShown = true;
		}

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ivEdit.setOnClickListener(this);
		tbVisibility.setOnCheckedChangeListener(this);
		etAdvertisement.setOnFocusChangeListener(this);
		etSearchComplement.setOnFocusChangeListener(this);

		return view;
	}

	private void getSettingService() {
		if (isAdded()) {
			if (Util.isNetworkAvailable(getActivity())) {
				// An AsyncTask instance can run only once. A PENDING task is started, a FINISHED
				// one is replaced by a new instance, and a call while one is RUNNING is dropped.
				// The other launch helpers below follow the same rule, except searchComplements.
				if (settingServiceTask.getStatus() == Status.PENDING) {
					settingServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else if (settingServiceTask.getStatus() == Status.FINISHED) {
					settingServiceTask = new SettingServiceTask();
					settingServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
			}
		}
	}

	/**
	 * The duplicate check ignores case, so "java" counts as already selected when "Java" is in the
	 * list. In that case a dialog is shown and nothing is added. Otherwise the entry is appended,
	 * and the adapter and panel are refreshed.
	 */
	private void setSelectedComplements(String strSelectedComplement) {
		lvComplementSuggestion.setVisibility(View.GONE);
		boolean isAlreadySelected = false;
		for (int i = 0; i < selectedComplements.size(); i++) {
			if (selectedComplements.get(i).equalsIgnoreCase(strSelectedComplement))
			{
					isAlreadySelected = true;
					Util.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.already_selected), getActivity());
			}
		}

		if (!isAlreadySelected) {
			selectedComplements.add(strSelectedComplement);
			selectedComplementAdapter.notifyDataSetChanged();
			setLayoutVisiblity(false);
			Util.setListViewHeightBasedOnChildren(lvSelectedComplements);
		}
	}

	/**
	 * Clearing the search text afterwards triggers the watcher's empty-text branch, which also
	 * hides the panel when nothing is selected.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setSelectedComplements(lvComplementSuggestion.getItemAtPosition(position).toString());
		etSearchComplement.setText("");
		lvComplementSuggestion.setVisibility(View.GONE);
	}

	/**
	 * Same launch rule as the other helpers, but with the default serial execute and the two
	 * strings passed as task arguments in userId, token order.
	 */
	private void addComplements(String userId, String accessToken) {
		if (isAdded()) {
			if (Util.isNetworkAvailable(getActivity())) {
				if (addComplementsTask.getStatus() == Status.PENDING) {
					addComplementsTask.execute(userId, accessToken);
				} else if (addComplementsTask.getStatus() == Status.FINISHED) {
					addComplementsTask = new AddComplementsTask();
					addComplementsTask.execute(userId, accessToken);
				}
			} else {
				Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
			}
		}
	}

	/**
	 * Saves the current selection with the logged-in user's id and web access token taken from the
	 * application.
	 */
	public void callAddComplements() {
		addComplements(application.getProsimityUserId(), application.getWEB_ACCESS_TOKEN());
	}

	private static int allowedComplements = 3;

	/**
	 * Non-empty text becomes the query, starts a search and shows the suggestions. Empty text
	 * hides them. When the text length is 1, usually the first typed character, the scroll view is
	 * moved to the bottom after the current layout pass, and focus is returned to the search
	 * field.
	 */
	TextWatcher watcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!TextUtils.isEmpty(s)) {
				complementsQuery = s.toString();
				searchComplements();
				lvComplementSuggestion.setVisibility(View.VISIBLE);
				setLayoutVisiblity(false);

			} else {
				lvComplementSuggestion.setVisibility(View.GONE);
				if (selectedComplements.size() < 1)
					rlComplements.setVisibility(View.GONE);
			}
			if (s.length() == 1) {
				mainScroll.post(new Runnable() {
					@Override
					public void run() {
						mainScroll.fullScroll(ScrollView.FOCUS_DOWN);
						etSearchComplement.requestFocus();
					}
				});

			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Keeps focus in the search field after every edit.
			etSearchComplement.requestFocus();
		}
	};

	/**
	 * "chat" or "timeline" in any letter case sets the matching flag; any other value leaves both
	 * false. openedFrom must not be null, or equalsIgnoreCase throws.
	 */
	public static ProfileFragment newInstance(String openedFrom) {
		ProfileFragment profileFragment = new ProfileFragment();
		if (openedFrom.equalsIgnoreCase("chat")) {
			profileFragment.isFromChat = true;
		} else if (openedFrom.equalsIgnoreCase("timeline")) {
			profileFragment.isFromTimeline = true;
		}
		return profileFragment;
	}

	/**
	 * Unlike most helpers there is no isAdded check here. The offline dialog appears only while
	 * the fragment is visible.
	 */
	private void changeSummaryVisibility() {
		if (Util.isNetworkAvailable(getActivity())) {
			if (changeSummaryVisibilityTask.getStatus() == Status.PENDING) {
				changeSummaryVisibilityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (changeSummaryVisibilityTask.getStatus() == Status.FINISHED) {
				changeSummaryVisibilityTask = new ChangeSummaryVisibilityTask();
				changeSummaryVisibilityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			if (this.isVisible())
				Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}
	}

	/**
	 * Loads the name, picture, texts and visibility shown in the header. Called at the end of the
	 * settings load.
	 */
	private void getDetailProfile() {
		if (Util.isNetworkAvailable(getActivity())) {
			if (detailProfileTask.getStatus() == Status.PENDING) {
				detailProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (detailProfileTask.getStatus() == Status.FINISHED) {
				detailProfileTask = new DetailProfileTask();
				detailProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}
	}

	/**
	 * Fetches the profile to decide whether UpdateProfileTask should run. Called only while the
	 * "is_profile_updated" preference is false.
	 */
	private void getProfile() {
		if (Util.isNetworkAvailable(getActivity())) {
			if (profileTask.getStatus() == Status.PENDING) {
				profileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (profileTask.getStatus() == Status.FINISHED) {
				profileTask = new ProfileTask();
				profileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}
	}

	private void searchComplements() {
		if (Util.isNetworkAvailable(getActivity())) {
			if (searchComplementsTask.getStatus() == Status.PENDING) {
				searchComplementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// A search still running is for an older query: it is dropped for this one.
				searchComplementsTask.cancel(false);
				searchComplementsTask = new SearchComplementsTask();
				searchComplementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}
	}

	/**
	 * Pushes the fetched profile and picture URL to the service. Called from ProfileTask when the
	 * profile has a non-empty LinkedIn id.
	 */
	private void updateProfile() {
		if (Util.isNetworkAvailable(getActivity())) {
			if (updateProfileTask.getStatus() == Status.PENDING) {
				updateProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (updateProfileTask.getStatus() == Status.FINISHED) {
				updateProfileTask = new UpdateProfileTask();
				updateProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
		}
	}

	/**
	 * Both branches send the new state to the server and show or hide last name, headline and
	 * industry. A CompoundButton fires this only when its state actually changes. So the
	 * setChecked(false) made by DetailProfileTask for a hidden summary also runs this and sends
	 * false back.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			summaryVisibility = true;
			complementsVisibility = true;
			changeSummaryVisibility();
			tvLastName.setVisibility(View.VISIBLE);
			tvHeadline.setVisibility(View.VISIBLE);
			tvIndustry.setVisibility(View.VISIBLE);
		} else {
			summaryVisibility = false;
			complementsVisibility = true;
			changeSummaryVisibility();
			tvLastName.setVisibility(View.INVISIBLE);
			tvHeadline.setVisibility(View.INVISIBLE);
			tvIndustry.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Focusing the advertisement field leads onFocusChange to hide the edit icon and open the
	 * keyboard.
	 */
	@Override
	public void onClick(View v) {
		if (v == ivEdit) {
			etAdvertisement.requestFocus();
		}

	}

	/**
	 * Gaining focus shows the keyboard for whichever of the two fields got it. Losing focus on
	 * either shows the edit icon again and hides the keyboard.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (v == etAdvertisement) {
				ivEdit.setVisibility(View.INVISIBLE);
			}
			isKeyboardShown = true;

			if (v == etAdvertisement) {
				showSoftKeyboard(getActivity(), etAdvertisement);
			}

			if (v == etSearchComplement) {
				showSoftKeyboard(getActivity(), etSearchComplement);
			}

		} else {
			ivEdit.setVisibility(View.VISIBLE);
			hideSoftKeyboard(getActivity());
			isKeyboardShown = false;
		}

	}

	/**
	 * getCurrentFocus can return null when no view has focus. The resulting exception, like any
	 * other here, is caught and ignored, so hiding is best effort.
	 */
	private void hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {

		}
	}

	/**
	 * For the search field a KeyboradReceiver is passed so the keyboard's show result is delivered
	 * on a Handler created on the calling thread. Any exception is caught and ignored.
	 */
	public void showSoftKeyboard(Activity activity, EditText editText) {

		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (editText == etSearchComplement) {
				inputMethodManager.showSoftInput(editText, 0, new KeyboradReceiver(new Handler()));
			} else {
				inputMethodManager.showSoftInput(editText, 0);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Receives the input method's show result. It only calls the base implementation, which takes
	 * no action by itself.
	 */
	private class KeyboradReceiver extends ResultReceiver {

		public KeyboradReceiver(Handler handler) {
			super(handler);

		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

		}
	}

	/**
	 * Public entry for saving the advertisement text, ignored once the fragment is no longer
	 * added.
	 */
	public void callUpdateAdvertisement() {
		if (isAdded()) {
			sendAdvertisement();
		}
	}

	/**
	 * Same one-at-a-time launch rule, using the default serial execute.
	 */
	private void sendAdvertisement() {
		if (isAdded()) {
			if (Util.isNetworkAvailable(getActivity())) {
				if (advertisementTask.getStatus() == Status.PENDING) {
					advertisementTask.execute();
				} else if (advertisementTask.getStatus() == Status.FINISHED) {
					advertisementTask = new AdvertisementTask();
					advertisementTask.execute();
				}
			} else {
				Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
			}
		}
	}

	/**
	 * Fetches the user's settings and the full complement list in the background. The list comes
	 * from the application's cache when that is non-null and non-empty, and is otherwise fetched
	 * and stored in the cache. On the main thread it then fills both complement lists and starts
	 * the profile loads.
	 */
	private class SettingServiceTask extends AsyncTask<Void, Void, Void> {
		WSGetSettings wsGetSettings;
		SettingModel settingModel;
		WSGetComplements wsGetComplements;
		ArrayList<String> complementList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				wsGetSettings = new WSGetSettings(getActivity());
				settingModel = wsGetSettings.executeService();
				if (application.getComplementList() != null && application.getComplementList().size() > 0) {
					complementList = application.getComplementList();
				} else {
					wsGetComplements = new WSGetComplements(getActivity());
					complementList = wsGetComplements.executeService();
					application.setComplementList(complementList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have been removed while the request ran, and the steps below need
			// its views and context.
			if (isAdded()) {
				if (settingModel != null) {
					canSetComplementVisibility = true;
					String strComplements = settingModel.getComplements();
					// The stored complements are one string joined with "~". For example, "a~~b"
					// gives ["a","","b"], and the empty middle entry is skipped below. Trailing
					// empty entries are dropped by split itself. They replace the list, which
					// outlives a recreated view.
					comps = strComplements.split("~");
					selectedComplements.clear();
					for (int i = 0; i < comps.length; i++) {
						if (!TextUtils.isEmpty(comps[i])) {
							selectedComplements.add(comps[i]);
						}
					}
					selectedComplementAdapter.notifyDataSetChanged();
					setLayoutVisiblity(false);
					Util.setListViewHeightBasedOnChildren(lvSelectedComplements);
				}

				// The suggestions start as the full complement list until a search replaces them.
				if (complementList != null && complementList.size() > 0) {
					complementSuggestions.clear();
					complementSuggestions.addAll(complementList);
					complementAdapter.notifyDataSetChanged();
				}

				getDetailProfile();

				// The preference is saved only after an update succeeds, so getProfile then runs
				// on every settings load until the first success.
				if (!application.getSharedPreferences().getBoolean("is_profile_updated", false))
					getProfile();

			}
		}
	}

	/**
	 * Fetches the profile and, only when it has a non-empty LinkedIn id, chains UpdateProfileTask.
	 */
	private class ProfileTask extends AsyncTask<Void, Void, Void> {
		ProfileModel profileModel;
		private APIProfile wsProfile;
		private WSUpdateAdvertisementText wsUpdateAdvertisementText;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {

				wsProfile = new APIProfile(getActivity());
				profileModel = wsProfile.executeService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Skips the chained update when the fragment has been detached in the meantime.
			if (isDetached())
				return;
			if (profileModel != null && !TextUtils.isEmpty(profileModel.getLinkedinId())) {
				try {
					updateProfile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The progress dialog is created when the task object is constructed, using the activity
	 * current at that moment. It is shown for the duration of the request and dismissed in
	 * onPostExecute.
	 */
	private class UpdateProfileTask extends AsyncTask<Void, Void, Void> {

		private APIProfile wsProfile;
		private String profileUrl;
		private APIProfilePicture apiProfilePicture;
		private WSUpdateProfile wsUpdateProfile;
		private ProgressDialog progressDialog = Util.getProgressDialog(getActivity());
		private String message = "";
		private String wsResult = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				wsProfile = new APIProfile(getActivity());
				wsUpdateProfile = new WSUpdateProfile(getActivity());
				apiProfilePicture = new APIProfilePicture(getActivity());
				// The picture URL is looked up by the logged-in profile's LinkedIn id. It is sent
				// with a freshly fetched profile and the flag true.
				profileUrl = apiProfilePicture.executeService(application.getLoggedinUserProfile().getLinkedinId());
				wsUpdateProfile.executeService(wsProfile.executeProfileService(), profileUrl, true);
				wsResult = wsUpdateProfile.getWsStatus();
				message = wsUpdateProfile.getStatusMessage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isDetached())
				return;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Success requires both the status "200" and the message "SUCCESS", compared ignoring
			// case. Only then is the preference stored that stops later settings loads from
			// running ProfileTask.
			if (wsResult.equalsIgnoreCase("200") && message.equalsIgnoreCase("SUCCESS")) {
				application.savePreferences("is_profile_updated", true);
			}
		}
	}

	/**
	 * The text is taken from the advertisement field when the task body runs and sent with
	 * userType. Nothing is reported back to the screen.
	 */
	private class AdvertisementTask extends AsyncTask<Void, Void, Void> {
		private WSUpdateAdvertisementText wsUpdateAdvertisementText;

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (isAdded()) {
					advText = etAdvertisement.getText().toString();
					wsUpdateAdvertisementText = new WSUpdateAdvertisementText(getActivity());
					wsUpdateAdvertisementText.executeService(userType, advText);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * The background result is always null. The loaded profile is passed through the userModel
	 * field instead and is null when loading failed or the fragment was not added.
	 */
	private class DetailProfileTask extends AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {
		WSGetDetailProfile wsGetDetailProfile;
		UsersAroundLocationModel userModel;

		@Override
		protected ArrayList<UsersAroundLocationModel> doInBackground(Void... arg0) {
			try {
				if (isAdded()) {
					wsGetDetailProfile = new WSGetDetailProfile(getActivity());
					userModel = wsGetDetailProfile.executeService(application.getProsimityUserId());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<UsersAroundLocationModel> result) {
			if (userModel != null) {
				// The requested image size is the picture view's current size, which is square at
				// the screen width from onCreateView once laid out.
				imageLoader.loadImage(userModel.getPictureUrl(), new ImageSize(ivProfilePic.getWidth(), ivProfilePic.getHeight()), imageOptions,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								ivProfilePic.setBackgroundResource(R.drawable.blue_avatar);
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								ivProfilePic.setImageBitmap(loadedImage);
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								ivProfilePic.setBackgroundResource(R.drawable.blue_avatar);
								progressBar.setVisibility(View.GONE);
							}
						});
				// The trailing space separates the first name from the last name, which sits in
				// its own view and can be hidden alone.
				tvFirstName.setText(userModel.getFirstName().toUpperCase() + " ");
				tvLastName.setText(userModel.getLastName().toUpperCase());

				// An empty text or the literal string "null", ignoring case, counts as no
				// advertisement and shows the hint instead.
				if (!TextUtils.isEmpty(userModel.getAdvertisementText()) && !userModel.getAdvertisementText().equalsIgnoreCase("null") && userModel.getAdvertisementText()!=null){
					etAdvertisement.setText(userModel.getAdvertisementText());
				}else{
					etAdvertisement.setHint(R.string.your_public_message_here_n_50_characters_);
				}
				// Headline and industry keep their previous text when the service returns the
				// literal string "null".
				if (!userModel.getHeadline().equalsIgnoreCase("null"))
					tvHeadline.setText(userModel.getHeadline());
				if (!userModel.getIndustry().equalsIgnoreCase("null"))
					tvIndustry.setText(userModel.getIndustry());
				userType = userModel.getUserType();

				Boolean isSummaryVisible = Boolean.valueOf(userModel.getSummaryVisibility());
				if (isSummaryVisible) {
					summaryVisibility = true;
					complementsVisibility = true;
					tvLastName.setVisibility(View.VISIBLE);
					tvHeadline.setVisibility(View.VISIBLE);
					tvIndustry.setVisibility(View.VISIBLE);
				} else {
					summaryVisibility = false;
					complementsVisibility = true;
					tvLastName.setVisibility(View.INVISIBLE);
					tvHeadline.setVisibility(View.INVISIBLE);
					tvIndustry.setVisibility(View.INVISIBLE);
				}
				// Setting the toggle after the listener is registered runs onCheckedChanged
				// whenever this value differs from the current state.
				tbVisibility.setChecked(isSummaryVisible);
				tbVisibility.setVisibility(View.VISIBLE);
			}
			// The keyboard is opened for the field that the opening route targets, even when the
			// profile failed to load.
			if (isFromChat) {
				showSoftKeyboard(getActivity(), etAdvertisement);
			}
			if (isFromTimeline || isFirstTime || isFromSmallTimeline) {
				showSoftKeyboard(getActivity(), etSearchComplement);
				isKeyboardShown = true;
			}
			if(isFirstTime){
				etSearchComplement.requestFocus();
			}
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends summaryVisibility and complementsVisibility as they are when the task body runs.
	 * Nothing is done with the response.
	 */
	private class ChangeSummaryVisibilityTask extends AsyncTask<Void, Void, Void> {
		WSChangeSumaryVisibility wsChangeSumaryVisibility;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (isAdded()) {
					wsChangeSumaryVisibility = new WSChangeSumaryVisibility(getActivity());
					wsChangeSumaryVisibility.executeService(summaryVisibility, complementsVisibility);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Searches complements for the current query and replaces the suggestion list with the results
	 * on the main thread.
	 */
	private class SearchComplementsTask extends AsyncTask<Void, Void, Void> {
		private WSSearchComplements wsSearchComplements;
		private ArrayList<String> complementList = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				wsSearchComplements = new WSSearchComplements(getActivity());
				// The query is read when the task body runs, so it is the latest text at that
				// moment. A keystroke made while a search is running cancels it and starts a new
				// one. Results are paged with start 0 and up to 10 entries.
				complementList = wsSearchComplements.executeService(complementsStart, complementsCount, complementsQuery);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isDetached())
				return;
			try {
				// An empty search clears the suggestions; a failed one keeps the previous ones.
				if (complementList != null) {
					complementSuggestions.clear();
					complementSuggestions.addAll(complementList);
					complementAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the selected complements for the given user id and access token. String arguments are
	 * userId first, then access token.
	 */
	private class AddComplementsTask extends AsyncTask<String, Void, Void> {

		WSAddComplements wsAddComplements;
		private ArrayList<String> complements;
		private String message = "";
		private String wsResult = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Taken on the main thread when the save starts, since the caller may pop this
			// fragment right after.
			if (isAdded()) {
				wsAddComplements = new WSAddComplements(getActivity());
				// The copy keeps later edits to selectedComplements from changing the request
				// while it is being sent.
				complements = new ArrayList<String>(selectedComplements);
			}
		}

		@Override
		protected Void doInBackground(String... userIdAndToken) {
			try {
				// The service is created only when the fragment was added at start, so otherwise
				// nothing is sent.
				if (wsAddComplements != null) {
					// Arguments are userId then access token, as passed by addComplements. The
					// list selected when the save started is sent.
					wsAddComplements.executeService(complements, userIdAndToken[0], userIdAndToken[1]);
					wsResult = wsAddComplements.getWsStatus();
					message = wsAddComplements.getStatusMessage();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Success means the status "200" and the message "SUCCESS", compared ignoring case, as
			// in UpdateProfileTask.
			if (wsResult.equalsIgnoreCase("200") && message.equalsIgnoreCase("SUCCESS")) {

			}

			if (isAdded()) {

			}

		}
	}

}
