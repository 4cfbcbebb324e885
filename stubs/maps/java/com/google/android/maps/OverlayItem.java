package com.google.android.maps;

/**
 * Stand-in for the Google Maps Android API v1 class of the same name: a point with a title and
 * a snippet.
 */
public class OverlayItem {

	/** point */
	private final GeoPoint point;

	/** title and snippet */
	private final String title, snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
