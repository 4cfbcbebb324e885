package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: the part of the map the
 * camera shows (computed by the stand-in GoogleMap from its camera and view size; no tilt).
 */
public final class VisibleRegion {

	/** the smallest box that holds the visible region */
	public final LatLngBounds latLngBounds;

	/**
	 * constructor
	 * 
	 * @param latLngBounds
	 *            bounds
	 */
	public VisibleRegion(LatLngBounds latLngBounds) {
		// The library's constructor also takes the four corner points.
		this.latLngBounds = latLngBounds;
	}
}
