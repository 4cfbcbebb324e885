package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: a polyline the stand-in
 * GoogleMap keeps (in the list it is given) until remove() or clear().
 */
public final class Polyline {

	/** options */
	private final PolylineOptions options;

	/** the map's list of polylines */
	private final List<Polyline> polylines;

	public Polyline(PolylineOptions options, List<Polyline> polylines) {
		this.options = options;
		this.polylines = polylines;
	}

	/**
	 * getOptions has no counterpart in the library's Polyline.
	 */
	public PolylineOptions getOptions() {
		return options;
	}

	public void remove() {
		polylines.remove(this);
	}
}
