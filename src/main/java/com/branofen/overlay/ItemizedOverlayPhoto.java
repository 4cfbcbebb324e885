/*
 * Draws one shared pin drawable at each photo's point and turns a tap on a pin into a view intent
 * for that photo file. Pin bounds come from the current projection both for drawing and for hit
 * testing. Taps are tried from the last item back, so where pins overlap the one drawn on top
 * wins.
 */
package com.branofen.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The pins of the photos taken during a recording. Each item's title is the photo's path; a tap
 * on a pin shows the photo in the viewer app.
 */
public class ItemizedOverlayPhoto extends Overlay {
	/**
	 * One drawable serves all pins, and pin() moves its bounds before each use, so its bounds
	 * describe only the pin placed most recently.
	 */
	private Drawable drawable;
	private Context context;
	private List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

	public ItemizedOverlayPhoto(Drawable drawable, Context context) {
		this.drawable = drawable;
		this.context = context;
	}

	public void addOverlay(OverlayItem overlayItem) {
		overlayItems.add(overlayItem);
	}

	/**
	 * Places the pin with its bottom centre on the item's point.
	 */
	private Drawable pin(MapView mapView, int index) {
		Point point = mapView.getProjection().toPixels(overlayItems.get(index).getPoint(), null);
		int halfWidth = drawable.getIntrinsicWidth() / 2;
		drawable.setBounds(point.x - halfWidth, point.y - drawable.getIntrinsicHeight(), point.x + halfWidth, point.y);
		return drawable;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;

		for (int i = 0; i < overlayItems.size(); i++)
			pin(mapView, i).draw(canvas);
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		Point point = mapView.getProjection().toPixels(geoPoint, null);

		for (int i = overlayItems.size() - 1; i >= 0; i--) {
			if (pin(mapView, i).getBounds().contains(point.x, point.y)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The title is read as a file path and always opened as JPEG, whatever the file's
				// extension.
				intent.setDataAndType(Uri.fromFile(new File(overlayItems.get(i).getTitle())), "image/jpeg");
				// Started from the given context; if no app can view images, startActivity throws
				// ActivityNotFoundException.
				context.startActivity(intent);
				return true;
			}
		}

		// Taps that miss every pin pass on to the map.
		return false;
	}
}
