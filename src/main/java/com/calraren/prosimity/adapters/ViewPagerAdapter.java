/*
 * Builds the ViewPager's swipeable cards, one per entry in a list of nearby-user and event models,
 * and fills each inflated card according to whether its profile type marks an event. Each card
 * gets two handlers. A click handler opens a detail screen. A touch handler drags the current card
 * up or down, showing accept or reject indicators, and on release runs an accept, reject,
 * check-in, un-check-in or chat action after an animation, or snaps the card back. Touch
 * coordinates, the drag offset and the pending event id and list index live in adapter fields
 * shared by every card, so they reflect whichever card was touched last. The check-in tasks copy
 * the pending id and index when made, call the web service off the main thread, then update the
 * model's checked-in flag and ask the host fragment to reload its timeline.
 */
package com.calraren.prosimity.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.GoogleAnalyticsTracker;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.fragments.EventDetailFragment;
import com.calraren.prosimity.fragments.MainEventTimelineFragment;
import com.calraren.prosimity.fragments.ProfileFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSEventCheckIn;
import com.calraren.prosimity.webservices.WSEventUnCheckIn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * ViewPager Adapter for Slider views.
 */
public class ViewPagerAdapter extends PagerAdapter {

    /**
     * Host fragment. It supplies the activity, the ViewPager, the accept and reject image views,
     * and the accept, reject, timeline-reload and listener callbacks that the cards call into.
     */
    private TimeLineFragment timeLineFragment;
    /**
     * Backing list, held by reference. getCount reads its size and the check-in tasks write
     * checked-in flags back into it by index, so the owner of the list sees those changes.
     */
    private ArrayList<UsersAroundLocationModel> usersAroundList;
    /**
     * Filled in instantiateItem and emptied in destroyItem, so getView finds only cards the pager
     * currently holds.
     */
    private SparseArray<View> views = new SparseArray<View>(); // Stores item views having position as the key
    /**
     * Reassigned on every instantiateItem call, so afterwards it holds the most recently inflated
     * card. The listeners act on the view they are handed, not on this field.
     */
    private View viewGroup;
    /**
     * Raw-pixel pointer offsets from the ACTION_DOWN point, recomputed on each move and release
     * and cleared to zero after release.
     */
    private float movedDistanceY=0, movedDistanceX=0;
    /**
     * Loader and display options are shared by every card; the options are built once in the
     * constructor.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * Set to the touched card on every touch event. The animation-end callbacks pass this field to
     * the fragment when they run, so they see whichever card was touched last by then.
     */
    private View view;
    /**
     * viewY is the card's Y after the last vertical drag step and picks the action at release,
     * where beyond 200 or -200 pixels counts as a swipe. x and y are the raw pointer coordinates
     * at ACTION_DOWN.
     */
    private float viewY = 0, x = 0, y = 0;
    private ProsimityApplication application;
    /**
     * Profile type value that marks a card as an event; any other value is handled as a user card.
     */
    private String eventProfile = "eventProfile";
    /**
     * The check-in tasks copy eventId and lastSavedPosition when they are made; they do not take
     * them as arguments. Both fields must be set before a task is made.
     */
    private String eventId = "";
    /**
     * Index into usersAroundList whose checked-in flag a task updates when the service succeeds.
     */
    private int lastSavedPosition = 0;
    /**
     * Card Y used to snap it back. It is set to zero at the start of every event on the current
     * card, and only ACTION_DOWN gives it the card's Y, so on ACTION_UP setY(_yDelta) places the
     * card at Y 0.
     */
    private float _yDelta = 0;

