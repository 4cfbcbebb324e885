package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: a tile layer the stand-in
 * GoogleMap keeps until clear(). Its tiles are read through the options' provider.
 */
public final class TileOverlay {

	/** options */
	private final TileOverlayOptions options;

	public TileOverlay(TileOverlayOptions options) {
		this.options = options;
	}

	/**
	 * No getOptions exists in the library's TileOverlay.
	 */
	public TileOverlayOptions getOptions() {
		return options;
	}
}
