/*
 * Builds the whole info window of a map marker from a layout instead of the map's default frame.
 * getInfoWindow returns a fresh view with the title, an optional snippet and an optional arrow.
 * getInfoContents returns null because a full window is already supplied. The clickable flag is
 * fixed for the adapter's lifetime.
 */
package com.fenbevio.infowindow;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of a map pin: title, snippet and, when the window opens a detail, an arrow.
 */
public class InfoWindowAdapterCustom implements GoogleMap.InfoWindowAdapter {

	private Activity activity;
	private boolean clickable;

	public InfoWindowAdapterCustom(Activity activity, boolean clickable) {
		this.activity = activity;
		this.clickable = clickable;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Inflated anew on every call with no parent, so nothing from an earlier marker carries
		// over.
		View view = activity.getLayoutInflater().inflate(R.layout.frame_layout_info_window, null);

		((TextView) view.findViewById(R.id.textViewTitle)).setText(marker.getTitle());

		TextView textViewSnippet = (TextView) view.findViewById(R.id.textViewSnippet);
		// An empty snippet is hidden just like a missing one, so the window shows no blank line.
		if (marker.getSnippet() != null && marker.getSnippet().length() > 0) {
			textViewSnippet.setText(marker.getSnippet());
		} else {
			textViewSnippet.setVisibility(View.GONE);
		}

		if (!clickable) {
			view.findViewById(R.id.imageViewArrow).setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

}
