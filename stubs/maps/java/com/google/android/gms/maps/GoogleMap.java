package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name (the renderer, part of the
 * Google Play services app, is not rebuilt). It keeps what the code puts on the map: markers,
 * circles, polylines, polygons and tile overlays stay listed until remove() or clear() (getMarkers()
 * and the like read them back), and the camera. moveCamera and animateCamera set the camera at
 * once, so getCameraPosition() reads it right after; the camera change listener is then called
 * once on the main looper, as after a rendered frame. The visible region is computed from the
 * camera and the map view's size (Mercator, 256 dp wide world at zoom 0, no tilt or bearing).
 * Taps are made with clickMarker and clickInfoWindow, which call the listeners the code set.
 */
public class GoogleMap {

	/** map types used */
	public static final int MAP_TYPE_NONE = 0, MAP_TYPE_HYBRID = 4;

	/** zoom range */
	private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

	/** listener of camera changes */
	public interface OnCameraChangeListener {

		void onCameraChange(CameraPosition position);
	}

	/** listener of marker taps; true when the listener took the tap */
	public interface OnMarkerClickListener {

		boolean onMarkerClick(Marker marker);
	}

	/** listener of info window taps */
	public interface OnInfoWindowClickListener {

		void onInfoWindowClick(Marker marker);
	}

	/** makes the view of a marker's info window */
	public interface InfoWindowAdapter {

		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	/** the fragment that shows the map */
	private final SupportMapFragment fragment;

	/** settings */
	private final UiSettings uiSettings = new UiSettings();

	/** main thread, where the camera change listener is called */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** map type (1: normal) */
	private int mapType = 1;

	/** camera */
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0),
			MIN_ZOOM, 0, 0);

	/** a camera change waits to be told */
	private boolean cameraChangePending;

	/** listeners */
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	/** info window adapter */
	private InfoWindowAdapter infoWindowAdapter;

	/** what is on the map */
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();

	/** markers made so far, for their ids */
	private int markerCount;

	/** the marker whose info window is shown, and the window's view (null for the default one) */
	private Marker infoWindowMarker;
	private View infoWindowView;

	/** what markers ask of their map */
	private final Marker.Host markerHost = new Marker.Host() {

		@Override
		public void remove(Marker marker) {
			hideInfoWindow(marker);
			markers.remove(marker);
		}

		@Override
		public void showInfoWindow(Marker marker) {
			View view = null;
			if (infoWindowAdapter != null) {
				view = infoWindowAdapter.getInfoWindow(marker);
				if (view == null) {
					view = infoWindowAdapter.getInfoContents(marker);
				}
			}
			// the default window shows the title, so a marker without one gets no window
			if (view == null && marker.getTitle() == null) {
				return;
			}
			infoWindowMarker = marker;
			infoWindowView = view;
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			if (marker == infoWindowMarker) {
				infoWindowMarker = null;
				infoWindowView = null;
			}
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return marker == infoWindowMarker;
		}
	};

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	// What is on the map ------------------------------------------------------

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay tileOverlay = new TileOverlay(options);
		tileOverlays.add(tileOverlay);
		return tileOverlay;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markerCount++, options, markerHost);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options, polygons);
		polygons.add(polygon);
		return polygon;
	}

	/** removes everything from the map */
	public void clear() {
		infoWindowMarker = null;
		infoWindowView = null;
		markers.clear();
		circles.clear();
		polylines.clear();
		polygons.clear();
		tileOverlays.clear();
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public List<Circle> getCircles() {
		return Collections.unmodifiableList(circles);
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	public List<Polygon> getPolygons() {
		return Collections.unmodifiableList(polygons);
	}

	public List<TileOverlay> getTileOverlays() {
		return Collections.unmodifiableList(tileOverlays);
	}

	/** the view the info window adapter made for the shown info window, if any */
	public View getInfoWindowView() {
		return infoWindowView;
	}

	// Taps ---------------------------------------------------------------------

	/**
	 * a tap on a marker: the listener gets it first; when it does not take it, the marker's info
	 * window opens and the camera moves to the marker
	 * 
	 * @return true when the listener took the tap
	 */
	public boolean clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return true;
		}
		marker.showInfoWindow();
		animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		return false;
	}

	/** a tap on the shown info window of a marker */
	public void clickInfoWindow(Marker marker) {
		if (marker.isInfoWindowShown() && onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	// Camera -------------------------------------------------------------------

	public void moveCamera(CameraUpdate cameraUpdate) {
		setCamera(cameraUpdate.move.apply(this));
	}

	/** no animation: the camera is where it ends at once */
	public void animateCamera(CameraUpdate cameraUpdate) {
		moveCamera(cameraUpdate);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * Fixed here; the library's maximum zoom depends on the map type and the area shown, and
	 * satellite or terrain may allow less.
	 */
	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public Projection getProjection() {
		double scale = worldSize(cameraPosition.zoom);
		double x = x(cameraPosition.target.longitude);
		double y = y(cameraPosition.target.latitude);
		double halfWidth = getViewWidth() / 2.0 / scale;
		double halfHeight = getViewHeight() / 2.0 / scale;
		return new Projection(new VisibleRegion(new LatLngBounds(
				new LatLng(latitude(y + halfHeight), longitude(x - halfWidth)),
				new LatLng(latitude(y - halfHeight), longitude(x + halfWidth)))));
	}

	/** sets the camera (zoom within the map's range) and tells the listener on the main looper */
	private void setCamera(CameraPosition position) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		cameraPosition = new CameraPosition(position.target, zoom, position.tilt,
				position.bearing);
		if (!cameraChangePending) {
			cameraChangePending = true;
			handler.post(() -> {
				cameraChangePending = false;
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(cameraPosition);
				}
			});
		}
	}

	// Size and Mercator projection ----------------------------------------------

	/** the map view's width in pixels (the screen's before the view is laid out) */
	int getViewWidth() {
		View view = fragment.getView();
		if (view != null && view.getWidth() > 0) {
			return view.getWidth();
		}
		return displayMetrics().widthPixels;
	}

	/** the map view's height in pixels (the screen's before the view is laid out) */
	int getViewHeight() {
		View view = fragment.getView();
		if (view != null && view.getHeight() > 0) {
			return view.getHeight();
		}
		return displayMetrics().heightPixels;
	}

	private static DisplayMetrics displayMetrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	/** the world's width in pixels at a zoom */
	static double worldSize(double zoom) {
		return 256 * displayMetrics().density * Math.pow(2, zoom);
	}

	/** longitude to x, 0 (west) to 1 (east) */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** latitude to y, 0 (north) to 1 (south) */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitude(double x) {
		return x * 360 - 180;
	}

	static double latitude(double y) {
		return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
	}
}
