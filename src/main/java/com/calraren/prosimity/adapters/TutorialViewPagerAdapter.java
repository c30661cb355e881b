/*
 * Builds the swipe cards of a tutorial timeline, one page per UsersAroundLocationModel, and turns
 * vertical drags on each card into accept or reject actions on TutorialTimeLineActivity.
 * instantiateItem inflates a page, fills it with either the event layout or the person layout, and
 * attaches a touch listener. That listener drags the card and the tutorial hand image with the
 * finger, and on release compares the last vertical offset against ±200 px. The adapter and the
 * activity share the istakeup, istakedown and startingTutorial flags and the pager's scroll
 * switch. Each new page turns pager swiping off, and within this adapter only a completed downward
 * reject turns it back on.
 */
package com.calraren.prosimity.adapters;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.FadeInRoundedBitmapDisplayer;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.TutorialTimeLineActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class TutorialViewPagerAdapter extends PagerAdapter {
    /**
     * Pages currently instantiated, keyed by adapter position. instantiateItem fills it,
     * destroyItem removes entries, and getView reads it.
     */
    SparseArray<View> views = new SparseArray<View>();
    ArrayList<UsersAroundLocationModel> usersAroundList;
    /**
     * These drag fields belong to the adapter, not to a page, so every page's listener reads and
     * writes the same values. x and y hold the raw touch point at ACTION_DOWN, the moved distances
     * are offsets from it, and viewY is the last vertical offset applied to the card.
     */
    float movedDistanceY = 0;
    float movedDistanceX = 0;
    float viewY = 0;
    float x = 0, y = 0;
    private TutorialTimeLineActivity tutorialTimeLineActivity;
    /**
     * The page most recently touched, set at the start of every onTouch call.
     */
    private View view;
    /**
     * The page inflated last. Each instantiateItem call overwrites it, so it need not be the page
     * on screen.
     */
    private View viewGroup;

    /**
     * Tutorial hand image that moves up or down by the same offset as the dragged card, within the
     * activity's limits.
     */
    private ImageView imgHand;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private ProsimityApplication application;
    /**
     * True while the next touch may clear the activity's startingTutorial state. It is set false
     * once that happens and true again after an accept or reject.
     */
    private boolean occoured = true;
    /**
     * Profile type value that selects the event layout. Any other value gets the person layout.
     */
    private String eventProfile = "eventProfile";

    public TutorialViewPagerAdapter(
            TutorialTimeLineActivity tutorialTimeLineActivity, ArrayList<UsersAroundLocationModel> usersAroundList, ImageView imgHand) {
        this.imgHand = imgHand;
        this.usersAroundList = usersAroundList;
        this.tutorialTimeLineActivity = tutorialTimeLineActivity;
        application = ((ProsimityApplication) tutorialTimeLineActivity.getApplicationContext());
        imageLoader = application.getImageLoader();
        // Pictures fade in over 300 ms with rounded corners. The radius is parsed from a string
        // resource, so that resource must hold an integer or Integer.valueOf throws. blue_avatar
        // is shown for an empty URI or a failed load.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new FadeInRoundedBitmapDisplayer(300,
                        Integer.valueOf(tutorialTimeLineActivity.getString(R.string.viewpager_image_radius))))
                .showImageForEmptyUri(R.drawable.blue_avatar)
                .showImageOnFail(R.drawable.blue_avatar)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    @Override
    public int getCount() {
        return usersAroundList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Identity check, because instantiateItem returns the inflated page itself as the page
        // key.
        return view == (View) obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {


        // Inflated with a null parent and added to the container only at the end, once every field
        // and the listener are set.
        viewGroup = tutorialTimeLineActivity.getLayoutInflater()
                .inflate(R.layout.item_view, null);


        ImageView imageView = (ImageView) viewGroup
                .findViewById(R.id.image_switcher_iv);
        TextView tvComplements = (TextView) viewGroup
                .findViewById(R.id.item_view_tv_complements);
        TextView tvSimilarities = (TextView) viewGroup
                .findViewById(R.id.item_view_tv_similarities);
        TextView tvAdvertisement = (TextView) viewGroup
                .findViewById(R.id.item_view_tv_advertisement);
        ImageView ivInterested = (ImageView) viewGroup
                .findViewById(R.id.item_view_iv_interested);
        ImageView ivNotInterested = (ImageView) viewGroup
                .findViewById(R.id.item_view_iv_not_interested);
        // Runs for every page the pager creates, including neighbours created ahead of time, so
        // horizontal paging stays off while a card is showing.
        tutorialTimeLineActivity.setPagerScrollEnabled(false);
        TextView tvProfileName = (TextView) viewGroup
                .findViewById(R.id.item_view_tv_profile_name);
        TextView tvProfileDescription = (TextView) viewGroup
                .findViewById(R.id.item_view_tv_profile_description);
        tvProfileDescription.setTypeface(Util.getTypefaceSemiBold(application));
        tvProfileName.setTypeface(Util.getTypefaceSemiBold(application));

        TextView tvTotalAttendees = (TextView) viewGroup
                .findViewById(R.id.item_view_txt_total_attendees);
        LinearLayout liEventAddress = (LinearLayout) viewGroup
                .findViewById(R.id.item_view_li_event_address);
        TextView txtAddressLine1 = (TextView) viewGroup
                .findViewById(R.id.item_view_txt_event_addressline1);
        TextView txtAddressLine2 = (TextView) viewGroup
                .findViewById(R.id.item_view_txt_event_addressline2);
        TextView txtAddressLine3 = (TextView) viewGroup
                .findViewById(R.id.item_view_txt_event_addressline3);
        TextView txtEventName = (TextView) viewGroup
                .findViewById(R.id.item_view_txt_event_name);
        LinearLayout liSimilarities = (LinearLayout) viewGroup
                .findViewById(R.id.item_view_complements_and_similarities_layout);
        LinearLayout liProfile = (LinearLayout) viewGroup
                .findViewById(R.id.item_view_ll_profile_name);

        ImageView imgViewConnectionBadge = (ImageView) viewGroup.findViewById(R.id.item_view_imgview_connection_badge);

        String profileType = usersAroundList.get(position).getProfileType();

        // Event cards get a square picture, event_profilepic_height on both sides, centred
        // horizontally below a margin45 top margin, and RSVP going and not-going icons in place of
        // the interest icons.
        if (profileType.equals(eventProfile)) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin45 = (int) tutorialTimeLineActivity.getResources().getDimension(R.dimen.margin45);
            layoutParams.setMargins(0, margin45, 0, 0);
            layoutParams.width = (int) tutorialTimeLineActivity.getResources().getDimension(R.dimen.event_profilepic_height);
            layoutParams.height = (int) tutorialTimeLineActivity.getResources().getDimension(R.dimen.event_profilepic_height);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imageView.setLayoutParams(layoutParams);
            ivInterested.setImageResource(R.drawable.rsvp_going);
            ivNotInterested.setImageResource(R.drawable.rsvp_not_going);
        }

        if (profileType.equals(eventProfile)) {

            // The RSVP badge shows only for events the user has already checked in to.
            if (usersAroundList.get(position).isCheckedIn()) {
                imgViewConnectionBadge.setVisibility(View.VISIBLE);
                imgViewConnectionBadge.setImageResource(R.drawable.rsvp_badge);
            } else {
                imgViewConnectionBadge.setVisibility(View.GONE);
            }

            usersAroundList.get(position).getEventImageUrl().trim();

            liProfile.setVisibility(View.GONE);
            liEventAddress.setVisibility(View.VISIBLE);
            liSimilarities.setVisibility(View.GONE);
            txtEventName.setVisibility(View.VISIBLE);
            tvTotalAttendees.setVisibility(View.VISIBLE);

            txtEventName.setText(usersAroundList.get(position).getEventTitle());
            // The attendee count is shown with a " RSVPs" suffix, for example 12 becomes "12
            // RSVPs".
            tvTotalAttendees.setText(usersAroundList.get(position).getTotalAttendees() + " RSVPs");
            tvProfileDescription.setVisibility(View.VISIBLE);
            // A sponsor name that is not blank takes priority over the event description.
            if (usersAroundList.get(position).getSponsorName().trim().length() > 0) {
                tvProfileDescription.setText(usersAroundList.get(position).getSponsorName());
            } else {
                tvProfileDescription.setText(usersAroundList.get(position).getEventDescription());
            }

            // The comma-separated location fills up to three lines: the first segment, then the
            // second (joined with the third when there is one), then the segments from the fourth
            // on.
            String address = usersAroundList.get(position).getLocation().trim();
            String[] addressArray = address.split(",");

            if (addressArray.length > 0) {
                int addressLength = addressArray.length;
                StringBuilder additionalAddress = new StringBuilder();
                for (int i = 0; i < addressLength; i++) {
                    if (i == 0) {
                        txtAddressLine1.setTypeface(Util.getTypefaceSemiBold(application));
                        txtAddressLine1.setText(addressArray[0].trim());
                    } else if (i == 1) {

                        if (addressLength > 2) {
                            txtAddressLine2.setText(addressArray[1].trim() + ", " + addressArray[2].trim());
                        } else {
                            txtAddressLine2.setText(addressArray[1].trim());
                        }
                    } else
                        if (i >= 3) {
                            additionalAddress.append(addressArray[i].trim() + ", ");
                            txtAddressLine3.setText(additionalAddress.toString().substring(0, additionalAddress.length() - 2));
                        }
                }
            }

        } else {

            usersAroundList.get(position).getPictureUrl().trim();
            liProfile.setVisibility(View.VISIBLE);
            liSimilarities.setVisibility(View.VISIBLE);
            txtEventName.setVisibility(View.GONE);
            liEventAddress.setVisibility(View.GONE);
            tvTotalAttendees.setVisibility(View.GONE);

        }

        imageLoader.displayImage("drawable://" + usersAroundList.get(position).getImageId(), imageView, imageOptions,
                null);

        // The counts are parsed only to decide on zero-padding, and parseInt throws if a count is
        // not numeric. Example: "7" is shown as "07", while "12" stays "12".
        int complementsCount = Integer
                .parseInt(usersAroundList.get(position)
                        .getComplementriesCount());
        int similaritiesCount = Integer
                .parseInt(usersAroundList.get(position)
                        .getSimilaritiesCount());
        if (complementsCount >= 10) {
            tvComplements.setText(usersAroundList.get(position)
                    .getComplementriesCount());
        } else {
            tvComplements.setText("0"
                    + usersAroundList.get(position).getComplementriesCount());
        }
        if (similaritiesCount >= 10) {
            tvSimilarities.setText(usersAroundList.get(position)
                    .getSimilaritiesCount());
        } else {
            tvSimilarities.setText("0"
                    + usersAroundList.get(position).getSimilaritiesCount());
        }

        // The advertisement shows only when its text is not empty and is not the literal word
        // "null" in any case.
        if (!TextUtils.isEmpty(usersAroundList.get(position).getAdvertisementText())
                && !usersAroundList.get(position).getAdvertisementText().equalsIgnoreCase("null")) {
            tvAdvertisement.setVisibility(View.VISIBLE);
            tvAdvertisement.setText(usersAroundList.get(position)
                    .getAdvertisementText());
        } else {
            tvAdvertisement.setVisibility(TextView.GONE);
        }

        tvProfileName.setText(usersAroundList.get(position).getFirstName());
        if (!TextUtils.isEmpty(usersAroundList.get(position).getHeadline())
                && !usersAroundList.get(position).getHeadline().equalsIgnoreCase("null")) {
            tvProfileDescription.setText(usersAroundList.get(position)
                    .getHeadline());
        } else {
            tvProfileDescription.setText("--");
        }

        // The page carries two tags: "view" plus the position under the view_group_tag key (for
        // example "view3"), and the Integer position as the plain tag.
        viewGroup.setTag(R.string.view_group_tag, "view" + position);
        viewGroup.bringToFront();
        viewGroup.setTag(position);

        // The listener returns true for every event, so the page consumes the whole gesture. A
        // click fires only through the performClick call below.
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            // Belongs to this page's listener. It turns false after the first drag of more than 10
            // px vertically and is never reset, so every later release on this page takes the
            // vertical branch.
            private boolean isScrollEnabled = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                view = v;
                switch (event.getActionMasked()) {
                    // Records the raw start point and clears the offsets. During the starting
                    // tutorial, the first touch clears the start flags once.
                    case MotionEvent.ACTION_DOWN: {

                        x = event.getRawX();
                        y = event.getRawY();
                        v.getY();
                        movedDistanceY = 0;
                        movedDistanceX = 0;
                        viewY = 0;
                        tutorialTimeLineActivity.setColorLayout();
                        if (occoured && tutorialTimeLineActivity.startingTutorial) {
                            occoured = false;
                            tutorialTimeLineActivity.startingTutorial = false;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        movedDistanceX = event.getRawX() - x;
                        movedDistanceY = event.getRawY() - y;
                        // A release within 10 px of the start on both axes counts as a tap.
                        if (Math.abs(movedDistanceX) < 10 && Math.abs(movedDistanceY) < 10) {
                            v.performClick();
                        }
                        // The vertical branch runs when the vertical movement is larger than the
                        // horizontal one, or once this page has been dragged vertically before.
                        if (Math.abs(movedDistanceX) < Math.abs(movedDistanceY)
                                || !isScrollEnabled) {
                            // Example: a card dragged 250 px down while istakedown is set is
                            // rejected, and horizontal paging is turned back on.
                            if (viewY > 200 && tutorialTimeLineActivity.istakedown) {
                                tutorialTimeLineActivity.clickReject();
                                tutorialTimeLineActivity.istakedown = false;
                                tutorialTimeLineActivity.setPagerScrollEnabled(true);
                                occoured = true;
                            } else if (viewY < -200) {
                                String profileType = usersAroundList.get(position).getProfileType();
                                if (profileType.equals(eventProfile)) {

                                    if (!usersAroundList.get(position).isCheckedIn()) {
                                        view.setVisibility(View.GONE);
                                        imgViewConnectionBadge.setVisibility(View.VISIBLE);
                                        imgViewConnectionBadge.setImageResource(R.drawable.rsvp_badge);
                                        slideToTop(view, ivInterested, ivNotInterested);
                                    } else {
                                        view.setY(0);
                                    }
                                    viewY = 0;
                                    ivInterested.setVisibility(View.INVISIBLE);
                                    ivNotInterested.setVisibility(View.INVISIBLE);
                                } else {
                                    tutorialTimeLineActivity.clickAccept(true);
                                    tutorialTimeLineActivity.istakeup = false;
                                    tutorialTimeLineActivity.setMoveDownAnimationView();
                                    occoured = true;
                                }
                            }
                            // Each branch snaps the card back to Y 0 and hides both icons, so
                            // after any vertical release the card rests in place, including after
                            // an accept or reject.
                            if (viewY < 200 && viewY > 0 && tutorialTimeLineActivity.istakedown) {
                                v.setY(0);
                                ivInterested.setVisibility(View.GONE);
                                ivNotInterested.setVisibility(View.GONE);
                            } else if (viewY > -200 && viewY < 0 && tutorialTimeLineActivity.istakeup) {
                                v.setY(0);
                                ivInterested.setVisibility(View.GONE);
                                ivNotInterested.setVisibility(View.GONE);
                            } else {
                                v.setY(0);
                                ivInterested.setVisibility(View.GONE);
                                ivNotInterested.setVisibility(View.GONE);
                            }
                        }
                        // Offsets are cleared and the hand returns to its start after every
                        // release, whichever branch ran.
                        movedDistanceX = movedDistanceY = 0;
                        tutorialTimeLineActivity.resetHandPosition();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Offsets are measured from the ACTION_DOWN point, and nothing moves until
                        // the vertical offset exceeds 10 px.
                        movedDistanceX = event.getRawX() - x;
                        movedDistanceY = event.getRawY() - y;
                        if (Math.abs(movedDistanceY) > 10) {
                            if (occoured && tutorialTimeLineActivity.startingTutorial) {
                                tutorialTimeLineActivity.setColorLayout();
                                occoured = false;
                                tutorialTimeLineActivity.startingTutorial = false;
                            }
                            // An upward drag past 20 px moves the card with the finger while
                            // either tutorial flag is set. The interested icon's alpha is |dy| /
                            // 200, so a 100 px drag gives 0.5.
                            if (movedDistanceY < -20
                                    && (tutorialTimeLineActivity.istakeup || tutorialTimeLineActivity.istakedown)) {
                                viewY = movedDistanceY;
                                v.setY(movedDistanceY);
                                ivInterested.setAlpha(Math
                                        .abs(movedDistanceY / 200));
                                ivInterested.setVisibility(View.VISIBLE);
                                ivNotInterested.setVisibility(View.GONE);
                                float hand = tutorialTimeLineActivity.getHandY() + movedDistanceY;
                                // Screen Y grows downward, so the hand follows the drag only while
                                // it stays below the activity's upper limit.
                                if (tutorialTimeLineActivity.getUpperLimit() < hand) {
                                    imgHand.setY(tutorialTimeLineActivity.getHandY() + movedDistanceY);
                                }
                            } else if (movedDistanceY > 20
                                    && (tutorialTimeLineActivity.istakedown || tutorialTimeLineActivity.istakeup)) {
                                viewY = movedDistanceY;
                                v.setY(movedDistanceY);
                                ivNotInterested.setAlpha(Math
                                        .abs(movedDistanceY / 200));
                                ivNotInterested.setVisibility(View.VISIBLE);
                                ivInterested.setVisibility(View.GONE);
                                float hand = tutorialTimeLineActivity.getHandY() + movedDistanceY;
                                if (tutorialTimeLineActivity.getLowerLimit() > hand) {
                                    imgHand.setY(hand);
                                }
                            } else {
                                ivInterested.setVisibility(View.GONE);
                                ivNotInterested.setVisibility(View.GONE);
                            }
                            // Once a page has been dragged vertically, its releases no longer
                            // depend on which axis moved further.
                            isScrollEnabled = false;
                        }
                        break;
                    }
                }
                return true;
            }
        });

        container.addView(viewGroup);

        // The page is stored so that getView can find it, and it is returned as the key that
        // isViewFromObject compares against.
        views.put(position, viewGroup);
        return viewGroup;

    }

    public View getView(int position) {
        // Returns null for a position that was never instantiated or has been destroyed.
        return views.get(position);
    }

    public View getViewGroup() {
        return viewGroup;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
        views.remove(position);
    }

    @Override
    public float getPageWidth(int position) {
        // Every page has the same width fraction, parsed from a string resource, which must hold a
        // number or Float.valueOf throws.
        return Float.valueOf(tutorialTimeLineActivity.getString(R.string.viewpager_width));
    }

    /**
     * Hides the card and both icons, then moves the card up from 600 px below its place over 300
     * ms, and fillAfter keeps the final frame. When the animation ends, the card's Y is set to
     * viewY, which ACTION_UP has already reset to 0, and the card is shown again. The activity
     * then records the accept without the first-path flag, clears istakeup and starts the "to
     * connect" move-up animation.
     */
    private void slideToTop(final View v, final ImageView ivInterested,
                            final ImageView ivNotInterested) {
        v.setVisibility(View.GONE);
        ivInterested.setVisibility(View.INVISIBLE);
        ivNotInterested.setVisibility(View.INVISIBLE);

        TranslateAnimation animate = new TranslateAnimation(0, 0,
                600, 0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        animate.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                v.setY(viewY);
                v.setVisibility(View.VISIBLE);
                tutorialTimeLineActivity.clickAccept(false);
                tutorialTimeLineActivity.istakeup = false;
                tutorialTimeLineActivity.startMoveUpAnimation("to connect");
            }
        });
        v.startAnimation(animate);
    }

}
