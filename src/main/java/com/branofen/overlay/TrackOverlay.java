/*
 * Holds the recording's latitude and longitude lists by reference, not as copies. The GeoPoint
 * list is rebuilt only when update() is called, so entries added to those lists stay off the map
 * until the next update. draw projects the current points through the static path helper, which
 * LineStringOverlay also uses.
 */
package com.branofen.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the recorded track as a line in the colour track. It keeps the recording's lists of
 * latitudes and longitudes; update() turns their current positions into the points of the line.
 */
public class TrackOverlay extends Overlay {
	private List<Double> listLatitude = new ArrayList<Double>();
	private List<Double> listLongitude = new ArrayList<Double>();
	private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TrackOverlay(Context context) {
		paint.setColor(context.getResources().getColor(R.color.track));
		paint.setStyle(Paint.Style.STROKE);
		// A width of 4 dp, wider than the 3 dp of the checkpoint lines.
		paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
	}

	public void setLatitudeLongitude(List<Double> listLatitude, List<Double> listLongitude) {
		this.listLatitude = listLatitude;
		this.listLongitude = listLongitude;
	}

	public void update() {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		// Using the shorter size keeps the loop in range when one list has grown past the other:
		// with 10 latitudes and 9 longitudes, only 9 points are built.
		int size = Math.min(listLatitude.size(), listLongitude.size());
		for (int i = 0; i < size; i++)
			points.add(new GeoPoint((int) (listLatitude.get(i) * 1E6), (int) (listLongitude.get(i) * 1E6)));
		// The new list is built separately and swapped in with one assignment, so draw reads
		// either the old list or the complete new one.
		geoPoints = points;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;

		canvas.drawPath(path(mapView.getProjection(), geoPoints), paint);
	}

	/**
	 * The line through the points, in screen pixels.
	 */
	static Path path(Projection projection, List<GeoPoint> geoPoints) {
		Path path = new Path();
		for (int i = 0; i < geoPoints.size(); i++) {
			Point point = projection.toPixels(geoPoints.get(i), null);
			if (i == 0)
				path.moveTo(point.x, point.y);
			else
				path.lineTo(point.x, point.y);
		}
		return path;
	}
}