    /**
     * Constructor
     * 
     * @param timeLineFragment
     *            : Instance of TimeLineFragment
     * @param usersAroundList
     *            : List of Users who are near by around location
     */
    public ViewPagerAdapter(TimeLineFragment timeLineFragment, ArrayList<UsersAroundLocationModel> usersAroundList) {
        this.usersAroundList = usersAroundList;
        this.timeLineFragment = timeLineFragment;
        // The fragment must be attached when the adapter is built, since getActivity is
        // dereferenced here and again in the image options below.
        application = (ProsimityApplication) timeLineFragment.getActivity().getApplicationContext();
        imageLoader = application.getImageLoader();

        // Rounded corners use a radius parsed from the viewpager_image_radius string resource, so
        // a non-integer value makes Integer.valueOf throw here. The blue avatar covers an empty
        // URI or a failed load, and images are cached in memory and on disc, scaled exactly,
        // EXIF-rotated and decoded as ARGB_8888.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer(Integer.valueOf(timeLineFragment.getActivity().getString(R.string.viewpager_image_radius)),0))
                .showImageForEmptyUri(R.drawable.blue_avatar).showImageOnFail(R.drawable.blue_avatar).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    @Override
    public int getCount() {
        // The page count is the list size; ViewPager expects notifyDataSetChanged whenever that
        // size changes.
        return usersAroundList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the card view itself as the page key, so an identity comparison
        // is enough.
        return view == ((View) obj);
    }
    /**
     * Line count of the first address line, written by a posted runnable after layout and shared
     * by every card.
     */
    int lineCount=0;

    // Create instance of view and set values of Similarity and complement count
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated with no parent, so the card joins the container only at the end of this method.
        // The card is first filled from the model at position, then wired with its click and touch
        // handlers, then added and recorded in views.
        viewGroup = timeLineFragment.getActivity().getLayoutInflater().inflate(R.layout.item_view, null);
        ((BaseActivity) timeLineFragment.getActivity()).overrideFonts(timeLineFragment.getActivity(), viewGroup);
        RelativeLayout relMainParent = (RelativeLayout) viewGroup.findViewById(R.id.viewpager_item_main_layout);
        final ImageView imageView = (ImageView) viewGroup.findViewById(R.id.image_switcher_iv);
        final TextView tvComplements = (TextView) viewGroup.findViewById(R.id.item_view_tv_complements);
        final TextView tvComplementsText = (TextView) viewGroup.findViewById(R.id.item_view_tv_complements_text);
        final TextView tvSimilarities = (TextView) viewGroup.findViewById(R.id.item_view_tv_similarities);
        final TextView tvAdvertisement = (TextView) viewGroup.findViewById(R.id.item_view_tv_advertisement);
        final TextView tvProfileName = (TextView) viewGroup.findViewById(R.id.item_view_tv_profile_name);
        final TextView tvProfileDescription = (TextView) viewGroup.findViewById(R.id.item_view_tv_profile_description);
        final TextView tvTotalAttendees = (TextView) viewGroup.findViewById(R.id.item_view_txt_total_attendees);
        final Button btnSeeWhoIsGoing = (Button) viewGroup.findViewById(R.id.item_view_txt_see_who_is_going);
        final LinearLayout liSeeWhoIsGoing = (LinearLayout) viewGroup.findViewById(R.id.item_view_see_who_is_going);
        final LinearLayout liEventAddress = (LinearLayout) viewGroup.findViewById(R.id.item_view_li_event_address);
        final TextView txtAddressLine1 = (TextView) viewGroup.findViewById(R.id.item_view_txt_event_addressline1);
        final TextView txtAddressLine2 = (TextView) viewGroup.findViewById(R.id.item_view_txt_event_addressline2);
        final TextView txtAddressLine3 = (TextView) viewGroup.findViewById(R.id.item_view_txt_event_addressline3);
        final TextView txtEventName = (TextView) viewGroup.findViewById(R.id.item_view_txt_event_name);
        LinearLayout liSimilarities = (LinearLayout) viewGroup.findViewById(R.id.item_view_complements_and_similarities_layout);
        final LinearLayout liProfile = (LinearLayout) viewGroup.findViewById(R.id.item_view_ll_profile_name);
        final ImageView imgViewConnectionBadge = (ImageView) viewGroup.findViewById(R.id.item_view_imgview_connection_badge);
        tvProfileDescription.setTypeface(Util.getTypefaceSemiBold(application));
        tvProfileName.setTypeface(Util.getTypefaceSemiBold(application));
        tvTotalAttendees.setTypeface(Util.getTypefaceSemiBold(application));
        txtEventName.setTypeface(Util.getTypefaceSemiBold(application));
        btnSeeWhoIsGoing.setTypeface(Util.getTypefaceSemiBold(application));
        final ImageView ivInterested = (ImageView) viewGroup.findViewById(R.id.item_view_iv_interested);
        final ImageView ivNotInterested = (ImageView) viewGroup.findViewById(R.id.item_view_iv_not_interested);
        final ProgressBar progressBar = (ProgressBar) viewGroup.findViewById(R.id.item_view_pb);
        // Read once and compared with equals throughout, so a null profile type throws
        // NullPointerException, which the try below does not catch.
        final String profileType = usersAroundList.get(position).getProfileType();

        // Only NumberFormatException and Resources.NotFoundException are caught. Either one skips
        // the rest of this block and leaves the card partly filled, but the tags, listeners and
        // container add after it still run.
        try {
            // Event cards get a square picture whose width and height are both
            // event_profilepic_height, centred horizontally under a margin45 top margin, and RSVP
            // icons for the two swipe indicators.
            if (profileType.equals(eventProfile)) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // getDimension returns pixels as a float, and the cast drops the fraction.
                int margin45 = (int) timeLineFragment.getActivity().getResources().getDimension(R.dimen.margin45);
                layoutParams.setMargins(0,margin45,0,0);
                layoutParams.width = (int) timeLineFragment.getActivity().getResources().getDimension(R.dimen.event_profilepic_height);
                layoutParams.height = (int) timeLineFragment.getActivity().getResources().getDimension(R.dimen.event_profilepic_height);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imageView.setLayoutParams(layoutParams);
                ivInterested.setImageResource(R.drawable.rsvp_going);
                ivNotInterested.setImageResource(R.drawable.rsvp_not_going);
            }

            String loadUrl;
            // Set checked in badge on users profile pic if user has already cheked in
            if (profileType.equals(eventProfile)) {
                // On event cards the badge marks a check-in; on user cards, below, it marks an
                // existing connection.
                if (usersAroundList.get(position).isCheckedIn()) {
                    imgViewConnectionBadge.setVisibility(View.VISIBLE);
                    imgViewConnectionBadge.setImageResource(R.drawable.rsvp_badge);
                } else {
                    imgViewConnectionBadge.setVisibility(View.GONE);
                }
                loadUrl = usersAroundList.get(position).getEventImageUrl().trim();
                // Event layout: the profile-name block and the similarity counts are hidden, while
                // the address, event name, attendee count and see-who-is-going button are shown.
                liProfile.setVisibility(View.GONE);
                liEventAddress.setVisibility(View.VISIBLE);
                liSeeWhoIsGoing.setVisibility(View.VISIBLE);
                liSimilarities.setVisibility(View.GONE);
                txtEventName.setVisibility(View.VISIBLE);
                tvTotalAttendees.setVisibility(View.VISIBLE);
                txtEventName.setText(usersAroundList.get(position).getEventTitle());
                // A non-numeric attendee count throws NumberFormatException and ends the filling
                // here. A count of zero or less leaves the layout's own text. For "12" the text
                // becomes "12 RSVPs".
                if((Integer.parseInt(usersAroundList.get(position).getTotalAttendees())>0))
                    tvTotalAttendees.setText(usersAroundList.get(position).getTotalAttendees()+" RSVPs");

                // The description is hidden on event cards, yet its text is still set: the sponsor
                // name when it is not blank, otherwise the event description.
                tvProfileDescription.setVisibility(View.GONE);
                if (usersAroundList.get(position).getSponsorName().trim().length() > 0) {
                    tvProfileDescription.setText(usersAroundList.get(position).getSponsorName());
                } else {
                    tvProfileDescription.setText(usersAroundList.get(position).getEventDescription());
                }
                tvProfileDescription.post(new Runnable() {

                    @Override
                    public void run() {

                    }
                });
                String[] address = usersAroundList.get(position).getLocation().trim().split(",");
                if (address.length > 0) {
                    int length = address.length;
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < length; i++) {
                        if (i == 0) {
                            txtAddressLine1.setTypeface(Util.getTypefaceSemiBold(application));
                            txtAddressLine1.setText(address[0].trim());
                            // The line count is only known after layout, hence the post. When the
                            // first line wraps onto two or more lines, the third address line is
                            // hidden.
                            txtAddressLine1.post(new Runnable() {

                                @Override
                                public void run() {
                                    lineCount = txtAddressLine1.getLineCount();
                                    if(lineCount>1)
                                        txtAddressLine3.setVisibility(View.GONE);
                                    else
                                        txtAddressLine3.setVisibility(View.VISIBLE);

                                }
                            });

                        } else if (i == 1) {
                            if (length > 2) {
                                txtAddressLine2.setText(address[1].trim() + ", " + address[2].trim());
                            } else {
                                txtAddressLine2.setText(address[1].trim());
                            }
                        } else {
                            if (i >= 3) {
                                builder.append(address[i].trim() + ", ");
                                if (builder.toString().trim().length() > 2) {
                                    txtAddressLine3.setText(builder.toString().substring(0, builder.length() - 2));
                                }
                            }
                        }
                    }
                }

            } else {
                // User card: the badge shows an existing connection, and the profile and
                // similarity blocks take the place of the event blocks.
                if (usersAroundList.get(position).isAlreadyFriend()) {
                    imgViewConnectionBadge.setVisibility(View.VISIBLE);
                    imgViewConnectionBadge.setImageResource(R.drawable.connection_badge);
                } else {
                    imgViewConnectionBadge.setVisibility(View.GONE);
                }
                loadUrl = usersAroundList.get(position).getPictureUrl().trim();
                liProfile.setVisibility(View.VISIBLE);
                liSimilarities.setVisibility(View.VISIBLE);
                txtEventName.setVisibility(View.GONE);
                liEventAddress.setVisibility(View.GONE);
                tvTotalAttendees.setVisibility(View.GONE);
            }
            // Load the image, showing the progress bar while loading
            imageLoader.displayImage(loadUrl, imageView, imageOptions, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View loadingView) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View loadingView, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View loadingView) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            // Set values of textview
            tvProfileName.setText(usersAroundList.get(position).getFirstName());

            // User cards show the headline, or "--" when it is empty or is the literal text "null"
            // in any case.
            if (!profileType.equals(eventProfile)) {

                if (!TextUtils.isEmpty(usersAroundList.get(position).getHeadline())
                        && !(usersAroundList.get(position).getHeadline().equalsIgnoreCase("null"))) {
                    tvProfileDescription.setText(usersAroundList.get(position).getHeadline());
                } else {
                    tvProfileDescription.setText("--");
                }

            }

            // An empty count is taken as zero. A non-numeric one throws NumberFormatException and
            // ends the filling.
            int complementCount = 0;
            if (!TextUtils.isEmpty(usersAroundList.get(position).getComplementriesCount())) {
                complementCount = Integer.parseInt(usersAroundList.get(position).getComplementriesCount());
            }

            // The similarity count is parsed the same way, so a non-numeric value ends the filling
            // here, before the complement text is set.
            int similarityCount = 0;
            if (!TextUtils.isEmpty(usersAroundList.get(position).getSimilaritiesCount())) {
                similarityCount = Integer.parseInt(usersAroundList.get(position).getSimilaritiesCount());
            }
            // A positive complement count is shown as received. Zero or less shows "SET" in sky
            // blue, and only then do the count and its label become links that open
            // ProfileFragment with goDirectToTimeline set to true.
            if (complementCount > 0) {
                tvComplements.setText(usersAroundList.get(position).getComplementriesCount());
            } else {
                tvComplements.setText("SET");
                tvComplements.setTextColor(application.getResources().getColor(R.color.sky_blue));
                tvComplements.setTypeface(Util.getTypefaceSemiBold(application));
                tvComplements.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ProfileFragment fragment = new ProfileFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("goDirectToTimeline", true);
                        fragment.setArguments(bundle);
                        ((BaseActivity) timeLineFragment.getActivity()).switchContent(fragment);
                    }
                });
                tvComplementsText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ProfileFragment fragment = new ProfileFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("goDirectToTimeline", true);
                        fragment.setArguments(bundle);
                        ((BaseActivity) timeLineFragment.getActivity()).switchContent(fragment);
                    }
                });
            }

            // Show event status and name when both are present
            if (usersAroundList.get(position).getEventName() != null && usersAroundList.get(position).getEventName().length() > 0
                    && usersAroundList.get(position).getEventStatus() != null && usersAroundList.get(position).getEventStatus().length() > 0) {
                ((RelativeLayout) viewGroup.findViewById(R.id.item_view_rel_event)).setVisibility(View.VISIBLE);
                ((TextView) viewGroup.findViewById(R.id.item_view_tv_event_name)).setText(usersAroundList.get(position).getEventStatus()
                        + "\n" + usersAroundList.get(position).getEventName());
            } else {
                ((RelativeLayout) viewGroup.findViewById(R.id.item_view_rel_event)).setVisibility(View.GONE);
            }

            // The raw similarity string is shown, so an empty value shows nothing.
            tvSimilarities.setText(usersAroundList.get(position).getSimilaritiesCount());
            // The advertisement is shown only when it is not empty and not the literal text
            // "null".
            if (!TextUtils.isEmpty(usersAroundList.get(position).getAdvertisementText())
                    && !(usersAroundList.get(position).getAdvertisementText().equalsIgnoreCase("null"))) {
                tvAdvertisement.setVisibility(View.VISIBLE);
                tvAdvertisement.setText(usersAroundList.get(position).getAdvertisementText());
            } else {
                tvAdvertisement.setVisibility(View.GONE);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // The card carries two tags. The keyed tag holds a string such as "view3". The plain tag
        // holds the Integer position, which the touch handler reads back to test whether this card
        // is the pager's current item.
        viewGroup.setTag(R.string.view_group_tag, "view" + position);
        viewGroup.bringToFront();
        viewGroup.setTag(position);
        // Acts only on event cards. The timeline's repeating task is stopped and the timeline is
        // hidden rather than removed, so its state survives. The event timeline is then added to
        // content_frame on the back stack.
        btnSeeWhoIsGoing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (profileType.equals(eventProfile)) {
                    // Parsed outside the try above, so a non-numeric event id throws from this
                    // click.
                    int eventId = Integer.parseInt(usersAroundList.get(position).getEventId());
                    MainEventTimelineFragment mainEventTimelineFragment = MainEventTimelineFragment.newInstance("", 0, eventId);
                    timeLineFragment.stopRepeatingTask();
                    timeLineFragment.getFragmentManager().beginTransaction().hide(timeLineFragment)
                            .add(R.id.content_frame, mainEventTimelineFragment, EventDetailFragment.class.getSimpleName())
                            .addToBackStack(mainEventTimelineFragment.getClass().getSimpleName()).commit();
                }

            }
        });

        // Reached from a real click or from performClick in the touch handler. After an analytics
        // event, both card types open their detail screen the same way: the repeating task is
        // stopped, the timeline is hidden, and the detail fragment is added to content_frame and
        // pushed on the back stack so Back returns to the timeline.
        viewGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.sendTrackingEvent("UX", "Tap", "OpenProfile-TimeLine", null);
                if (profileType.equals(eventProfile)) {
                        EventDetailFragment eventDetailFragment = EventDetailFragment.newInstance(timeLineFragment.getTargetUserId(),
                                timeLineFragment, usersAroundList.get(position), false, true);
                        timeLineFragment.stopRepeatingTask();
                        timeLineFragment.getFragmentManager().beginTransaction().hide(timeLineFragment)
                                .add(R.id.content_frame, eventDetailFragment, EventDetailFragment.class.getSimpleName())
                                .addToBackStack(eventDetailFragment.getClass().getSimpleName()).commit();


                }
                else {
                    DetailProfileFragment fragment = DetailProfileFragment.newInstance(usersAroundList.get(position).getUserId(),
                            timeLineFragment, usersAroundList.get(position), false, true);
                    timeLineFragment.stopRepeatingTask();
                    timeLineFragment.getFragmentManager().beginTransaction().hide(timeLineFragment)
                            .add(R.id.content_frame, fragment, DetailProfileFragment.class.getSimpleName())
                            .addToBackStack(fragment.getClass().getSimpleName()).commit();
                }
            }
        });

        // pos and isScrollEnabled belong to this card's listener and persist across its touch
        // events. isScrollEnabled turns false once a vertical move passes 20 pixels, and the only
        // assignment of true runs when it is already true.
        viewGroup.setOnTouchListener(new View.OnTouchListener() {

            int pos = -1;
            boolean isScrollEnabled = true;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                view = v;
                // The tag must be the Integer set above. Only the pager's current card reacts, but
                // touches on other cards are still consumed because the handler returns true.
                pos = (Integer) view.getTag();
                if (pos == timeLineFragment.getViewPager().getCurrentItem()) {
                    _yDelta=0;
                    switch (event.getActionMasked()) {

                        // Records the start point and the card's Y and clears the previous
                        // gesture's offsets. It also raises the pager above its sibling views once
                        // this event has been handled.
                        case MotionEvent.ACTION_DOWN:
                            x = event.getRawX();
                            y = event.getRawY();
                            _yDelta =  view.getY();
                            movedDistanceY = 0;
                            movedDistanceX = 0;
                            viewY = 0;
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    timeLineFragment.getViewPager().bringToFront();
                                }
                            });

                            break;
                        // The accept and reject images are raised above the pager again once the
                        // event is handled.
                        case MotionEvent.ACTION_UP:
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    timeLineFragment.getImgViewAccept().bringToFront();
                                    timeLineFragment.getImgViewReject().bringToFront();
                                }
                            });

                            // The final offsets decide the action. A release within 10 pixels on
                            // both axes is a tap: performClick runs the card's click listener,
                            // which is how taps reach it, since this handler consumes every touch
                            // event. Moves under 20 pixels never update viewY, so after a tap
                            // viewY is still 0 and no swipe branch below acts.
                            movedDistanceX = event.getRawX() - x;
                            movedDistanceY = event.getRawY() - y;
                            if (Math.abs(movedDistanceX) < 10 && Math.abs(movedDistanceY) < 10)
                                view.performClick();
                            // There are three outcomes. Horizontal travel at least equal to
                            // vertical, on a card never dragged vertically past 20 pixels, counts
                            // as a page scroll and the card is restored. Otherwise, if the
                            // fragment allows swipes, viewY picks reject, accept or snap-back, and
                            // if it does not, the bounce branch runs. For example, dx 10 and dy
                            // -250 with swipes allowed give viewY -250 and an accept.
                            if (!(Math.abs(movedDistanceX) < Math.abs(movedDistanceY)) && isScrollEnabled) {
                                view.setY(_yDelta);
                                ivInterested.setVisibility(View.INVISIBLE);
                                ivNotInterested.setVisibility(View.INVISIBLE);
                                isScrollEnabled = true;
                            } else if (timeLineFragment.isSwipeEnable()) {
                                    // A downward swipe past 200 pixels rejects, each case after
                                    // the down animation and only if the network is available when
                                    // it ends, with a dialog shown otherwise. A checked-in event
                                    // is un-checked-in, any other event goes through rejectEvent,
                                    // and a user goes through clickReject.
                                    if (viewY > 200) {
                                        GoogleAnalyticsTracker.sendTrackingEvent("UX", "DownSwipe", "Reject-Timeline", null);
                                        if (usersAroundList.get(position).getProfileType().equals(eventProfile)) {
                                            if (usersAroundList.get(position).isCheckedIn()) {
                                                // Both fields are stored before the task is made,
                                                // because the task copies them when it is
                                                // constructed.
                                                lastSavedPosition = position;
                                                eventId = usersAroundList.get(position).getEventId();
                                                // Made now, so it keeps this card's event and position.
                                                final EventUnCheckInTask unCheckInTask = new EventUnCheckInTask(relMainParent, ivInterested,
                                                        ivNotInterested, imgViewConnectionBadge);
                                                Animation animation = AnimationUtils.loadAnimation(application.getApplicationContext(), R.anim.translate_event_down);
                                                view.startAnimation(animation);
                                                animation.setAnimationListener(new Animation.AnimationListener() {

                                                    @Override
                                                    public void onAnimationStart(Animation animation) {
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {
                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        // The network is checked when the animation ends,
                                                        // not at release.
                                                        if (Util.isNetworkAvailable((BaseActivity) timeLineFragment.getActivity())) {
                                                            unCheckInTask.execute();
                                                        }

                                                        else{
                                                            Util.displayDialog(timeLineFragment.getString(R.string.app_name),timeLineFragment.getString(R.string.please_check_internet),((BaseActivity)timeLineFragment.getActivity()),false);
                                                        }
                                                    }
                                                });

                                            }
                                            else{
                                                Animation animation = AnimationUtils.loadAnimation(application.getApplicationContext(), R.anim.translate_event_down);
                                                view.startAnimation(animation);
                                                animation.setAnimationListener(new Animation.AnimationListener() {

                                                    @Override
                                                    public void onAnimationStart(Animation animation) {
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {
                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        if (Util.isNetworkAvailable((BaseActivity) timeLineFragment.getActivity())) {
                                                            timeLineFragment.rejectEvent(view);
                                                        }
                                                        else{
                                                            Util.displayDialog(timeLineFragment.getString(R.string.app_name), timeLineFragment.getString(R.string.please_check_internet),((BaseActivity)timeLineFragment.getActivity()),false);
                                                        }
                                                    }
                                                });
                                            }
                                            // Clearing viewY keeps the accept and snap-back checks
                                            // below from also matching this release.
                                            viewY = 0;
                                            ivInterested.setVisibility(View.INVISIBLE);
                                            ivNotInterested.setVisibility(View.INVISIBLE);
                                        } else {
                                            Animation animation = AnimationUtils.loadAnimation(application.getApplicationContext(), R.anim.translate_event_down);
                                            view.startAnimation(animation);
                                            animation.setAnimationListener(new Animation.AnimationListener() {

                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {

                                                    if (Util.isNetworkAvailable((BaseActivity) timeLineFragment.getActivity())) {
                                                        timeLineFragment.clickReject(view);
                                                    }
                                                    else{
                                                        Util.displayDialog(timeLineFragment.getString(R.string.app_name),timeLineFragment.getString(R.string.please_check_internet),((BaseActivity)timeLineFragment.getActivity()),false);
                                                    }

                                                }
                                            });
                                            viewY = 0;
                                            ivInterested.setVisibility(View.INVISIBLE);
                                            ivNotInterested.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    // An upward swipe past 200 pixels accepts. For events the
                                    // network is checked at once. An event not yet checked in is
                                    // checked in after the up animation, and one already checked
                                    // in just snaps back. Users go through clickAccept after the
                                    // animation, and only when the network is available then; no
                                    // dialog is shown when it is not.
                                    if (viewY < -200) {
                                        GoogleAnalyticsTracker.sendTrackingEvent("UX", "UpSwipe", "Accept-Timeline", null);
                                        if (usersAroundList.get(position).getProfileType().equals(eventProfile)) {
                                            if (Util.isNetworkAvailable((BaseActivity) timeLineFragment.getActivity())) {
                                                lastSavedPosition = position;
                                                eventId = usersAroundList.get(position).getEventId();
                                                if (!usersAroundList.get(position).isCheckedIn()) {
                                                    // Made now, so it keeps this card's event and position.
                                                    final EventCheckInTask checkInTask = new EventCheckInTask(relMainParent, ivInterested,
                                                            ivNotInterested, imgViewConnectionBadge);
                                                    Animation animation = AnimationUtils.loadAnimation(application.getApplicationContext(), R.anim.translate_event_up);
                                                    view.startAnimation(animation);
                                                    animation.setAnimationListener(new Animation.AnimationListener() {

                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            checkInTask.execute();
                                                        }
                                                    });
                                                } else {
                                                   view.setY(_yDelta);
                                                }
                                            } else {
                                                Util.displayDialog(timeLineFragment.getString(R.string.app_name),timeLineFragment.getString(R.string.please_check_internet),((BaseActivity)timeLineFragment.getActivity()),false);
                                            }
                                            // Cleared so the snap-back check below passes over
                                            // this release.
                                            viewY = 0;
                                            ivInterested.setVisibility(View.INVISIBLE);
                                            ivNotInterested.setVisibility(View.INVISIBLE);
                                        } else {
                                            Animation animation = AnimationUtils.loadAnimation(application.getApplicationContext(), R.anim.translate_event_up);
                                            view.startAnimation(animation);
                                            animation.setAnimationListener(new Animation.AnimationListener() {

                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {

                                                    if (Util.isNetworkAvailable((BaseActivity) timeLineFragment.getActivity())) {
                                                        timeLineFragment.clickAccept(view);
                                                    }
                                                }
                                            });
                                            // Cleared for the same reason, so a completed accept
                                            // is not also snapped back.
                                            viewY = 0;
                                            ivInterested.setVisibility(View.INVISIBLE);
                                            ivNotInterested.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    // A drag that stayed within 200 pixels either way returns the
                                    // card to _yDelta and hides both indicators.
                                    if ((viewY < 200 && viewY > 0) || (viewY > -200 && viewY < 0)) {
                                    	 view.setY(_yDelta);
                                        ivInterested.setVisibility(View.INVISIBLE);
                                        ivNotInterested.setVisibility(View.INVISIBLE);
                                    }

                            } else {
                                // Reached when the release was mostly vertical, or came after a
                                // vertical drag, and the fragment does not allow swipes. Past 200
                                // pixels, an event card snaps back, a user card dragged up opens a
                                // chat after the up animation, and one dragged down snaps back.
                                // Shorter drags just restore the card.
                                GoogleAnalyticsTracker.sendTrackingEvent("UX", "Bounce", "BouncedBack", null);
                                ivInterested.setVisibility(View.INVISIBLE);
                                ivNotInterested.setVisibility(View.INVISIBLE);
                                if(Math.abs(viewY) > 200){
                                    // open chat window

                                    if (usersAroundList.get(position).getProfileType().equals(eventProfile)) {
                                        lastSavedPosition = position;
                                        eventId = usersAroundList.get(position).getEventId();
                                        viewY = 0;
                                        view.setY(_yDelta);
                                        ivInterested.setVisibility(View.INVISIBLE);
                                        ivNotInterested.setVisibility(View.INVISIBLE);
                                    }else{

                                        if(viewY < -200){

                                            Animation animation = AnimationUtils.loadAnimation(
                                                    application.getApplicationContext(),R.anim.translate_event_up);
                                            view.startAnimation(animation);
                                            animation.setAnimationListener(new Animation.AnimationListener() {

                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {

                                                    // The chat target's id is the first name with its
                                                    // spaces removed, an underscore and the user id, so
                                                    // "Ann Marie" with id 42 gives "AnnMarie_42".
                                                    DBContactsModel targetUserModel = new DBContactsModel();

                                                    String firstName = usersAroundList.get(position).getFirstName().replaceAll(" ","");

                                                    String jabberId = firstName + "_" + usersAroundList.get(position).getUserId();

                                                    // This runs only with a live XMPP connection. Both
                                                    // full JIDs are formatted from the JID_FULL and
                                                    // JID_STR string resources, the target is added to
                                                    // the roster with any failure only logged, a
                                                    // subscribed presence is sent to the target, and the
                                                    // user's own availability is broadcast. The chat
                                                    // screen opens whether or not this block ran.
                                                    if(application.getConnection() != null &&
                                                            application.getConnection().isConnected()) {

                                                        String fromJID = timeLineFragment.getString(R.string.JID_FULL,
                                                                application.getJabberId(),
                                                                timeLineFragment.getString(R.string.JID_STR));

                                                        String toJID = timeLineFragment.getString(R.string.JID_FULL,
                                                                jabberId,
                                                                timeLineFragment.getString(R.string.JID_STR));

                                                        Roster roster = application.getConnection().getRoster();

                                                        try {
                                                            roster.createEntry(toJID, toJID, null);
                                                        } catch (XMPPException e) {
                                                            e.printStackTrace();
                                                        }
                                                        Presence presenceSubscribed =
                                                                new Presence(Presence.Type.subscribed);

                                                        presenceSubscribed.setPriority(24);
                                                        presenceSubscribed.setFrom(fromJID);
                                                        presenceSubscribed.setTo(toJID);
                                                        presenceSubscribed.setStatus("Online");
                                                        application.getConnection().sendPacket(presenceSubscribed);

                                                        // Send presence to open fire to show its online
                                                        Util.sendPresence(application, Presence.Type.available,
                                                                "Online", 24);

                                                    }

                                                    // Contact model for the chat screen, filled from the
                                                    // card's model.
                                                    targetUserModel.setJabberId(jabberId);
                                                    targetUserModel.setName(usersAroundList.get(position)
                                                            .getFirstName() + " " + usersAroundList.get(position)
                                                            .getLastName());
                                                    targetUserModel.setPictureUrl(usersAroundList.get(position)
                                                            .getPictureUrl());
                                                    targetUserModel.setTargetUserId(usersAroundList.get(position)
                                                            .getUserId());
                                                    // The chat opens with the target marked as not
                                                    // logged in.
                                                    boolean isTargetLoggedin = false;
                                                    ChatFragment chatFragment = ChatFragment.newInstance(
                                                            targetUserModel, isTargetLoggedin);
                                                    ((BaseActivity) timeLineFragment.getActivity()).setContainerView(
                                                            chatFragment);
                                                }
                                            });
                                        }else{
                                            viewY = 0;
                                            view.setY(_yDelta);
                                            ivInterested.setVisibility(View.INVISIBLE);
                                            ivNotInterested.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }else{
                                    // Revert to original position
                                    view.setY(_yDelta);
                                }
                            }
                            // Pager paging, switched off during a vertical drag, is switched back
                            // on after every release on the current card, and the offsets are
                            // cleared for the next gesture.
                            timeLineFragment.setPagerScrollEnabled(true);
                            movedDistanceX = 0;
                            movedDistanceY = 0;
                            break;

                        // Extra pointers going down are ignored.
                        case MotionEvent.ACTION_POINTER_DOWN:

                            break;
                        // Raises the accept and reject images, then makes the card follow the
                        // finger once vertical travel passes 20 pixels.
                        case MotionEvent.ACTION_MOVE:

                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    timeLineFragment.getImgViewAccept().bringToFront();
                                    timeLineFragment.getImgViewReject().bringToFront();
                                }
                            });

                            movedDistanceX = event.getRawX() - x;
                            movedDistanceY = event.getRawY() - y;

                            if (Math.abs(movedDistanceY) > 20) {
                                // The card's Y is set to the vertical offset itself, so it moves
                                // from Y 0 with the finger.
                                view.setY(movedDistanceY);
                                viewY = view.getY();
                                // An upward drag shows the accept indicator and a downward one the
                                // reject indicator, with alpha equal to the offset over 200. An
                                // offset of -100 gives 0.5, and -200 gives full opacity.
                                if (viewY < -20) {
                                    ivInterested.setAlpha(Math.abs(movedDistanceY / 200));
                                    ivInterested.setVisibility(View.VISIBLE);
                                    ivNotInterested.setVisibility(View.INVISIBLE);
                                } else if (viewY > 20) {
                                    ivNotInterested.setAlpha(Math.abs(movedDistanceY / 200));
                                    ivNotInterested.setVisibility(View.VISIBLE);
                                    ivInterested.setVisibility(View.INVISIBLE);
                                } else {
                                    ivInterested.setVisibility(View.INVISIBLE);
                                    ivNotInterested.setVisibility(View.INVISIBLE);
                                }
                                // While dragging vertically, the pager's horizontal paging is off,
                                // and from then on this card no longer counts a release as a page
                                // scroll.
                                timeLineFragment.setPagerScrollEnabled(false);
                                isScrollEnabled = false;
                            }
                            break;
                    }
                }
                // Every event is consumed, so the view's own click handling never runs.
                return true;
            }
        });

        // Added to the container and recorded by position so getView can return it.
        container.addView(viewGroup);
        views.put(position, viewGroup);
        return viewGroup;
    }

    /**
     * Returns null for a position the pager has not instantiated or has already destroyed.
     */
    public View getView(int position) {
        return views.get(position);

    }

    /**
     * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so cards re-read
     * the list, for example after a checked-in flag changes.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The map entry is dropped together with the view, so getView stops returning a detached
        // card.
        collection.removeView((View) view);
        views.remove(position);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills the pager's whole width.
        return 1f;
    }

    // method to check in to an event through the web service
    public void checkInEvent(View view, ImageView ivInterested, ImageView ivNotInterested, ImageView imgViewConnectionBadge, String eventId,
            int lastPosition) {
        // Entry point for checking in from outside the touch handler. viewY is cleared because
        // slideToTop later sets the card's Y to it.
        viewY = 0;
        ivInterested.setVisibility(View.INVISIBLE);
        ivNotInterested.setVisibility(View.INVISIBLE);
        // Stored for EventCheckInTask, which copies these fields when it is made.
        this.eventId = eventId;
        lastSavedPosition = lastPosition;
        new EventCheckInTask(view, ivInterested, ivNotInterested, imgViewConnectionBadge).execute();
    }

    // method to undo an event check-in through the web service
    public void unCheckInEvent(View view, ImageView ivInterested, ImageView ivNotInterested, ImageView imgViewConnectionBadge, String eventId,
            int lastPosition) {
        // Same flow as checkInEvent but undoes the check-in; viewY is cleared for slideToBottom.
        viewY = 0;
        ivInterested.setVisibility(View.INVISIBLE);
        ivNotInterested.setVisibility(View.INVISIBLE);
        // Stored for EventUnCheckInTask, which copies these fields when it is made.
        this.eventId = eventId;
        lastSavedPosition = lastPosition;
        new EventUnCheckInTask(view, ivInterested, ivNotInterested, imgViewConnectionBadge).execute();
    }

    // method to slide view to top
    private void slideToTop(View v, ImageView ivInterested, ImageView ivNotInterested) {
        // Hides the card and both indicators, then slides it in over 300 milliseconds from 600
        // pixels below its final place, and fillAfter keeps the end state. Its Y is taken from the
        // shared viewY field as it stands when this runs.
        v.setVisibility(View.GONE);
        ivInterested.setVisibility(View.INVISIBLE);
        ivNotInterested.setVisibility(View.INVISIBLE);
        TranslateAnimation slide = new TranslateAnimation(0, 0, 600, 0);
        slide.setDuration(300);
        slide.setFillAfter(true);
        v.startAnimation(slide);
        v.setY(viewY);
        v.setVisibility(View.VISIBLE);
    }

    // method to slide view to bottom
    private void slideToBottom(View v, ImageView ivInterested, ImageView ivNotInterested) {
        // Mirror of slideToTop: the card slides in from 600 pixels above its final place.
        v.setVisibility(View.GONE);
        ivInterested.setVisibility(View.INVISIBLE);
        ivNotInterested.setVisibility(View.INVISIBLE);
        TranslateAnimation slide = new TranslateAnimation(0, 0, -600, 0);
        slide.setDuration(300);
        slide.setFillAfter(true);
        v.startAnimation(slide);
        v.setY(viewY);
        v.setVisibility(View.VISIBLE);
    }

    // method to color the two characters at the ellipsis start of the first line
    @SuppressWarnings("unused")
    private void searchFor(TextView textView) {
        // Nothing changes when the view is null or not yet laid out, as getLayout returns null
        // until layout. Text of length one is set again without a span.
        if (textView != null) {
            Spannable raw = new SpannableString(textView.getText());
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            ForegroundColorSpan blueForegroundSpan = new ForegroundColorSpan(textView.getContext().getResources()
                    .getColor(R.color.sky_blue_light));
            if (textView.getLayout() != null) {
                if (raw.length() != 1)
                    raw.setSpan(blueForegroundSpan, textView.getLayout().getEllipsisStart(0),
                            textView.getLayout().getEllipsisStart(0) + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(raw, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**************************************** AsyncTask******************************************/
    // Async task to undo the user's event check-in through the web service
    private class EventUnCheckInTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null when its constructor throws, which onPostExecute checks before reading the
         * status.
         */
        private WSEventUnCheckIn wsEventUnCheckIn;
        // This task's own copies, so a later swipe cannot change its event or position.
        private String eventId = ViewPagerAdapter.this.eventId;
        private int lastSavedPosition = ViewPagerAdapter.this.lastSavedPosition;
        /**
         * The card view to slide once the service succeeds; it is held until the task finishes.
         */
        private View view;
        private ImageView ivInterested;
        private ImageView ivNotInterested;
        private ImageView imgViewConnectionBadge;

        public EventUnCheckInTask(View view, ImageView ivInterested, ImageView ivNotInterested, ImageView imgViewConnectionBadge) {
            this.view = view;
            this.ivInterested = ivInterested;
            this.ivNotInterested = ivNotInterested;
            this.imgViewConnectionBadge = imgViewConnectionBadge;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Any exception from the service is only logged, and the service may stay null.
                wsEventUnCheckIn = new WSEventUnCheckIn(timeLineFragment.getActivity().getApplicationContext());
                // Runs on a background thread, and the outcome is read back only through getStatus
                // in onPostExecute.
                wsEventUnCheckIn.executeService(eventId);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On status "200" the card slides into place from above, the fragment registers its
            // listeners again, the badge is hidden and the model at the saved index is marked not
            // checked in. Otherwise the card is left as it is here.
            if (wsEventUnCheckIn != null && wsEventUnCheckIn.getStatus().equals("200")) {
                slideToBottom(view, ivInterested, ivNotInterested);
                timeLineFragment.registerListeners();
                imgViewConnectionBadge.setVisibility(View.GONE);
                // The same model object is written back at the saved index, which refers to the
                // list as it was when the swipe happened.
                UsersAroundLocationModel model = usersAroundList.get(lastSavedPosition);
                model.setCheckedIn(false);
                usersAroundList.set(lastSavedPosition, model);
            }
            // The timeline reload runs after every attempt, successful or not.
            timeLineFragment.getTimeline(false);
        }
    }

    // Async task for checking-in user through the web service
    private class EventCheckInTask extends AsyncTask<Void, Void, Void> {

        /**
         * As in the un-check-in task, this stays null when its constructor throws.
         */
        private WSEventCheckIn wsEventCheckIn;
        // This task's own copies, so a later swipe cannot change its event or position.
        private String eventId = ViewPagerAdapter.this.eventId;
        private int lastSavedPosition = ViewPagerAdapter.this.lastSavedPosition;
        private View view;
        private ImageView ivInterested;
        private ImageView ivNotInterested;
        private ImageView imgViewConnectionBadge;

        public EventCheckInTask(View view, ImageView ivInterested, ImageView ivNotInterested, ImageView imgViewConnectionBadge) {
            this.view = view;
            this.ivInterested = ivInterested;
            this.ivNotInterested = ivNotInterested;
            this.imgViewConnectionBadge = imgViewConnectionBadge;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Runs on a background thread, and any exception is only logged.
                wsEventCheckIn = new WSEventCheckIn(timeLineFragment.getActivity().getApplicationContext());
                wsEventCheckIn.executeService(eventId);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The status is compared as the string "200". On any other status, or when the service
            // threw before it was made, only the timeline refresh below runs.
            if (wsEventCheckIn != null && wsEventCheckIn.getStatus().equals("200")) {
                // A success whose message is "Attendee Already Registered." in any case only
                // restores the card's Y to _yDelta. Any other success records an RSVP in
                // analytics, slides the card up into place, registers the fragment's listeners
                // again, shows the RSVP badge and marks the model checked in.
                if (wsEventCheckIn.getMessage().equalsIgnoreCase("Attendee Already Registered.")) {
                    view.setY(_yDelta);
                } else {
                    GoogleAnalyticsTracker.sendTrackingEvent("UX", "UpSwipe", "RSVPed", null);
                    slideToTop(view, ivInterested, ivNotInterested);
                    timeLineFragment.registerListeners();
                    imgViewConnectionBadge.setVisibility(View.VISIBLE);
                    imgViewConnectionBadge.setImageResource(R.drawable.rsvp_badge);
                    UsersAroundLocationModel model = usersAroundList.get(lastSavedPosition);
                    model.setCheckedIn(true);
                    usersAroundList.set(lastSavedPosition, model);
                }
            }
            // Runs after every attempt, whatever the status.
            timeLineFragment.getTimeline(false);
        }
    }
}
