package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: where the camera looks.
 */
public final class CameraPosition {

	/** target */
	public final LatLng target;

	/** zoom, tilt and bearing */
	public final float zoom, tilt, bearing;

	/**
	 * constructor
	 * 
	 * @param target
	 *            target
	 * @param zoom
	 *            zoom
	 * @param tilt
	 *            tilt
	 * @param bearing
	 *            bearing
	 */
	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		// No check of a null target or of a tilt outside 0 to 90, both of which the library's
		// constructor rejects.
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	/** builder */
	public static final class Builder {

		/** target */
		private LatLng target;

		/** zoom, tilt and bearing */
		private float zoom, tilt, bearing;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder tilt(float tilt) {
			this.tilt = tilt;
			return this;
		}

		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom, tilt, bearing);
		}
	}
}
