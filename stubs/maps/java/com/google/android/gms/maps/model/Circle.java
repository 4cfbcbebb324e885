package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: a circle the stand-in
 * GoogleMap keeps (in the list it is given) until remove() or clear().
 */
public final class Circle {

	/** options */
	private final CircleOptions options;

	/** the map's list of circles */
	private final List<Circle> circles;

	/** center */
	private LatLng center;

	/** visible */
	private boolean visible = true;

	/**
	 * Starts visible whatever the options say, unlike the library's circle, which takes its
	 * visibility from CircleOptions.
	 */
	public Circle(CircleOptions options, List<Circle> circles) {
		this.options = options;
		this.circles = circles;
		center = options.getCenter();
	}

	public CircleOptions getOptions() {
		return options;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		circles.remove(this);
	}
}
