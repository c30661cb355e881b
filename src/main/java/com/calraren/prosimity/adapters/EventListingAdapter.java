/*
 * Binds one EventModel to each list row. getView inflates the row layout only when no recycled
 * view is passed in, and keeps the row's four TextViews in a Holder stored as the view's tag. On
 * every call it rewrites all four texts from the event at that position.
 */
package com.calraren.prosimity.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calraren.prosimity.R;
import com.calraren.prosimity.fragments.EventListingFragment;
import com.calraren.prosimity.models.EventModel;

import java.util.ArrayList;

/**
 * Rows of the user's own events ("My events"): title, start date, RSVP count and whether the
 * event is published. Reads the caller's list itself, not a copy.
 */
public class EventListingAdapter extends BaseAdapter
{
	private LayoutInflater			inflater;

	private ArrayList<EventModel>	arrListEvents;

	public EventListingAdapter(EventListingFragment eventListingFragment, ArrayList<EventModel> arrListEvents)
	{
		this.arrListEvents = arrListEvents;
		// The fragment must already be attached to its activity when the adapter is built, because
		// the inflater is taken from that activity.
		inflater = LayoutInflater.from(eventListingFragment.getActivity());
	}

	@Override
	public int getCount()
	{
		return arrListEvents.size();
	}

	@Override
	public Object getItem(int position)
	{
		return arrListEvents.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids follow row order and shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.row_event_listing, null);

			holder = new Holder();

			holder.tvTitle = (TextView) convertView.findViewById(R.id.row_event_listing_tv_title);
			holder.tvDate = (TextView) convertView.findViewById(R.id.row_event_listing_tv_date);
			holder.tvAttendees = (TextView) convertView.findViewById(R.id.row_event_listing_tv_attendees);
			holder.tvPublished = (TextView) convertView.findViewById(R.id.row_event_listing_tv_published);

			convertView.setTag(holder);
		}
		else
		{
			// A recycled row already carries its Holder, so findViewById runs only once per row
			// view.
			holder = (Holder) convertView.getTag();
		}

		EventModel eventModel = arrListEvents.get(position);

		holder.tvTitle.setText(eventModel.getEventTitle());
		holder.tvDate.setText(eventModel.getStartDate());
		// A count of 12 shows as "12 RSVPs".
		holder.tvAttendees.setText(eventModel.getNumAttendees() + " RSVPs");
		holder.tvPublished.setText(eventModel.isPublished() ? "Published" : "Draft");

		return convertView;
	}

	class Holder
	{
		TextView tvTitle;
		TextView tvDate;
		TextView tvAttendees;
		TextView tvPublished;
	}
}
