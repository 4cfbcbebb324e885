package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API v2 interface of the same name: gives the tile image
 * for x, y at a zoom (null when there is none).
 */
public interface TileProvider {

	Tile getTile(int x, int y, int zoom);
}
