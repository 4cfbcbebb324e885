/*
 * Binds radar items to beacon_radar_row rows showing an image, a title and a subtitle. The image
 * is the item's downloaded bytes when there are any, and otherwise the icon drawn by getBitmap.
 */
package com.fenbevio.beaconradar;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;

import java.util.ArrayList;

public class BeaconRadarAdapter extends ArrayAdapter<BeaconRadarItem> {

	private LayoutInflater layoutInflater;

	public BeaconRadarAdapter(Context context, ArrayList<BeaconRadarItem> objects) {
		// Resource 0 is never used for inflating, because getView inflates its own row layout.
		super(context, 0, objects);

		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so every view in the row must be set below, or an earlier
		// item's values would stay on screen.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.beacon_radar_row, parent, false);
		}

		BeaconRadarItem beaconRadarItem = getItem(position);

		// The downloaded image replaces the icon once it is there
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
		if (beaconRadarItem.getImageData() != null) {
			// The bytes are decoded again on every getView call.
			imageView.setImageBitmap(BitmapFactory.decodeByteArray(beaconRadarItem.getImageData(), 0, beaconRadarItem.getImageData().length));
		} else {
			imageView.setImageBitmap(beaconRadarItem.getBitmap());
		}

		TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
		textViewTitle.setText(beaconRadarItem.getTitle());

		TextView textViewSubtitle = (TextView) convertView.findViewById(R.id.textViewSubtitle);
		textViewSubtitle.setText(beaconRadarItem.getSubtitle());

		return convertView;
	}
}
