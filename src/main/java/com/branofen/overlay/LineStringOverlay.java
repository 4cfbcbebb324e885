/*
 * Converts the given degree lists into GeoPoints once, in the constructor. Each draw projects
 * those points to pixels through TrackOverlay.path, so the line follows panning and zooming. The
 * two lists are read index by index up to the latitude list's size.
 */
package com.branofen.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a LineString of a checkpoint file as a line in the colour checkpoints.
 */
public class LineStringOverlay extends Overlay {
	private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineStringOverlay(Context context, List<Double> listLatitude, List<Double> listLongitude) {
		for (int i = 0; i < listLatitude.size(); i++)
			geoPoints.add(new GeoPoint((int) (listLatitude.get(i) * 1E6), (int) (listLongitude.get(i) * 1E6)));
		paint.setColor(context.getResources().getColor(R.color.checkpoints));
		paint.setStyle(Paint.Style.STROKE);
		// A width of 3 dp: on a screen of density 2 the stroke is 6 px wide.
		paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;

		canvas.drawPath(TrackOverlay.path(mapView.getProjection(), geoPoints), paint);
	}
}
