package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: a marker the stand-in
 * GoogleMap keeps until remove() or clear(). Its options stay readable through getOptions().
 */
public final class Marker {

	/** what the marker asks of its map */
	public interface Host {

		void remove(Marker marker);

		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);

		boolean isInfoWindowShown(Marker marker);
	}

	/** id */
	private final String id;

	/** options */
	private final MarkerOptions options;

	/** map */
	private final Host host;

	public Marker(String id, MarkerOptions options, Host host) {
		this.id = id;
		this.options = options;
		this.host = host;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	/**
	 * getOptions has no counterpart in the library's Marker.
	 */
	public MarkerOptions getOptions() {
		return options;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		host.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return host.isInfoWindowShown(this);
	}

	public void remove() {
		host.remove(this);
	}
}
