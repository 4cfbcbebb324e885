package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: one tile image.
 */
public final class Tile {

	/** size in pixels */
	public final int width, height;

	/** encoded image (jpg or png) */
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
