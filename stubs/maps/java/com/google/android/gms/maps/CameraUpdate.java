package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: a camera move, made by
 * CameraUpdateFactory, that computes the new position from the map's current camera and size.
 */
public final class CameraUpdate {

	/** a camera move */
	interface Move {

		CameraPosition apply(GoogleMap map);
	}

	/** the move */
	final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}
}
