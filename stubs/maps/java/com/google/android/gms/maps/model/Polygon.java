package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: a polygon the stand-in
 * GoogleMap keeps (in the list it is given) until remove() or clear().
 */
public final class Polygon {

	/** options */
	private final PolygonOptions options;

	/** the map's list of polygons */
	private final List<Polygon> polygons;

	/** visible */
	private boolean visible = true;

	public Polygon(PolygonOptions options, List<Polygon> polygons) {
		this.options = options;
		this.polygons = polygons;
	}

	/**
	 * getOptions has no counterpart in the library's Polygon.
	 */
	public PolygonOptions getOptions() {
		return options;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		polygons.remove(this);
	}
}
