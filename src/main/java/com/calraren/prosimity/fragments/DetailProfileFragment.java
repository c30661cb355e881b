/*
 * Shows one user's profile: picture, names, headline, industry, summary, arrival time, event,
 * advertisement, and lists of similarities and complements. It lets the viewer leave, accept or
 * reject the user, open a chat, or send a LinkedIn invitation. onCreateView fills the views at
 * once from a model passed to newInstance, when there is one, and starts DetailProfileTask. That
 * task stores the fetched model in the shared userModel field, which startChat,
 * SendInvitationTask, onClick and the action-bar logic all read afterwards. Every way out (Done, a
 * tap on the picture or time row, a failed accept or reject) clicks the picture, which runs the
 * zoom-out animation whose end pops the back stack.
 */
package com.calraren.prosimity.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.FadeInRoundedBitmapDisplayer;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.APISendInvitation;
import com.calraren.prosimity.webservices.WSGetDetailProfile;
import com.calraren.prosimity.webservices.WSTimelineService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class DetailProfileFragment extends Fragment implements Animation.AnimationListener, View.OnClickListener {
    private ProsimityApplication application;
    private View inflatedView;
    private LayoutInflater inflater;
    /**
     * Instance field read through getClass(), so a subclass would log under its own simple name.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * Identifier passed to WSGetDetailProfile; set only by newInstance, so it stays empty for a
     * fragment built any other way.
     */
    private String targetUserId = "";
    private String radius = "";
    private String targetLinkedinId = "";
    private ImageView ivProfilePic;
    private TextView tvFirstName;
    private TextView tvLastName;
    private TextView tvHeadline;
    private TextView tvIndustry;
    private TextView tvSummary;
    private TextView tvTime;
    private ListView lstViewSimilarities;
    private ListView lstViewComplements;
    private TextView tvComplementsTitle;
    private TextView tvSimilaritiesTitle;
    /**
     * Filled on the worker thread by DetailProfileTask and read on the UI thread afterwards; it
     * stays null until that fetch succeeds, and every reader here checks for null or runs only
     * after the fetch.
     */
    private UsersAroundLocationModel userModel;
    /**
     * Supplied only by the five-argument newInstance; when present the views are filled before the
     * fetch, and onPostExecute then leaves those fields alone.
     */
    private UsersAroundLocationModel savedUserModel;
    private DetailProfileTask detailProfileTask;
    private ProgressBar progressBar;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private Animation animZoomIn, animZoomOut, animTranslateUp, animTranslateDown;
    private LinearLayout llAnim;
    private TextView tvDate;
    private ScrollView scrollView;
    private LinearLayout llTime;
    private RelativeLayout relativeLayout;
    private SendInvitationTask sendInvitationTask;
    private TextView tvAddOrAdded;
    private TextView tvAdvertisement;
    private TextView tvEventName;
    private ImageView ivEventName;
    private TimeLineFragment timeLineFragment;
    private ImageView ivAddToLinkedin;
    /**
     * Chooses where the picture comes from: the timeline's image path when false, the fetched
     * model's picture URL when true.
     */
    private boolean isFromChat = false;
    private boolean isFromTimeline = false;
    /**
     * Copied from the fetched model in onPostExecute and sent with accept and reject; it is null
     * until the profile has loaded.
     */
    private String strSelectedTargetUserID;
    /**
     * Written by clickAccept or clickReject just before TimelineServiceTask reads it on its worker
     * thread.
     */
    private String strActionName = "";
    private boolean isChatAccepted = false;
    /**
     * Set in onStop when the fragment was visible, so the next visible onResume shows the version
     * dialog.
     */
    private boolean isVersionVerificationRequired = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so layout parameters from the root tag are not
        // resolved against a container.
        inflatedView = inflater.inflate(R.layout.fragment_detail_profile, null);
        Util.setupUI(inflatedView, getActivity());
        Util.hideSoftKeyboard(getActivity());
        ((BaseActivity) getActivity()).overrideFonts(getActivity(), inflatedView);
        GoogleAnalyticsTracker.sendTrackingEvent("InAppScreen", "ScreenLoaded", "UserDetail", null);
        scrollView = (ScrollView) inflatedView.findViewById(R.id.main_scroll);
        ivProfilePic = (ImageView) inflatedView.findViewById(R.id.fragment_detail_profile_iv_profilepic);
        relativeLayout = (RelativeLayout) inflatedView.findViewById(R.id.fragment_detail_profile_rel_main);
        ivAddToLinkedin = (ImageView) inflatedView.findViewById(R.id.fragment_detail_profile_iv_add_to_linkedin);
        llAnim = (LinearLayout) inflatedView.findViewById(R.id.fragment_detail_profile_ll_anim);
        llTime = (LinearLayout) inflatedView.findViewById(R.id.fragment_detail_ll_time);
        progressBar = (ProgressBar) inflatedView.findViewById(R.id.fragment_detail_profile_pb);
        tvFirstName = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_firstname);
        tvLastName = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_lastname);
        tvTime = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_time);
        tvDate = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_day);
        tvHeadline = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_headline);
        tvIndustry = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_industry);
        tvSummary = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_summary);
        tvComplementsTitle = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_complements_title);
        tvSimilaritiesTitle = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_similarities_title);
        tvAdvertisement = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_advertisement);
        tvEventName = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_event_name);
        ivEventName = (ImageView) inflatedView.findViewById(R.id.fragment_detail_profile_imgview_event_name);

        lstViewSimilarities = (ListView) inflatedView.findViewById(R.id.fragment_detail_profile_lstView_similarities);
        lstViewComplements = (ListView) inflatedView.findViewById(R.id.fragment_detail_profile_lstView_complements);
        tvFirstName.setTypeface(Util.getTypefaceRegular(getActivity()));
        tvLastName.setTypeface(Util.getTypefaceRegular(getActivity()));
        tvIndustry.setTypeface(Util.getTypefaceRegular(getActivity()));
        tvSummary.setTypeface(Util.getTypefaceRegular(getActivity()));
        tvHeadline.setTypeface(Util.getTypefaceRegular(getActivity()));
        tvAddOrAdded = (TextView) inflatedView.findViewById(R.id.fragment_detail_profile_tv_add_to_linkedin);
        progressBar.bringToFront();
        application = (ProsimityApplication) getActivity().getApplicationContext();
        imageLoader = application.getImageLoader();
        // The action bar has width 0 until it is laid out, so the square sizing is skipped then
        // and repeated in onPostExecute, when layout is usually done.
        int width = ((BaseActivity) getActivity()).getRlActionBar().getWidth();
        if (width > 0) {
            ivProfilePic.getLayoutParams().height = width;
            ivProfilePic.getLayoutParams().width = width;
        }
        // Fades the image in over 300 ms with rounded corners whose radius comes from a string
        // resource parsed as an integer, which throws if that resource is not numeric. An empty
        // URI or a failed load shows the blue avatar.
        imageOptions = new DisplayImageOptions.Builder().
                displayer(
                        new FadeInRoundedBitmapDisplayer(
                                300,
                                Integer.valueOf(getString(R.string.viewpager_image_radius)))).showImageForEmptyUri(R.drawable.blue_avatar).showImageOnFail(R.drawable.blue_avatar).cacheOnDisc
                (true).imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        // AsyncTask instances can execute only once, so these are created here and replaced by
        // getDetailProfile and sendInvitation after they finish.
        detailProfileTask = new DetailProfileTask();
        sendInvitationTask = new SendInvitationTask();
        animZoomIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.zoom_in);
        animZoomOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.zoom_out);
        animTranslateUp = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.translate_up);
        animTranslateDown = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.translate_down);
        // Only the zoom animations report back; the translate animations run without a listener.
        animZoomIn.setAnimationListener(this);
        animZoomOut.setAnimationListener(this);
        // Both stay hidden until an animation reveals them: the picture when zoom-in starts, the
        // text block when translate-up starts.
        ivProfilePic.setVisibility(View.INVISIBLE);
        llAnim.setVisibility(View.INVISIBLE);
		// A model passed to newInstance lets the text show at once, without waiting for the
		// network round trip.
		if(savedUserModel != null){
			tvFirstName.setText(savedUserModel.getFirstName().toUpperCase());
			tvLastName.setText(savedUserModel.getLastName().toUpperCase());
			
			//set event name if event status and name is available
			if(savedUserModel.getEventStatus() != null && savedUserModel.getEventStatus().length() > 0 && savedUserModel.getEventName() != null && savedUserModel.getEventName().length() > 0){
				tvEventName.setVisibility(View.VISIBLE);
				ivEventName.setVisibility(View.VISIBLE);
				tvEventName.setText(savedUserModel.getEventStatus() + "\n" + savedUserModel.getEventName());
			}
			else{
				tvEventName.setVisibility(View.GONE);
				ivEventName.setVisibility(View.GONE);
			}
			// The add-or-added label and its container appear only for existing friends; otherwise
			// the container is removed from the layout entirely.
			if(savedUserModel.isAlreadyFriend()){
				tvAddOrAdded.setVisibility(View.VISIBLE);
				relativeLayout.setVisibility(View.VISIBLE);
			}
			else{
				tvAddOrAdded.setVisibility(View.INVISIBLE);
				relativeLayout.setVisibility(View.GONE);
			}
			tvHeadline.setText(savedUserModel.getHeadline());
			tvIndustry.setText(savedUserModel.getIndustry());
			tvSummary.setText(savedUserModel.getSummary());
			// The literal text "null" (any case) counts as no advertisement, just like null or an
			// empty string.
			if(TextUtils.isEmpty(savedUserModel.getAdvertisementText()) || savedUserModel.getAdvertisementText().equalsIgnoreCase("null")){
				tvAdvertisement.setVisibility(View.GONE);
			}
			else{
				tvAdvertisement.setVisibility(View.VISIBLE);
				tvAdvertisement.setText(savedUserModel.getAdvertisementText());
			}
			// Sets the day and time labels and ignores the returned local time string.
			getUpdatedTime(savedUserModel.getArrivalTime());
			llAnim.setVisibility(View.VISIBLE);
            llAnim.startAnimation(animTranslateUp);
		}
        
        // From chat, the picture URL is known only after the fetch, so it is loaded in
        // onPostExecute instead.
        if (!isFromChat) {
            // Posting defers the load until the view has been laid out, after the size change
            // above.
            ivProfilePic.post(new Runnable() {
                
                @Override
                public void run() {
                    imageLoader.displayImage(timeLineFragment.getImagePath(), ivProfilePic, imageOptions, new ImageLoadingListener() {
                        
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }
                        
                        // Zoom-in starts on failure as well, so the fallback avatar still becomes
                        // visible.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            ivProfilePic.startAnimation(animZoomIn);
                        }
                        
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            ivProfilePic.startAnimation(animZoomIn);
                            
                        }
                        
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                }
            });
        }
        ivAddToLinkedin.setOnClickListener(this);
        tvAddOrAdded.setOnClickListener(this);
        ivProfilePic.setOnClickListener(this);
        llTime.setOnClickListener(this);
        // Runs after all views are bound, because onPostExecute writes to them.
        getDetailProfile();
        return inflatedView;
    }


    /**
     * Needs userModel from a finished fetch, since it reads its name and id at once and throws
     * NullPointerException otherwise.
     */
    public void startChat() {
        DBContactsModel targetUserModel = new DBContactsModel();
        // The Jabber id is the first name with spaces removed, then "_", then the user id; for
        // example "Ann Marie" with id 42 gives "AnnMarie_42".
        String firstName = userModel.getFirstName().replaceAll(" ", "");
        String jabberId = firstName + "_" + userModel.getUserId();
        // Roster and presence work happen only on a live XMPP connection, but the chat screen
        // opens either way.
        if (application.getConnection() != null && application.getConnection().isConnected()) {
            String fromJID = getString(R.string.JID_FULL, application.getJabberId(), getString(R.string.JID_STR));
            String toJID = getString(R.string.JID_FULL, jabberId, getString(R.string.JID_STR));
            Roster roster = application.getConnection().getRoster();
            try {
                // A failed roster entry is logged and skipped; the subscribed presence is still
                // sent.
                roster.createEntry(toJID, toJID, null);
            }
            catch (XMPPException e) {
                e.printStackTrace();
            }

            // Sends a subscribed presence from this user to the target with priority 24, then
            // announces this user as available with the same priority.
            Presence presenceSubscribed = new Presence(Presence.Type.subscribed);
            presenceSubscribed.setPriority(24);
            presenceSubscribed.setFrom(fromJID);
            presenceSubscribed.setTo(toJID);
            presenceSubscribed.setStatus("Online");
            application.getConnection().sendPacket(presenceSubscribed);

            Util.sendPresence(application, Presence.Type.available, "Online", 24);
        }
        targetUserModel.setJabberId(jabberId);
        targetUserModel.setName(userModel.getFirstName() + " " + userModel.getLastName());
        targetUserModel.setPictureUrl(userModel.getPictureUrl());
        targetUserModel.setTargetUserId(userModel.getUserId());
        // The chat always starts with the target marked as not logged in.
        boolean isTargetLoggedin = false;
        ChatFragment chatFragment = ChatFragment.newInstance(targetUserModel, isTargetLoggedin);
        ((BaseActivity) getActivity()).setContainerView(chatFragment);
        // Removes this fragment once the chat fragment is in the container.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onResume() {
    	// userModel is null until the fetch completes, so on the first resume the action bar is
    	// set by onPostExecute instead.
    	if (userModel != null) {
            // Accept and reject actions appear only for a user who is not yet accepted, not a
            // friend and not the signed-in user; all other cases get a Done button.
            if (!userModel.isAlreadyAccepted() && !userModel.isAlreadyFriend() && !userModel.getUserId().equalsIgnoreCase(application.getProsimityUserId())) {

                ((BaseActivity) getActivity()).setDetailProfileActionbar(timeLineFragment,this,isFromChat);
            }
            else {
                ((BaseActivity) getActivity()).setDetailDoneButton(timeLineFragment,this,isFromTimeline);
           }
        }
    	if(isVisible()){
			//Display the version verification dialog when required, unless returning from the dialog's own navigation
			if((isVersionVerificationRequired || application.isVersionVerificationFirstTime()) && !application.isVersionVerificationDialogNavigation()){
				((BaseActivity) getActivity()).displayVersionVerificationDialog();
				isVersionVerificationRequired = false;
				application.setVersionVerificationFirstTime(false);
			}
			else{
				// The navigation flag is cleared on the next visible resume, so it skips only one
				// check.
				application.setVersionVerificationDialogNavigation(false);
			}
    	}
        super.onResume();
    }

    /**
     * Builds a fragment with no preset model, so every field waits for the fetch and
     * isFromTimeline stays false.
     */
    public static DetailProfileFragment newInstance(String targetuserId, TimeLineFragment timeLineFragment,boolean isFromChat) {
        DetailProfileFragment fragment = new DetailProfileFragment();
        fragment.targetUserId = targetuserId;
        fragment.timeLineFragment = timeLineFragment;
        fragment.isFromChat = isFromChat;
        return fragment;
    }

    /**
     * Builds a fragment with a model already known, so onCreateView can fill the text views before
     * the fetch returns.
     */
    public static DetailProfileFragment newInstance(String targetuserId, TimeLineFragment timeLineFragment, UsersAroundLocationModel userModel,boolean isFromChat,boolean isFromTimeline) {
        DetailProfileFragment fragment = new DetailProfileFragment();
        fragment.targetUserId = targetuserId;
        fragment.timeLineFragment = timeLineFragment;
        fragment.savedUserModel = userModel;
        fragment.isFromChat=isFromChat;
        fragment.isFromTimeline = isFromTimeline;
        return fragment;
    }

    /**
     * Fetches the full profile for targetUserId and fills the views; the result is returned
     * through the userModel field, not the AsyncTask result, which is always null.
     */
    private class DetailProfileTask extends AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {

        WSGetDetailProfile wsGetDetailProfile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<UsersAroundLocationModel> doInBackground(Void... params) {
            try {
                wsGetDetailProfile = new WSGetDetailProfile(getActivity());
                // An exception here leaves userModel as it was, so onPostExecute only hides the
                // progress bar.
                userModel = wsGetDetailProfile.executeService(targetUserId);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<UsersAroundLocationModel> result) {
            // The task can finish after the fragment is detached, when getString and getActivity
            // would fail.
            if (isAdded()) {
                Log.d("DetailProfile", "Response Returned");
                progressBar.setVisibility(View.GONE);
                if (userModel != null) {
                    strSelectedTargetUserID = userModel.getUserId();
                    // These fields were already filled in onCreateView from the model passed in,
                    // so they are filled here only when there was none.
                    if(savedUserModel == null){
                    	if (!TextUtils.isEmpty(userModel.getArrivalTime())) {
                    		// The arrival text is split at spaces, and the hour and minute are
                    		// taken from the second part; a time part such as 09:41:07.0 shows
                    		// 09:41. A value without a space or colon throws
                    		// ArrayIndexOutOfBoundsException here.
                    		String fullDate[] = userModel.getArrivalTime().split(" ");
                    		String time = fullDate[1];
                    		String hours = time.split(":")[0];
                    		String minutes = time.split(":")[1];
	                        tvTime.setText(hours + ":" + minutes);
	                    }
                    	if(userModel.isAlreadyFriend()){
                    		tvAddOrAdded.setVisibility(View.VISIBLE);
                    		relativeLayout.setVisibility(View.VISIBLE);
                    	}
                    	else{
                    		tvAddOrAdded.setVisibility(View.INVISIBLE);
                    		relativeLayout.setVisibility(View.GONE);
                    	}
                    	if(TextUtils.isEmpty(userModel.getAdvertisementText()) || userModel.getAdvertisementText().equalsIgnoreCase("null")){
            				tvAdvertisement.setVisibility(View.GONE);
            			}
            			else{
            				tvAdvertisement.setVisibility(View.VISIBLE);
            				tvAdvertisement.setText(userModel.getAdvertisementText());
            			}
                    	// getUpdatedTime may overwrite the time label just set above, with "now"
                    	// or a time rounded to five minutes.
                    	getUpdatedTime(userModel.getArrivalTime());
                		llAnim.setVisibility(View.VISIBLE);
                		llAnim.startAnimation(animTranslateUp);
                    }
                    int width = ((BaseActivity) getActivity()).getRlActionBar().getWidth();
                    if (width > 0) {
                        ivProfilePic.getLayoutParams().height = width;
                        ivProfilePic.getLayoutParams().width = width;
                    }
                    // Names, headline, industry and summary are written only when the server marks
                    // the summary visible with the text "true"; otherwise the earlier text stays.
                    if (userModel.getSummaryVisibility().equalsIgnoreCase("true")) {
                        tvLastName.setText(userModel.getLastName().toUpperCase());
                        tvFirstName.setText(userModel.getFirstName().toUpperCase());
                        // Each of these fields is skipped when it holds the literal "null", which
                        // keeps any text already shown.
                        if (!userModel.getHeadline().equalsIgnoreCase("null")) tvHeadline.setText(userModel.getHeadline());
                        if (!userModel.getIndustry().equalsIgnoreCase("null")) tvIndustry.setText(userModel.getIndustry());
                        if (!userModel.getSummary().equalsIgnoreCase("null")) tvSummary.setText(userModel.getSummary());
                        
                    }

                    // The list counts fill the section titles through format strings.
                    tvComplementsTitle.setText(getString(R.string.relevance_, userModel.getComplementriesCount()));
                    tvSimilaritiesTitle.setText(getString(R.string.similarities_, userModel.getSimilaritiesCount()));
                    SimilarityAdapter adapter = new SimilarityAdapter(userModel.getSimilaritiesList());
                    lstViewSimilarities.setAdapter(adapter);
                    // The lists sit inside a ScrollView, so each is stretched to the height of all
                    // its rows instead of scrolling on its own.
                    setListViewHeightBasedOnChildren(lstViewSimilarities);
                    SimilarityAdapter adapterComplements = new SimilarityAdapter(userModel.getComplementsList());
                    lstViewComplements.setAdapter(adapterComplements);
                    setListViewHeightBasedOnChildren(lstViewComplements);

                    // When opened from chat, the picture is loaded only now, because its URL comes
                    // from the fetched model.
                    if (isFromChat) {
                        ivProfilePic.post(new Runnable() {

                            @Override
                            public void run() {
                                imageLoader.displayImage(userModel.getPictureUrl(), ivProfilePic, imageOptions, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        ivProfilePic.startAnimation(animZoomIn);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        ivProfilePic.startAnimation(animZoomIn);

                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                });
                            }
                        });
                    }
                    // Same rule as onResume, applied here because the first onResume ran before
                    // userModel existed.
                    if(!userModel.isAlreadyAccepted() && !userModel.isAlreadyFriend() && !userModel.getUserId().equalsIgnoreCase(application.getProsimityUserId())){
                    	((BaseActivity) getActivity()).setDetailProfileActionbar(timeLineFragment,DetailProfileFragment.this,isFromChat);
                    }else
                    {
                        ((BaseActivity) getActivity()).setDetailDoneButton(timeLineFragment,DetailProfileFragment.this,isFromTimeline);
                    }
                    // The add-to label text depends only on the model's LinkedIn flag, not on the
                    // friend check above.
                    if(userModel.getInLinkedIn()){
                    	tvAddOrAdded.setText(R.string.added_to);
                    }else{
                    	tvAddOrAdded.setText(R.string.add_to);
                    }
                }
            }
        }
    }

    /**
     * Joins the items into one string, each with a bullet before it and a newline after it; for
     * example ["A", "B"] gives "∙A\n∙B\n", and an empty list gives "".
     */
    public String getComplements(ArrayList<String> array) {
        String str = "";
        for (int i = 0; i < array.size(); i++) {
            str += "\u2219" + array.get(i) + "\n";
        }
        return str;
    }

    /**
     * Shows each string in its own row_similarities row; both the similarities and complements
     * lists use it.
     */
    private class SimilarityAdapter extends BaseAdapter {
        private ArrayList<String> arrayList;

        public SimilarityAdapter(ArrayList<String> arrayList) {
            this.arrayList = arrayList;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the string at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row view is reused, and only its text is replaced.
            if (v == null) v = LayoutInflater.from(getActivity()).inflate(R.layout.row_similarities, null);
            TextView textView = (TextView) v.findViewById(R.id.row_similarities_txt_name);
            textView.setText(arrayList.get(position));
            return v;
        }
    }

    /**
     * Sizes the list to the full height of all its rows so that every row shows without the list
     * scrolling. Rows are measured at most as wide as the list. For example, 3 rows of 40 px with
     * a 1 px divider give 3*40 + 1*2 = 122 px, and no rows give 0. Does nothing when no adapter
     * is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;
        // Each row may be as wide as the list but no wider, so wrapped text is measured at its
        // real height; a list not yet laid out has width 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The divider count is one less than the row count, and Math.max keeps it at zero for an
        // empty list.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
        // Scrolls the list back to its first row after the resize.
        listView.setSelection(0);
    }

    /**
     * Starts a fresh fetch only when no fetch is running; a call made while one is RUNNING does
     * nothing.
     */
    private void getDetailProfile() {
        if (Util.isNetworkAvailable(getActivity())) {
            if (detailProfileTask.getStatus() == AsyncTask.Status.PENDING) {
                detailProfileTask.execute();
            }
            else if (detailProfileTask.getStatus() == AsyncTask.Status.FINISHED) {
                detailProfileTask = new DetailProfileTask();
                detailProfileTask.execute();
            }
        }
        else {
            // With no network the profile stays as filled from any passed-in model, and only a
            // dialog is shown.
            Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
        }

    }

    /**
     * Sends a LinkedIn invitation for userModel and reports the result. Any non-empty status
     * together with a non-empty message counts as an error.
     */
    private class SendInvitationTask extends AsyncTask<Void, Void, ArrayList<UsersAroundLocationModel>> {
        ProgressDialog progressDialog;
        String errorStatus = "";
        String errorMessage = "";
        APISendInvitation apiSendInvitation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog blocks the screen until the call returns.
            progressDialog = Util.getProgressDialog(getActivity());
            progressDialog.show();
        }

        @Override
        protected ArrayList<UsersAroundLocationModel> doInBackground(Void... params) {
            try {
                apiSendInvitation = new APISendInvitation(getActivity());
                // Uses the shared userModel, so this must run only after the profile fetch has set
                // it.
                apiSendInvitation.executeService(userModel);
                errorStatus = apiSendInvitation.getErrorStatus();
                errorMessage = apiSendInvitation.getMessage();
            }
            catch (Exception e) {
                e.printStackTrace();
                // Nothing was sent, so the error branch shows the app's failure message.
                errorStatus = "-1";
                errorMessage = application.getString(R.string.try_after_sometime);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<UsersAroundLocationModel> result) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            // A detached fragment can neither read its strings nor show a dialog.
            if (!isAdded()) return;
            // A success leaves both strings empty, so the label is disabled and set to "added to",
            // which prevents a second invitation.
            if(!TextUtils.isEmpty(errorStatus) && !TextUtils.isEmpty(errorMessage)){
            	application.handleLinkedinError(getActivity(), errorStatus, errorMessage);
            }else{
            	Util.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.invitation_sent_successfully), getActivity());
            	tvAddOrAdded.setEnabled(false);
            	tvAddOrAdded.setText(getString(R.string.added_to));
            }
        }
    }

    /**
     * Follows the same start-or-recreate rule as getDetailProfile, so a second tap while sending
     * does nothing.
     */
    private void sendInvitation() {
        if (Util.isNetworkAvailable(getActivity())) {
            if (sendInvitationTask.getStatus() == AsyncTask.Status.PENDING) {
                sendInvitationTask.execute();
            }
            else if (sendInvitationTask.getStatus() == AsyncTask.Status.FINISHED) {
                sendInvitationTask = new SendInvitationTask();
                sendInvitationTask.execute();
            }
        }
        else {
            Util.displayDialog(getString(R.string.app_name), getString(R.string.please_check_internet), getActivity(), false);
        }

    }

    /**
     * Converts an arrival timestamp from UTC text to device time and sets the day and time labels.
     * It returns the local text in the same pattern, or null when parsing fails, and then leaves
     * the labels unchanged.
     */
    public String getUpdatedTime(String date) {
    	
    	String result = null;
    	try {
    		// Parses the input as UTC; a device at UTC+2 turns a 10:00:00.0 input into 12:00:00.0.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    		TimeZone localTimeZone = Calendar.getInstance().getTimeZone();
    		SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    		localFormat.setTimeZone(localTimeZone);
    		result = localFormat.format(sdf.parse(date));
    		// The local text is parsed back so the calendar holds the arrival instant and gives
    		// device-local fields.
    		Date dateLocal = localFormat.parse(result);
    		
    		Calendar calendarArrival = Calendar.getInstance();
    		Calendar calendarCurrent = Calendar.getInstance();
    		calendarArrival.setTime(dateLocal);
    		
    		// Today is matched by year, month and day in the device time zone, not by a 24-hour
    		// window.
    		if (calendarArrival.get(Calendar.YEAR) == calendarCurrent.get(Calendar.YEAR) && calendarArrival.get(Calendar.MONTH) == calendarCurrent.get(Calendar.MONTH) && calendarArrival.get(Calendar.DAY_OF_MONTH) == calendarCurrent.get(Calendar.DAY_OF_MONTH)) {
    			tvDate.setText(R.string._today_seek);
    		} else {
    			// The sign comes from Util.daysBetween. Since this is a long, 0 < days <= 1 means
    			// exactly one day, which shows "yesterday". Negative values and gaps over one day
    			// show the formatted date.
    			long days = Util.daysBetween(calendarArrival, calendarCurrent);
    			if(days < 0){
    				tvDate.setText(Util.getAlteredTime(result));
    			}
    			else if(days > 0 && days <= 1){
    				tvDate.setText(R.string._yesterday_seek);
    			}
    			else{
    				tvDate.setText(Util.getAlteredTime(result));
    			}
    		}
    		
    		// diff is arrival minus now in whole seconds, so past arrivals are negative. An
    		// arrival 2 minutes ago gives -120 and shows "now"; one 10 minutes ago gives -600 and
    		// shows the rounded clock time.
    		long diff = TimeUnit.MILLISECONDS.toSeconds(calendarArrival.getTimeInMillis()) - TimeUnit.MILLISECONDS.toSeconds(calendarCurrent.getTimeInMillis());
    		if(diff <= 24*60*60 && diff >= -180){
    			tvTime.setText(R.string._now_seek);
    		}
    		else{
    			roundoffTime(calendarArrival.get(Calendar.HOUR_OF_DAY), calendarArrival.get(Calendar.MINUTE));
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return result;
    }
    
    private void roundoffTime(int hours, int minutes) {
    	try {
    		// Rounds the minutes down to a multiple of five; 14:47 gives -2, so the text passed on
    		// is "14:45:00".
    		int roundFigure = -(minutes % 5);
    		// Any exception from the conversion is logged and leaves the time label unchanged.
    		tvTime.setText(Util.Convert24to12(hours + ":" + (minutes + roundFigure) + ":00"));
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

	@Override
	public void onAnimationEnd(Animation anim) {
		// Only the exit animation ends navigation. With entries on the back stack the previous
		// screen returns; with none, a LoadingFragment replaces this screen.
		if(anim == animZoomOut){
            ((BaseActivity)getActivity()).setDefaultActionbar();
			if(getFragmentManager().getBackStackEntryCount()>0){
				getFragmentManager().popBackStack();
			}
			else{
				((BaseActivity)getActivity()).setContainerView(new LoadingFragment());
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation anim) {		
	}

	@Override
	public void onAnimationStart(Animation anim) {
		// Zoom-in is what first makes the picture visible, which was set invisible in
		// onCreateView.
		if(anim == animZoomIn)
			ivProfilePic.setVisibility(View.VISIBLE);
	}


	@Override
	public void onClick(View view) {
		// Tapping the picture slides the text block down and zooms the picture out; onAnimationEnd
		// then leaves the screen.
		if(view == ivProfilePic){
			llAnim.startAnimation(animTranslateDown);
			ivProfilePic.startAnimation(animZoomOut);
		}
		else if(view == ivAddToLinkedin){
			// The profile URL opens only for a loaded friend whose getInLinkedIn is false; in
			// every other case a tap does nothing.
			if(userModel != null && userModel.isAlreadyFriend() && !userModel.getInLinkedIn()){
				String url = userModel.getProfileUrl();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		}
		else if(view == tvAddOrAdded){
			// Taps on this label send the invitation, which sendInvitation ignores while one is
			// already sending.
			sendInvitation();
		}
		else if(view == llTime){
			// The time row leaves the screen the same way as a tap on the picture.
			ivProfilePic.performClick();
		}
	}
	
	/**
	 * Action-bar Done logs a tap event and then exits through the picture's click handler.
	 */
	public void clickDone(){
		GoogleAnalyticsTracker.sendTrackingEvent("UX", "Tap", "Exit-UserDetail-Done", null);
		ivProfilePic.performClick();
	}

	/**
	 * The action name must be written before the task starts, because doInBackground reads the
	 * field.
	 */
	public void clickAccept(){
		strActionName = "accept";
		new TimelineServiceTask().execute();
	}
	
	public void clickReject(){
		strActionName = "reject";
		new TimelineServiceTask().execute();
	}

	/**
	 * Resets the action bar and hides the chat button whenever the fragment stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// A stop while visible flags the version check for the next visible resume.
		if(isVisible()){
			isVersionVerificationRequired = true;
		}
		isChatAccepted = isFromChat;
		((BaseActivity) getActivity()).hideChatButton();
		((BaseActivity) getActivity()).setDefaultActionbar();
	}

    /**
     * Sends accept or reject for the selected user and, when the server returns both users'
     * details, shows a ConnectionFragment; any other outcome exits the profile.
     */
    private class TimelineServiceTask extends AsyncTask<Void, Void, Void> {

        private UsersAroundLocationModel userFirst, userSecond;
        private boolean isUserDataAvailable = false;
        WSTimelineService wsTimelineService;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The early return here skips nothing, because it is the method's last step.
            if (!isAdded()) return;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                wsTimelineService = new WSTimelineService(getActivity());
                wsTimelineService.executeService(strActionName, strSelectedTargetUserID);
                // Both user models are read only when the service reports user data, so otherwise
                // they stay null.
                isUserDataAvailable = wsTimelineService.isUserDataAvailable();
                if(isUserDataAvailable){
                    userFirst = wsTimelineService.getUserDetailModel();
                    userSecond = wsTimelineService.getTargetUserDetailModel();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // All three conditions must hold; an exception in doInBackground leaves the flag
            // false, which leads to the exit branch.
            if(isUserDataAvailable && userFirst != null && userSecond != null){
                ConnectionFragment connectionFragment = ConnectionFragment.newInstance(userFirst, userSecond);
                // The timeline is told about the connection even when this fragment is already
                // detached and the container is not changed.
                timeLineFragment.setShowConnection(true, connectionFragment);
                try {
                    if(!isAdded() || connectionFragment == null)return;
                    ((BaseActivity) getActivity()).setContainerView(connectionFragment);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
             }else{
                 // Without both users the screen closes through the same zoom-out path as Done.
                 ivProfilePic.performClick();
             }
        }
    }


}
