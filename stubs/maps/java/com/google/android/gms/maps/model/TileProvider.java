package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API v2 interface of the same name: gives the tile image
 * for x, y at a zoom (NO_TILE when there is none, null when it cannot be had now).
 */
public interface TileProvider {

	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
