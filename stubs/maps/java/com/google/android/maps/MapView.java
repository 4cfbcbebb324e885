package com.google.android.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps Android API v1 class of the same name (v1 is not served; no map
 * images are loaded). It keeps its center, zoom level (1 to 21, the world 256 * 2^zoom pixels wide,
 * Mercator) and overlays; onDraw fills the background (dark green for satellite, else light grey)
 * and draws the overlays, which place their points through getProjection(). A tap (when the view is
 * clickable) is offered to the overlays' onTap, the last added first.
 */
public class MapView extends View {

	/** zoom range */
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 21;

	/** overlays (changed from background threads too, as in the library) */
	private final List<Overlay> overlays = Collections
			.synchronizedList(new ArrayList<Overlay>());

	/** controller */
	private final MapController mapController = new MapController(this);

	/** modes */
	private boolean satellite, streetView;

	/** center */
	private GeoPoint center = new GeoPoint(0, 0);

	/** zoom level */
	private int zoom = MIN_ZOOM;

	public MapView(Context context, AttributeSet attrs) {
		// The context is not checked to be a MapActivity, whereas the library's MapView throws
		// IllegalArgumentException outside one.
		super(context, attrs);
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
		postInvalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setStreetView(boolean streetView) {
		// The value is only stored and onDraw ignores it, whereas the library's MapView draws
		// Street View coverage.
		this.streetView = streetView;
		postInvalidate();
	}

	public boolean isStreetView() {
		return streetView;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return mapController;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void setCenter(GeoPoint center) {
		this.center = center;
		postInvalidate();
	}

	int setZoom(int zoom) {
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		postInvalidate();
		return this.zoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		// the world's width in pixels at which each span just fills the view (degrees taken
		// alike on both axes)
		double worldForLongitude = mapWidth() * 360e6 / Math.max(lonSpanE6, 1);
		double worldForLatitude = mapHeight() * 360e6 / Math.max(latSpanE6, 1);
		double world = Math.min(worldForLongitude, worldForLatitude);
		setZoom((int) Math.floor(Math.log(world / 256) / Math.log(2)));
	}

	/** the projection for the current center and zoom */
	public Projection getProjection() {
		final double world = 256 * Math.pow(2, zoom);
		final double centerX = x(center.getLongitudeE6());
		final double centerY = y(center.getLatitudeE6());
		final int width = mapWidth(), height = mapHeight();
		return new Projection() {

			@Override
			public Point toPixels(GeoPoint in, Point out) {
				Point point = out != null ? out : new Point();
				point.x = (int) Math.round((x(in.getLongitudeE6()) - centerX) * world + width / 2.0);
				point.y = (int) Math.round((y(in.getLatitudeE6()) - centerY) * world + height / 2.0);
				return point;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double mercatorX = centerX + (x - width / 2.0) / world;
				double mercatorY = centerY + (y - height / 2.0) / world;
				double latitude = 90 - 360 * Math.atan(Math.exp((mercatorY - 0.5) * 2 * Math.PI))
						/ Math.PI;
				return new GeoPoint((int) Math.round(latitude * 1e6),
						(int) Math.round((mercatorX * 360 - 180) * 1e6));
			}

			@Override
			public float metersToEquatorPixels(float meters) {
				return (float) (meters * world / 40075016.686);
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(46, 77, 46) : Color.rgb(232, 228, 220));
		Overlay[] toDraw = overlays.toArray(new Overlay[0]);
		for (Overlay overlay : toDraw) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : toDraw) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return false;
		}
		// Only the lift of a finger is handled, so dragging does not pan the map here, as it does
		// in the library's clickable MapView.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			Overlay[] toTap = overlays.toArray(new Overlay[0]);
			for (int i = toTap.length - 1; i >= 0; i--) {
				if (toTap[i].onTap(point, this)) {
					break;
				}
			}
		}
		return true;
	}

	/** the view's size in pixels (the screen's before the view is laid out) */
	private int mapWidth() {
		return getWidth() > 0 ? getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	private int mapHeight() {
		return getHeight() > 0 ? getHeight()
				: Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/** longitude in microdegrees to x, 0 (west) to 1 (east) */
	private static double x(int longitudeE6) {
		return (longitudeE6 / 1e6 + 180) / 360;
	}

	/** latitude in microdegrees to y, 0 (north) to 1 (south) */
	private static double y(int latitudeE6) {
		double sin = Math.sin(Math.toRadians(latitudeE6 / 1e6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
