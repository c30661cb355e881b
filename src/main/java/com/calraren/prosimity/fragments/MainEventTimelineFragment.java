/*
 * Sets up the shared timeline to list the users of one event. The factory writes the inherited
 * fields directly: a fixed request name, no paging, no past entries, no time grouping and future
 * entries only.
 */
package com.calraren.prosimity.fragments;

public class MainEventTimelineFragment extends TimeLineFragment{

	public static MainEventTimelineFragment newInstance(String strRadius, int currentIntersectionPosition, int eventId){
		MainEventTimelineFragment timelineFragment = new MainEventTimelineFragment();
		timelineFragment.eventId = eventId;
		timelineFragment.strRadius = strRadius;
		// The last position and the current intersection position both start at the passed index.
		timelineFragment.lastPosition = currentIntersectionPosition;
		timelineFragment.currentIntersectionPosition = currentIntersectionPosition;
		timelineFragment.strRequest = "geteventuserslistService";
		timelineFragment.canLoadMore = false;
		timelineFragment.isLoadMore = false;
		timelineFragment.hasPast = false;
		timelineFragment.isTimeBased = false;
		timelineFragment.groupByTime = false;
		timelineFragment.hasOnlyFuture = true;
		return timelineFragment;
	}
	@Override
	public void setupTimeline() {
		// Loads straight away through the inherited getTimeline, called with false.
		getTimeline(false);
		
	}

}
