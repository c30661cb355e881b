/*
 * Configures TimeLineFragment for events through newInstance: it sets the "geteventsService"
 * request, includes past items, and groups them by time. It then loads the timeline with
 * getTimeline(false) and fills the empty view with event-specific text.
 */
package com.calraren.prosimity.fragments;

public class EventsTimelineFragment extends TimeLineFragment{

	public static EventsTimelineFragment newInstance(String strRadius, int currentIntersectionPosition)
	{
		EventsTimelineFragment eventsTimelineFragment = new EventsTimelineFragment();
		eventsTimelineFragment.strRadius = strRadius;
		// Both the last and the current position start at the given intersection position.
		eventsTimelineFragment.lastPosition = currentIntersectionPosition;
		eventsTimelineFragment.currentIntersectionPosition = currentIntersectionPosition;
		eventsTimelineFragment.strRequest = "geteventsService";
		eventsTimelineFragment.hasPast = true;
		eventsTimelineFragment.isTimeBased = true;
		eventsTimelineFragment.groupByTime = true;
		eventsTimelineFragment.hasOnlyFuture = false;
		return eventsTimelineFragment;
	}
	
	
	@Override
	public void setupTimeline() {
		getTimeline(false);
	}
	
	@Override
	public void setEmptyViewText() {
		emptyViewDescLine1.setText("There are no events \n within the radius selected.");
		emptyViewDescLine2.setText("Please expand the event\n radius from settings.");
	}
}
