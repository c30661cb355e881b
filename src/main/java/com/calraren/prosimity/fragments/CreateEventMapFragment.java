package com.calraren.prosimity.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.calraren.prosimity.ProsimityApplication;
import com.calraren.prosimity.R;
import com.calraren.prosimity.common.Util;
import com.calraren.prosimity.views.BaseActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * This class is used for to select the location of event
 * 
 */
public class CreateEventMapFragment extends Fragment implements View.OnClickListener{
	
	private SupportMapFragment mapFragment;
	private GoogleMap mMap;
	private LinearLayout liBack;
	private LinearLayout liNext;
	private AutoCompleteTextView aTxtSearch;
	private int eventId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create_event_map, null);
		initComponents(view);
		return view;
	}

	private void initComponents(View view) {
		Util.setupUI(view, getActivity());
		Util.hideSoftKeyboard(getActivity());
		((BaseActivity) getActivity()).overrideFonts(getActivity(), view);
		((BaseActivity) getActivity()).changeTitle(getString(R.string.title_activity_events));
		// The map is looked up in the same fragment manager as this fragment, by its id after the
		// layout is inflated.
		mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
		aTxtSearch =  (AutoCompleteTextView)view.findViewById(R.id.fragment_create_event_atxt_places);
		mMap = mapFragment.getMap();
		liBack = (LinearLayout)view.findViewById(R.id.fragment_create_event_li_back);
		liNext = (LinearLayout)view.findViewById(R.id.fragment_create_event_li_next);
		liBack.setOnClickListener(this);
		liNext.setOnClickListener(this);
		eventId = getArguments().getInt("event_id");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Removed when this screen itself is removed, so the map fragment does not stay in the
		// shared manager after this fragment; a screen that only goes to the background keeps it.
		if(mapFragment != null && isRemoving()) {
			getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onClick(View v) {
		if(v == liBack) {
			if(mapFragment != null) {
				// The map is removed before popping, so it is gone from the manager once the
				// previous screen returns.
				getFragmentManager().beginTransaction().remove(mapFragment).commit();
				getFragmentManager().popBackStack();
			}
		} else if(v == liNext) {
			// The new event opens the way a chat link opens one: its id goes through the "eventId"
			// pref.
			ProsimityApplication application = (ProsimityApplication) getActivity().getApplicationContext();
			application.savePreferences("eventId", String.valueOf(eventId));
			EventDetailFragment eventDetailFragment = EventDetailFragment.newInstance(application.getProsimityUserId(),
					new TimeLineFragment(), null, false, false);
			getFragmentManager().beginTransaction()
			.replace(R.id.content_frame, eventDetailFragment)
			.addToBackStack(eventDetailFragment.getClass().getSimpleName())
			.commit();
		}
	}
}
