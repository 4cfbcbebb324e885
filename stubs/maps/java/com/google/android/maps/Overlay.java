package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for the Google Maps Android API v1 class of the same name: something drawn on a
 * MapView. The MapView calls draw twice per frame, first with shadow true, then false, in the
 * order of its overlay list, and offers a tap to its overlays from the last to the first until one
 * takes it.
 */
public abstract class Overlay {

	/**
	 * draws the overlay
	 * 
	 * @param canvas
	 *            canvas of the map view
	 * @param mapView
	 *            the map view (getProjection() turns points into pixels)
	 * @param shadow
	 *            true in the shadow pass
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * a tap on the map
	 * 
	 * @param point
	 *            where the map was tapped
	 * @param mapView
	 *            the map view
	 * @return true when the overlay took the tap
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
