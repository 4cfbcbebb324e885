package com.google.android.maps;

/**
 * Stand-in for the Google Maps Android API v1 class of the same name: moves the camera of its
 * MapView (at once, with no animation).
 */
public class MapController {

	/** map view */
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** @return the new zoom level */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/**
	 * sets the largest zoom at which the spans (microdegrees) fit into the view
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
