package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: a marker image, either a
 * bitmap or a drawable resource id (0 when it is a bitmap). The getters let the image be read back.
 */
public final class BitmapDescriptor {

	/** bitmap */
	private final Bitmap bitmap;

	/** drawable resource id */
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getResourceId() {
		return resourceId;
	}
}
