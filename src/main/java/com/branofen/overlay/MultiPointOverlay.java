/*
 * Converts the given degree lists to GeoPoints once. Each draw projects every point again and
 * paints a filled dot there, so the dots keep their places while the map moves. The dot size is
 * fixed in dp and does not change with zoom.
 */
package com.branofen.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the points of a MultiPoint of a checkpoint file as dots in the colour checkpoints.
 */
public class MultiPointOverlay extends Overlay {
	private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;

	public MultiPointOverlay(Context context, List<Double> listLatitude, List<Double> listLongitude) {
		for (int i = 0; i < listLatitude.size(); i++)
			geoPoints.add(new GeoPoint((int) (listLatitude.get(i) * 1E6), (int) (listLongitude.get(i) * 1E6)));
		// The paint keeps its default fill style, so the dots are solid discs rather than rings.
		paint.setColor(context.getResources().getColor(R.color.checkpoints));
		// A radius of 6 dp: 9 px on a screen of density 1.5.
		radius = 6 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;

		for (int i = 0; i < geoPoints.size(); i++) {
			// A null second argument makes toPixels allocate a new Point for every dot on every
			// draw.
			Point point = mapView.getProjection().toPixels(geoPoints.get(i), null);
			canvas.drawCircle(point.x, point.y, radius, paint);
		}
	}
}
