package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: the map's gesture and
 * control settings, kept so that they can be read back (nothing is drawn).
 */
public final class UiSettings {

	/** settings */
	private boolean rotateGesturesEnabled = true, zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
