/*
 * Supplies the pages of a view pager that shows nearby users as small cards, one page per entry in
 * the given list. Each page is inflated in instantiateItem, filled with picture, name, headline,
 * optional event and advertisement text and zero-padded counts, then given a touch listener that
 * drags the card vertically. Releasing past 200 px up or down calls the fragment's accept or
 * reject action. A shorter vertical drag opens a chat, first adding the user to the XMPP roster
 * and sending presence when a connection is up. The gesture fields belong to the adapter, so every
 * page's listener shares them, and each press resets them.
 */
package com.calraren.prosimity.adapters;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.FadeInRoundedBitmapDisplayer;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.fragments.TimeLineSmallFragment;
import com.calraren.prosimity.models.DBContactsModel;
import com.calraren.prosimity.models.UsersAroundLocationModel;
import com.calraren.prosimity.views.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class ViewPagerSmallAdapter extends PagerAdapter {

	/**
	 * Stored as passed in and read by position for both the page count and every page's content.
	 */
	private ArrayList<UsersAroundLocationModel> usersAroundList;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private TimeLineSmallFragment timeLineSmallFragment;
	private ProsimityApplication application;
	/**
	 * Offsets of the current drag from the press point, in raw screen pixels.
	 */
	private float movedDistanceY = 0;
	private float movedDistanceX = 0;
	/**
	 * x and y hold the raw press point; viewY holds the card's y as last set during a drag.
	 */
	private float viewY = 0, x = 0, y = 0;
	
	/**
	 * The fragment must be attached, since its activity supplies the application, inflater and
	 * resources here and in every page.
	 */
	public ViewPagerSmallAdapter(TimeLineSmallFragment timeLineSmallFragment, ArrayList<UsersAroundLocationModel> usersAroundList) {
		this.usersAroundList = usersAroundList;
		this.timeLineSmallFragment = timeLineSmallFragment;
		application = ((ProsimityApplication) timeLineSmallFragment.getActivity().getApplication());
		// Pictures fade in over 100 ms with rounded corners; the radius string resource must parse
		// as an integer or Integer.valueOf throws, and empty or failed URIs show the avatar
		// drawable.
		imageLoader = application.getImageLoader();
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new FadeInRoundedBitmapDisplayer(100, Integer.valueOf(timeLineSmallFragment.getActivity().getString(R.string.viewpager_image_radius))))
				.showImageForEmptyUri(R.drawable.blue_avatar)
				.showImageOnFail(R.drawable.blue_avatar)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	@Override
	public int getCount() {
		return usersAroundList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// Each page's key object is its own inflated view, as returned from instantiateItem.
		return view == ((View) obj);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Inflated without a parent and added to the container only after the page is fully set
		// up.
		View viewGroup = timeLineSmallFragment.getActivity().getLayoutInflater()
				.inflate(R.layout.item_view_small, null);
		((BaseActivity) timeLineSmallFragment.getActivity()).overrideFonts(timeLineSmallFragment.getActivity(),
				viewGroup);
		ImageView imageView = (ImageView) viewGroup.findViewById(R.id.image_switcher_small_iv);
		TextView tvComplements = (TextView) viewGroup.findViewById(R.id.item_view_small_tv_complements);
		TextView tvSimilarities = (TextView) viewGroup.findViewById(R.id.item_view_small_tv_similarities);
		TextView tvAdvertisement = (TextView) viewGroup.findViewById(R.id.item_view_small_tv_advertisement);
		final ImageView ivInterested = (ImageView) viewGroup.findViewById(R.id.item_view_small_iv_interested);
		final ImageView ivNotInterested = (ImageView) viewGroup.findViewById(R.id.item_view_small_iv_not_interested);

		TextView tvProfileName = (TextView) viewGroup.findViewById(R.id.item_view_small_tv_profile_name);
		TextView tvProfileDescription = (TextView) viewGroup.findViewById(R.id.item_view_small_tv_profile_description);
		tvProfileDescription.setTypeface(Util.getTypefaceSemiBold(application));
		tvProfileName.setTypeface(Util.getTypefaceSemiBold(application));

		imageLoader.displayImage(usersAroundList.get(position).getPictureUrl(), imageView, imageOptions);

		tvProfileName.setText(usersAroundList.get(position).getFirstName());

		// A headline that is empty or the literal text "null" in any case is shown as "--".
		if (!TextUtils.isEmpty(usersAroundList.get(position).getHeadline())
				&& !usersAroundList.get(position).getHeadline().equalsIgnoreCase("null"))
			tvProfileDescription.setText(usersAroundList.get(position).getHeadline());
		else
			tvProfileDescription.setText("--");

		// The event block shows the status and the event name on two lines, and is hidden when the
		// name is null or empty.
		if (usersAroundList.get(position).getEventName() != null
				&& usersAroundList.get(position).getEventName().length() > 0) {
			((RelativeLayout) viewGroup.findViewById(R.id.item_view_small_rel_event)).setVisibility(View.VISIBLE);
			((TextView) viewGroup.findViewById(R.id.item_view_small_tv_event_name)).setText(usersAroundList
					.get(position).getEventStatus() + "\n" + usersAroundList.get(position).getEventName());
		} else {
			((RelativeLayout) viewGroup.findViewById(R.id.item_view_small_rel_event)).setVisibility(View.GONE);
		}

		// parseInt throws on a count string that is not a whole number; the parsed values are used
		// only to decide padding.
		int complementCount = Integer.parseInt(usersAroundList.get(position).getComplementriesCount());
		int similarityCount = Integer.parseInt(usersAroundList.get(position).getSimilaritiesCount());
		// Counts below ten get a leading zero, so "7" shows as "07" while "12" stays "12".
		if (complementCount >= 10)
			tvComplements.setText(usersAroundList.get(position).getComplementriesCount());
		else
			tvComplements.setText("0" + usersAroundList.get(position).getComplementriesCount());

		if (similarityCount >= 10)
			tvSimilarities.setText(usersAroundList.get(position).getSimilaritiesCount());
		else
			tvSimilarities.setText("0" + usersAroundList.get(position).getSimilaritiesCount());

		if (!TextUtils.isEmpty(usersAroundList.get(position).getAdvertisementText())
				&& !usersAroundList.get(position).getAdvertisementText().equalsIgnoreCase("null")) {
			tvAdvertisement.setVisibility(View.VISIBLE);
			tvAdvertisement.setText(usersAroundList.get(position).getAdvertisementText());
		} else
			tvAdvertisement.setVisibility(View.GONE);

		// The tag lets the touch listener check whether this page is the pager's current item.
		viewGroup.setTag(position);
		// Taps reach this only through performClick in the touch listener, because that listener
		// consumes every event.
		viewGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				timeLineSmallFragment.clickLlTime();
			}
		});
		viewGroup.setOnTouchListener(new View.OnTouchListener() {
			// Per-page flag, cleared once a drag passes the 20 px vertical dead zone and set again
			// on release.
			private boolean isScrollEnabled = true;

			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				final int pos = (Integer) v.getTag();
				// Only the current page reacts; touches on neighbouring pages are still consumed
				// because the listener always returns true.
				if (pos == timeLineSmallFragment.getViewPager().getCurrentItem()) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						x = event.getRawX();
						y = event.getRawY();
						movedDistanceY = 0;
						movedDistanceX = 0;
						viewY = 0;
						break;

					case MotionEvent.ACTION_MOVE:
                        movedDistanceX = event.getRawX() - x;
                        movedDistanceY = event.getRawY() - y;
                        // Beyond 20 px the card's y is set to the drag offset itself; for example,
                        // dragging up 100 px gives y −100, which shows the interested icon at
                        // alpha 0.5.
                        if( Math.abs(movedDistanceY) > 20f )
                        {
        					v.setY(movedDistanceY);
				             viewY = v.getY();
        					if (viewY < -20f) {
        						ivInterested.setAlpha(Math.abs(movedDistanceY / 200f));
        						ivInterested.setVisibility(View.VISIBLE);
        						ivNotInterested.setVisibility(View.GONE);
         					} else if (viewY > 20f) {
        						ivNotInterested.setAlpha(Math.abs(movedDistanceY / 200f));
        						ivNotInterested.setVisibility(View.VISIBLE);
        						ivInterested.setVisibility(View.GONE);
         					} else {
        						ivInterested.setVisibility(View.GONE);
        						ivNotInterested.setVisibility(View.GONE);
        					}
                            // The pager stops scrolling while the card is dragged vertically, so
                            // the two gestures do not compete.
                            timeLineSmallFragment.setPagerScrollEnabled(false);
		        			isScrollEnabled = false;
                       }

						if (Math.abs(movedDistanceX) > Math.abs(movedDistanceY) && movedDistanceX > 10) {
							if (timeLineSmallFragment.canLoadMore()) {
							}
						}

						break;

					case MotionEvent.ACTION_UP:
                        // Offsets are recomputed from the release point rather than taken from the
                        // last move.
                        movedDistanceX = event.getRawX() - x;
                        movedDistanceY = event.getRawY() - y;
 							// Moving under 10 px on both axes counts as a tap and runs the click
 							// listener.
 							if( Math.abs( movedDistanceX ) < 10 && Math.abs( movedDistanceY ) < 10 )	{
								v.performClick();
							}
							// viewY keeps the value from this gesture's last move that exceeded
							// 20 px, and is 0 when none did.
							if ((Math.abs(movedDistanceX) < Math.abs(movedDistanceY) || isScrollEnabled) && timeLineSmallFragment.isSwipeEnable()) {
								// With viewY 250 the user is rejected, with −250 accepted, with
								// 120 or −120 a chat opens, and with 0 (no drag past the dead
								// zone) nothing happens.
								if (viewY > 200f) {
									timeLineSmallFragment.clickReject();

								}
								if (viewY < -200f) {
									timeLineSmallFragment.clickAccept();
								}

								if ((viewY < 200f && viewY > 0)
										|| (viewY > -200f && viewY < 0)) {
									ivInterested.setVisibility(View.GONE);
									ivNotInterested.setVisibility(View.GONE);
									DBContactsModel targetUserModel = new DBContactsModel();
									// Spaces are removed from the first name, so a first name "ab
									// cd" with user id 42 gives the Jabber id "abcd_42".
									String firstName = usersAroundList.get(position).getFirstName().replaceAll(" ", "");
									String jabberId = firstName + "_" + usersAroundList.get(position).getUserId();

									if (application.getConnection() != null && application.getConnection().isConnected()) {
		 											// Both full JIDs are formatted from the JID_FULL
		 											// resource with a user part and the JID_STR
		 											// resource.
		 											String fromJID = timeLineSmallFragment
													.getString(
															R.string.JID_FULL,
															application
																	.getJabberId(),
															timeLineSmallFragment
																	.getString(R.string.JID_STR));
											String toJID = timeLineSmallFragment.getString(
													R.string.JID_FULL,
													jabberId,
													timeLineSmallFragment
															.getString(R.string.JID_STR));

											// The roster entry uses the target JID as its display
											// name and no groups; an XMPPException is only
											// printed, and the presence is still sent.
											Roster roster = application
													.getConnection().getRoster();
											try {
												roster.createEntry(toJID,
														toJID, null);
											} catch (XMPPException e) {
												e.printStackTrace();
											}

											// A presence of type subscribed approves a
											// subscription to this user's presence by the target,
											// addressed explicitly from and to the two JIDs.
											Presence presenceSubscribed = new Presence(
													Presence.Type.subscribed);
											presenceSubscribed
													.setPriority(24);
											presenceSubscribed.setFrom(fromJID);
											presenceSubscribed.setTo(toJID);
											presenceSubscribed
													.setStatus("Online");
											application
													.getConnection()
													.sendPacket(
															presenceSubscribed);

											// Then send presence to notify
											// you are online.
											Util.sendPresence(
													application,
													Presence.Type.available,
 													"Online", 24);
									}
									// The chat model is filled and the chat opened even when there
									// is no connection.
									targetUserModel.setJabberId(jabberId);
									targetUserModel.setName(usersAroundList.get(position).getFirstName()
											+ " " + usersAroundList.get(position).getLastName());
									targetUserModel.setPictureUrl(usersAroundList.get(position).getPictureUrl());
									targetUserModel.setTargetUserId(usersAroundList.get(position).getUserId());
									// The chat is always opened with the target marked as not
									// logged in.
									boolean isTargetLoggedin = false;
									ChatFragment chatFragment = ChatFragment.newInstance(targetUserModel, isTargetLoggedin);
									((BaseActivity) timeLineSmallFragment.getActivity()).setContainerView(chatFragment);
								}
							}
							// Pager scrolling is restored on every release, whether or not swiping is
							// enabled.
							isScrollEnabled = true;
							timeLineSmallFragment.setPagerScrollEnabled(true);
 							// Only the offsets are cleared here; viewY keeps its value until the
 							// next press.
 							movedDistanceX = 0;
							movedDistanceY = 0;
							break;
					}
				}
				// Returning true for every event consumes it, so the view's normal click detection
				// never fires.
				return true;

			}
		});
		container.addView(viewGroup);

		return viewGroup;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public float getPageWidth(int position) {

		// The page width is a fraction of the pager width parsed from a string resource;
		// Float.valueOf throws if it is not a number.
		return Float.valueOf(timeLineSmallFragment.getActivity().getString(R.string.smallviewpager_width));
	}
}
