package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name (not served for the
 * android.support fragments this code uses): a point in degrees. As in the library, the latitude
 * is clamped to -90..90 and the longitude wrapped into -180..180.
 */
public final class LatLng {

	/** latitude and longitude in degrees */
	public final double latitude, longitude;

	/**
	 * constructor
	 * 
	 * @param latitude
	 *            latitude
	 * @param longitude
	 *            longitude
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		if (longitude >= -180 && longitude < 180) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180) % 360 + 360) % 360 - 180;
		}
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) object;
		return Double.compare(latitude, other.latitude) == 0
				&& Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
