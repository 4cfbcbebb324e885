package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name (an android.support.v4
 * Fragment, declared in layouts): its view is an empty frame the size of the map, and getMap()
 * gives the stand-in GoogleMap, which keeps what the code puts on the map. Nothing is drawn.
 */
public class SupportMapFragment extends Fragment {

	/** the map */
	private final GoogleMap map = new GoogleMap(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	/**
	 * Never null here; the library's getMap gives null before onCreateView or without Play
	 * services.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
