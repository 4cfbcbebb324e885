package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps Android API v1 interface of the same name: turns points into
 * pixels of the MapView and back, for the MapView's current center and zoom.
 */
public interface Projection {

	/** the pixel of the point (written into out, or a new Point when out is null) */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	/** metres at the equator in pixels */
	float metersToEquatorPixels(float meters);
}
