package com.google.android.maps;

/**
 * Stand-in for the Google Maps Android API v1 class of the same name (v1 is not served): a point
 * in microdegrees.
 */
public class GeoPoint {

	/** latitude and longitude in microdegrees */
	private final int latitudeE6, longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof GeoPoint && ((GeoPoint) object).latitudeE6 == latitudeE6
				&& ((GeoPoint) object).longitudeE6 == longitudeE6;
	}

	@Override
	public int hashCode() {
		return latitudeE6 * 31 + longitudeE6;
	}
}
