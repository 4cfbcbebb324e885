package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: a box given by its south
 * west and north east corners.
 */
public final class LatLngBounds {

	/** corners */
	public final LatLng southwest, northeast;

	/**
	 * constructor
	 * 
	 * @param southwest
	 *            south west corner
	 * @param northeast
	 *            north east corner
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (southwest.latitude > northeast.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
