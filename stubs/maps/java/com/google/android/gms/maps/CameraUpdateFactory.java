package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name. Bounds are fitted into the
 * map view with a plain Mercator fit (256 dp wide world at zoom 0), bearing and tilt 0.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate(map -> {
			CameraPosition position = map.getCameraPosition();
			return new CameraPosition(position.target, zoom, position.tilt,
					position.bearing);
		});
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(map -> {
			CameraPosition position = map.getCameraPosition();
			return new CameraPosition(position.target, position.zoom + 1,
					position.tilt, position.bearing);
		});
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate(map -> {
			CameraPosition position = map.getCameraPosition();
			return new CameraPosition(position.target, position.zoom - 1,
					position.tilt, position.bearing);
		});
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate(map -> {
			CameraPosition position = map.getCameraPosition();
			return new CameraPosition(latLng, position.zoom, position.tilt,
					position.bearing);
		});
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate(map -> {
			CameraPosition position = map.getCameraPosition();
			return new CameraPosition(latLng, zoom, position.tilt, position.bearing);
		});
	}

	public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
		return new CameraUpdate(map -> cameraPosition);
	}

	/**
	 * the largest zoom at which the bounds fit into the map view less the padding on each side,
	 * centred on the bounds
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		// Before the map view is laid out this fits the bounds to the screen's size, where the
		// library throws IllegalStateException for this two-argument form.
		return new CameraUpdate(map -> {
			double west = GoogleMap.x(bounds.southwest.longitude);
			double width = GoogleMap.x(bounds.northeast.longitude) - west;
			// bounds across the 180th meridian
			if (width < 0) {
				width += 1;
			}
			double north = GoogleMap.y(bounds.northeast.latitude);
			double height = GoogleMap.y(bounds.southwest.latitude) - north;
			double worldSize = Math.min((map.getViewWidth() - 2 * padding) / width,
					(map.getViewHeight() - 2 * padding) / height);
			float zoom = (float) (Math.log(worldSize / GoogleMap.worldSize(0)) / Math.log(2));
			LatLng target = new LatLng(GoogleMap.latitude(north + height / 2),
					GoogleMap.longitude(west + width / 2));
			return new CameraPosition(target, zoom, 0, 0);
		});
	}
}
