/*
 * Keeps three lists that the caller fills in step, one add of each per friend, plus a selected
 * index. draw places every pin through pin(), which also picks the large drawable for the selected
 * index. onTap tries the pins from last to first, marks the hit pin as selected, invalidates the
 * map so it is redrawn, and opens the marker dialog with that index's data. pin() reuses the two
 * drawables and only moves their bounds, so a pin's bounds hold only right after its own pin()
 * call.
 */
package com.branofen.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.branofen.dialog.DialogMapMarker;
import com.branofen.friends.Friends;
import com.branofen.friends.FriendsListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The friends' pins on the map of Friends. Items, ids and friends are added in the same order, so
 * one index reaches all three. Each pin stands on its point; the pin tapped last is drawn large. A
 * tap on a pin opens DialogMapMarker for that friend, which reports to Friends under
 * DIALOG_MAP_MARKER (Friends takes request code 0 for abandoning a friendship).
 */
public class ItemizedOverlayCustom extends Overlay {
	/**
	 * Passed as the dialog's request code, so Friends can tell this dialog's answer from its other
	 * dialogs.
	 */
	private static final int DIALOG_MAP_MARKER = 1;

	private Drawable drawableSmall, drawableLarge;
	private Friends friends;
	private MapView mapView;
	private List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	private List<Integer> ids = new ArrayList<Integer>();
	private List<FriendsListItem> friendsListItems = new ArrayList<FriendsListItem>();
	/**
	 * -1 means no pin has been tapped yet, so every pin starts small; the index stays set after
	 * the dialog closes.
	 */
	private int selected = -1;

	public ItemizedOverlayCustom(Drawable drawableSmall, Drawable drawableLarge, Friends friends, MapView mapView) {
		this.drawableSmall = drawableSmall;
		this.drawableLarge = drawableLarge;
		this.friends = friends;
		this.mapView = mapView;
	}

	public void addOverlay(OverlayItem overlayItem) {
		overlayItems.add(overlayItem);
	}

	public void addId(int id) {
		ids.add(id);
	}

	public void addFriendsListItem(FriendsListItem friendsListItem) {
		friendsListItems.add(friendsListItem);
	}

	/**
	 * Counts only the overlay items; the id and friend lists are expected to have the same length.
	 */
	public int size() {
		return overlayItems.size();
	}

	/**
	 * Places the pin's drawable with its bottom centre on the item's point.
	 */
	private Drawable pin(int index) {
		Drawable drawable = index == selected ? drawableLarge : drawableSmall;
		Point point = mapView.getProjection().toPixels(overlayItems.get(index).getPoint(), null);
		// Integer halving: a 25 px wide drawable at x 100 gets left 88 and right 112, which is one
		// pixel narrower than its intrinsic width.
		int halfWidth = drawable.getIntrinsicWidth() / 2;
		drawable.setBounds(point.x - halfWidth, point.y - drawable.getIntrinsicHeight(),
				point.x + halfWidth, point.y);
		return drawable;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing, so each pin is drawn once per frame.
		if (shadow)
			return;

		for (int i = 0; i < overlayItems.size(); ++i)
			pin(i).draw(canvas);
	}

	/**
	 * The pins drawn last lie on top, so they are hit first.
	 */
	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		Point point = mapView.getProjection().toPixels(geoPoint, null);

		// Each pin's bounds are recomputed with the current projection, so hit tests still work
		// after the map is panned or zoomed.
		for (int i = overlayItems.size() - 1; i >= 0; --i) {
			if (pin(i).getBounds().contains(point.x, point.y)) {
				// Setting selected before invalidate makes the redraw show this pin large.
				selected = i;
				mapView.invalidate();

				OverlayItem overlayItem = overlayItems.get(i);
				FriendsListItem f = friendsListItems.get(i);
				new DialogMapMarker(friends, DIALOG_MAP_MARKER, friends,
						overlayItem.getTitle(), overlayItem.getSnippet(), ids.get(i),
						f.getImageData(), f.getType(), f.getFirstname(), f.getLastname()).show();
				return true;
			}
		}

		// Returning false lets the tap go on to the map and other overlays.
		return false;
	}

}
