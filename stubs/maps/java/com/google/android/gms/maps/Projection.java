package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: a snapshot of what the
 * camera shows when GoogleMap.getProjection() was called.
 */
public final class Projection {

	/** visible region */
	private final VisibleRegion visibleRegion;

	Projection(VisibleRegion visibleRegion) {
		this.visibleRegion = visibleRegion;
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}
}
