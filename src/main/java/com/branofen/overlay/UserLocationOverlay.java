/*
 * Keeps the latest position and accuracy set by the caller and draws them on each pass. The
 * translucent accuracy circle, scaled from metres to pixels by the projection, is drawn first and
 * the solid dot over it, so the dot stays visible inside the circle.
 */
package com.branofen.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Draws the user's position as a blue dot inside a translucent circle whose radius is the
 * accuracy in metres. Nothing is drawn until a position has been set.
 */
public class UserLocationOverlay extends Overlay {
	private GeoPoint geoPoint = null;
	/**
	 * 0 or less skips the circle, and only the dot is drawn.
	 */
	private float accuracy = 0;
	private float dotRadius;
	private Paint paintDot = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintAccuracy = new Paint(Paint.ANTI_ALIAS_FLAG);

	public UserLocationOverlay(Context context) {
		// 6 dp, whatever the screen density
		dotRadius = 6 * context.getResources().getDisplayMetrics().density;
		paintDot.setColor(Color.rgb(30, 100, 230));
		// The same blue as the dot with alpha 60 of 255, so the map shows through the circle.
		paintAccuracy.setColor(Color.argb(60, 30, 100, 230));
	}

	public void setLatitudeLongitude(double latitude, double longitude) {
		// Truncated to microdegrees: 48.25 becomes 48250000.
		geoPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || geoPoint == null)
			return;

		Projection projection = mapView.getProjection();
		Point point = projection.toPixels(geoPoint, null);

		// metersToEquatorPixels scales as at the equator, so away from the equator the circle
		// covers fewer metres on the map than the accuracy value.
		if (accuracy > 0)
			canvas.drawCircle(point.x, point.y,
					projection.metersToEquatorPixels(accuracy), paintAccuracy);
		canvas.drawCircle(point.x, point.y, dotRadius, paintDot);
	}

}
