/*
 * Turns a list of chat history records into rows for a chat screen. A record whose sender matches
 * the application's jabber id gets a right-hand "Me" row, and any other record gets a left-hand
 * row for the chat fragment's target user. Each row shows a 12-hour time cut from the message
 * date, or the "now" label for a recent message. When the target user's jabber id starts with a
 * "prosimity" or "team" prefix, bodies are read as JSON, and searchFor turns each listed link text
 * into a tappable span. A tap opens a profile, event or headline screen, or sends an attendance
 * answer through EventAttendingServiceTask. Profile ids for "See Profile" links pass from getView
 * to those taps through targetuserIdList, keyed by row position.
 */
package com.calraren.prosimity.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.fragments.ChatFragment;
import com.calraren.prosimity.fragments.DetailProfileFragment;
import com.calraren.prosimity.fragments.EventDetailFragment;
import com.calraren.prosimity.fragments.ProfileFragment;
import com.calraren.prosimity.fragments.TimeLineFragment;
import com.calraren.prosimity.models.DBChatHistoryModel;
import com.calraren.prosimity.views.BaseActivity;
import com.calraren.prosimity.webservices.WSEventAttendingService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessagesAdapter extends BaseAdapter {

	private LayoutInflater							inflater;
	/**
	 * The caller's list itself is kept, not a copy, so rows follow changes to it once the adapter
	 * is notified.
	 */
	private ArrayList<DBChatHistoryModel>			chatMessages;
	private ProsimityApplication					application;
	private ChatFragment							chatFragment;
	private ImageLoader								imageLoader;
	
	private DisplayImageOptions						imageOptions;
	private Context									context;

	/**
	 * Holds the link text of the entry getView handled last; each entry's text is also handed to
	 * searchFor as a parameter, and taps read that parameter, not this field.
	 */
	private String									linkText	= "";
	
	// for storing userId of profile that needs to be opened on ProfileTagClicked.
	private HashMap<Integer, String>				targetuserIdList;
	
	private HashMap<Integer, String>				linkTextList;
	
	// The day and hour of a message date ("dd:MM:yyyy HH:mm:ss.SSS"), as the "now" label compares them.
	private SimpleDateFormat						hourFormat	= new SimpleDateFormat("dd:MM:yyyy HH", Locale.US);

	public ChatMessagesAdapter(ChatFragment chatFragment, ArrayList<DBChatHistoryModel> chatMessages) {

		this.chatFragment = chatFragment;
		this.chatMessages = chatMessages;
		// getActivity() must be non-null here, so the adapter has to be built while the fragment
		// is attached; the inflater, application and image loader all come from this context.
		this.context = chatFragment.getActivity();
		inflater = LayoutInflater.from(context);
		application = (ProsimityApplication) context.getApplicationContext();
		imageLoader = application.getImageLoader();
		// Pictures get rounded corners with a radius parsed from the chat_image_radius string, and
		// a non-integer string throws NumberFormatException. Missing or failed uris fall back to
		// the place holder, images are cached in memory and on disk, and they decode as RGB_565 at
		// two bytes per pixel.
		imageOptions = new DisplayImageOptions.Builder()
						.displayer(new RoundedBitmapDisplayer(Integer.valueOf(chatFragment.getString(R.string.chat_image_radius))))
						.showImageForEmptyUri(R.drawable.place_holder).showImageOnFail(R.drawable.place_holder).cacheInMemory(true)
						.cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		targetuserIdList	= new HashMap<Integer, String>();
		linkTextList		= new HashMap<Integer, String>();
	}

	@Override
	public int getCount() {
		return chatMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return chatMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they shift when messages are inserted before a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Holder holderLeft = null;
		Holder holderRight = null;
		boolean right = false;
		boolean left = false;

		// The sender is compared case-insensitively with the user's own jabber id; getSender()
		// must return a non-null value.
		if (chatMessages.get(position).getSender().equalsIgnoreCase(application.getJabberId())) {

			// right is never set before this check, so a fresh right-hand row is inflated on every
			// call and convertView is replaced; a recycled left-hand row therefore never receives
			// right-hand content.
			if (!right) {
				holderRight = new Holder();
				convertView = inflater.inflate(R.layout.row_chat_messages_right, null);
				holderRight.ivProfilePic = (ImageView) convertView.findViewById(R.id.row_chat_right_iv_pic);
				holderRight.tvName = (TextView) convertView.findViewById(R.id.row_chat_right_tv_name);
				holderRight.tvTime = (TextView) convertView.findViewById(R.id.row_chat_right_tv_time);
				holderRight.tvMessage = (TextView) convertView.findViewById(R.id.row_chat_right_tv_message);
				convertView.setTag(holderRight);
			}

			holderRight.tvName.setText("Me");
			
			String time[] = null;
			// For "05:03:2015 14:07:33.120", split(":") gives "05", "03", "2015 14", "07",
			// "33.120". Rejoining parts 2 to 4 gives "2015 14:07:33.120", and characters 4 to 12
			// give " 14:07:33", so "14:07:33" goes to Util.Convert24to12. Dates of 19 characters
			// or fewer leave time null.
			if (chatMessages.get(position).getMessageDate().length() > 19) {
				time = chatMessages.get(position).getMessageDate().split(":");
				holderRight.tvTime.setText(Util.Convert24to12(((time[2] + ":" + time[3] + ":" + time[4]).substring(4, 13)).trim()));
			}
			
			// Shows "now" when the message's day and hour ("dd:MM:yyyy HH") equal the current ones
			// and its minute is at most five below the current minute. In the first five minutes of
			// an hour, the last minutes of the hour before also count: at 10:03, a message at 9:59
			// gives 59 > 60 - (5 - 3) = 58. A null time or an unparsable field is caught, and the
			// formatted time is kept.
			Calendar calender = Calendar.getInstance(TimeZone.getDefault());
	    	try {
	    		
	    		String hour	= chatMessages.get(position).getMessageDate().substring(0, 13);
	    		int minutes	= Integer.parseInt(time[3]);
	    		
		    	if( hour.equals(hourFormat.format(calender.getTime())) && minutes >= (calender.get(Calendar.MINUTE)-5) )
					holderRight.tvTime.setText(R.string._now);
				else if( calender.get(Calendar.MINUTE) < 6 && hour.equals(hourFormat.format(new Date(calender.getTimeInMillis() - 3600000))) )
						if( minutes > (60 - (5-calender.get(Calendar.MINUTE))) )
							holderRight.tvTime.setText(R.string._now);
				
	    	} catch (Exception e) { e.printStackTrace(); }

			holderRight.tvMessage.setText(chatMessages.get(position).getBody());
			// The right-hand picture comes from the logged-in user's profile, not from the
			// message.
			imageLoader.displayImage(application.getLoggedinUserProfile().getPictureUrl(), holderRight.ivProfilePic, imageOptions);

			// Tapping your own name or picture opens your own detail profile. The chat fragment is
			// hidden rather than removed, and the back stack entry lets Back return to it.
			holderRight.tvName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DetailProfileFragment fragment = DetailProfileFragment.newInstance(application.getProsimityUserId(), new TimeLineFragment(), true);
					chatFragment.getFragmentManager().beginTransaction().hide(chatFragment).add(R.id.content_frame, fragment)
								.addToBackStack(fragment.getClass().getSimpleName()).commit();
				}
			});
			holderRight.ivProfilePic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DetailProfileFragment fragment = DetailProfileFragment.newInstance(application.getProsimityUserId(), new TimeLineFragment(), true);
					chatFragment.getFragmentManager().beginTransaction().hide(chatFragment).add(R.id.content_frame, fragment)
								.addToBackStack(fragment.getClass().getSimpleName()).commit();
				}
			});
		} else {

			// As in the right-hand branch, left is never set, so each call inflates a new
			// left-hand row.
			if (!left) {
				holderLeft = new Holder();
				convertView = inflater.inflate(R.layout.row_chat_messages_left, null);
				holderLeft.ivProfilePic = (ImageView) convertView.findViewById(R.id.row_chat_left_iv_pic);
				holderLeft.tvName = (TextView) convertView.findViewById(R.id.row_chat_left_tv_name);
				holderLeft.tvTime = (TextView) convertView.findViewById(R.id.row_chat_left_tv_time);
				holderLeft.tvMessage = (TextView) convertView.findViewById(R.id.row_chat_left_tv_message);
				convertView.setTag(holderLeft);
			}

			String time[] = null;
			
			// Name and picture come from the chat's target user for every incoming message, not
			// from the message itself.
			holderLeft.tvName.setText(chatFragment.getTargetUser().getName());
			imageLoader.displayImage(chatFragment.getTargetUser().getPictureUrl(), holderLeft.ivProfilePic, imageOptions);
			
			if (chatMessages.get(position).getMessageDate().length() > 19) {
				time = chatMessages.get(position).getMessageDate().split(":");
				holderLeft.tvTime.setText(Util.Convert24to12(((time[2] + ":" + time[3] + ":" + time[4]).substring(4, 13)).trim()));
			}
			
			// Same "now" test as the sender's row, writing to the left-hand time view.
			Calendar calender = Calendar.getInstance(TimeZone.getDefault());
	    	try {
	    		
	    		String hour	= chatMessages.get(position).getMessageDate().substring(0, 13);
	    		int minutes	= Integer.parseInt(time[3]);
	    		
		    	if( hour.equals(hourFormat.format(calender.getTime())) && minutes >= (calender.get(Calendar.MINUTE)-5) )
					holderLeft.tvTime.setText(R.string._now);
				else if( calender.get(Calendar.MINUTE) < 6 && hour.equals(hourFormat.format(new Date(calender.getTimeInMillis() - 3600000))) )
						if( minutes > (60 - (5-calender.get(Calendar.MINUTE))) )
							holderLeft.tvTime.setText(R.string._now);
				
	    	} catch (Exception e) { e.printStackTrace(); }

			// Only the part of the target jabber id before the first "_" is compared, ignoring
			// case, so "team_abc" and "Prosimity_x" both take the JSON path. Messages from any
			// other user show the raw body.
			if (chatFragment.getTargetUser().getJabberId().split("_")[0].equalsIgnoreCase("prosimity") || chatFragment.getTargetUser().getJabberId().split("_")[0].equalsIgnoreCase("team")) {

				String json = (chatMessages.get(position).getBody());

				JSONObject jsonObject;
				// The body must be a JSON object with a "main_text" string; if parsing or
				// getString fails, the JSONException is caught before any text is set, so the
				// message view keeps the layout's text.
				try {
					jsonObject = new JSONObject(json);
					String msg = jsonObject.getString("main_text");
					holderLeft.tvMessage.setText(msg);
					// "no_of_links" is optional: optJSONArray gives null when it is missing or not
					// an array, and then only the main text is shown.
					JSONArray linkArr = jsonObject.optJSONArray("no_of_links");
					
					if(linkArr != null && linkArr.length() > 0) {
						for (int i = 0; i < linkArr.length(); i++) {
							// eventId restarts empty for each link, so a link without "event_id"
							// never reuses the previous link's id.
							String eventId = "";
							JSONObject linkObject = linkArr.optJSONObject(i);
							// The whole main text decides which key is read. If it contains "See
							// Profile", each link's "uid" is stored for this position, and a later
							// non-empty uid replaces an earlier one; otherwise "event_id" is read.
							if (msg.contains("See Profile")) {
								String uId = linkObject.optString("uid");
								if (!TextUtils.isEmpty(uId))
									targetuserIdList.put(position, uId);
							} else {
								if (linkObject.has("event_id"))
									eventId = linkObject.optString("event_id");
							}
								
							linkText = linkObject.optString("link");
							String type = linkObject.optString("type");
							// Each non-empty link text is styled in turn; searchFor starts from
							// the text view's current content, so spans added for earlier links of
							// the same message stay.
							if (!TextUtils.isEmpty(linkText))
								searchFor(linkText, holderLeft.tvMessage, eventId, position);
						}
					}
				} catch (JSONException e) { e.printStackTrace(); }
			} else
				holderLeft.tvMessage.setText(chatMessages.get(position).getBody());

			holderLeft.tvName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openDetailProfileFragment();
				}
			});
			holderLeft.ivProfilePic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openDetailProfileFragment();
				}
			});
		}

		return convertView;
	}
	
	
	/**
	 * Opens the target user's detail profile in content_frame, hiding the chat fragment and naming
	 * the back stack entry after the fragment class.
	 */
	private void openDetailProfileFragment() {
		DetailProfileFragment fg = DetailProfileFragment.newInstance(chatFragment.getTargetUser().getTargetUserId(), new TimeLineFragment(), true);
		chatFragment.getFragmentManager().beginTransaction().hide(chatFragment).add(R.id.content_frame, fg).addToBackStack(fg.getClass().getSimpleName()).commit();
	}

	/**
	 * This private method will search link text in content.
	 * @param value
	 * @param textView
	 * @param eventId
	 */
	private void searchFor(final String value, TextView textView, final String eventId, final int position) {
		
		// SpannableString copies the current text together with any spans already on it, which
		// lets repeated calls add links one after another. LinkMovementMethod is what delivers
		// taps to a ClickableSpan.
		Spannable ss	= new SpannableString(textView.getText());
		int index		= 0;
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		
		index = TextUtils.indexOf(ss, value);
		
		// Every occurrence of value is marked, and the next search starts after the end of the
		// last match, so matches never overlap: value "Yes" in "Yes, Yes" gets spans at 0–3 and
		// 5–8.
		while (index >= 0) {

			Log.v("Hashes", "Searching " + value + " index : " + index);

			ClickableSpan clickSpan = new ClickableSpan() {

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setUnderlineText(true);
				}

				@Override
				public void onClick(View widget) {

					// The action is picked from the link text itself: the first three labels match
					// anywhere inside it, while "Yes" and "No" must equal the whole text, ignoring
					// case.
					if (value.contains("Go customize your headline")) {
						ProfileFragment fragment = ProfileFragment.newInstance("chat");
						((BaseActivity) context).setContainerView(fragment);
					} else if (value.contains("See Profile")) {
						// The uid is looked up at tap time, so it is whatever getView last stored
						// for this row position; a position with no entry gives null.
						DetailProfileFragment fg = DetailProfileFragment.newInstance(targetuserIdList.get(position), new TimeLineFragment(), true);
						chatFragment.getFragmentManager().beginTransaction().hide(chatFragment).add(R.id.content_frame, fg)
									.addToBackStack(fg.getClass().getSimpleName()).commit();
					} else if (value.contains("See details")) {
						// The event id travels through the "eventId" preference; the fragment's
						// own arguments carry no event id.
						application.savePreferences("eventId", eventId);
						EventDetailFragment fragment = EventDetailFragment.newInstance(application.getProsimityUserId(),new TimeLineFragment(), null, true, false);
						chatFragment.getFragmentManager().beginTransaction().hide(chatFragment).add(R.id.content_frame, fragment)
									.addToBackStack(fragment.getClass().getSimpleName()).commit();
					} else if (value.equalsIgnoreCase("Yes")) {
						// An answer is sent only with a non-empty event id and a network
						// connection, otherwise the tap does nothing; the task gets the event id,
						// then "true" for yes or "false" for no.
						if (eventId != null && !eventId.equals("") && Util.isNetworkAvailable(context))
							new EventAttendingServiceTask().execute(new String[] { eventId, "true" });
					} else if (value.equalsIgnoreCase("No")) {
						if (eventId != null && !eventId.equals("") && Util.isNetworkAvailable(context))
							new EventAttendingServiceTask().execute(new String[] { eventId, "false" });
					}
				}
			};

			ForegroundColorSpan whiteForeground = new ForegroundColorSpan(textView.getContext().getResources()
					.getColor(android.R.color.white));

			if (clickSpan != null)
				ss.setSpan(clickSpan, index, index + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Both spans cover exactly the matched text, and being exclusive at both ends they do
			// not spread to text added next to it.
			ss.setSpan(whiteForeground, index, index + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			index = TextUtils.indexOf(ss, value, index + value.length());
		}

		// None of the spans show until the styled copy replaces the view's text here.
		textView.setText(ss, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Sends one event attendance answer off the UI thread, with a progress dialog shown for the
	 * duration; execute takes the event id and "true" or "false".
	 */
	private class EventAttendingServiceTask extends AsyncTask<String, Void, Void> {

		private ProgressDialog				progressDialog;
		private WSEventAttendingService	wsEventAttendingService;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// context must be a BaseActivity for this cast; the dialog is created and shown on the
			// UI thread before doInBackground starts.
			progressDialog = Util.getProgressDialog((BaseActivity) context);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed even when the service call failed, because doInBackground
			// catches every exception and still returns.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			// A new service object is made for each run; failures are only printed, so the user
			// sees no error.
			try {
				wsEventAttendingService = new WSEventAttendingService((BaseActivity) context);
				wsEventAttendingService.executeService(params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Row views found once at inflation and stored as the row's tag.
	 */
	private class Holder {

		private ImageView	ivProfilePic;
		private TextView	tvName;
		private TextView	tvTime;
		private TextView	tvMessage;

	}
}
