/*
 * Binds each WinterRegionsListItemDeprecated into a winter_regions_list_row_deprecated view and
 * reuses a recycled row when the list passes one in. Every view field is set on every call, so a
 * reused row never keeps values from its previous item.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.adapter.BaseArrayAdapter;

import java.util.List;

/**
 * The adapter for the list of WinterRegionsListItemDeprecated
 *
 */
public class WinterRegionsListAdapterDeprecated extends BaseArrayAdapter<WinterRegionsListItemDeprecated> {

	private LayoutInflater layoutInflater;

	public WinterRegionsListAdapterDeprecated(Context context, List<WinterRegionsListItemDeprecated> list) {
		super(context, 0, list);
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row is inflated only when nothing can be recycled; later calls fill the same
			// view again.
			convertView = layoutInflater.inflate(R.layout.winter_regions_list_row_deprecated, null);
		}

		WinterRegionsListItemDeprecated item = this.getItem(position);

		((TextView) convertView.findViewById(R.id.textViewName)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.textViewSubtitle)).setText(item.getSubtitle());
		((ImageView) convertView.findViewById(R.id.imageViewWeather)).setImageResource(item.getWeatherIcon());
		((TextView) convertView.findViewById(R.id.textViewTemperature)).setText(item.getTemperature() + "°");

		// Open lifts come offset by 1000; a lower value is the total count, shown disabled (greyed)
		TextView textViewLifts = (TextView) convertView.findViewById(R.id.textViewLifts);
		if (item.getLiftsOpen() >= 1000) {
			// For example, 1012 shows "12 lifts" enabled, while 15 shows "15 lifts" disabled.
			textViewLifts.setText((item.getLiftsOpen() - 1000) + " " + getContext().getString(R.string.lifts));
			textViewLifts.setEnabled(true);
		} else {
			textViewLifts.setText(item.getLiftsOpen() + " " + getContext().getString(R.string.lifts));
			textViewLifts.setEnabled(false);
		}

		((TextView) convertView.findViewById(R.id.textViewSnow)).setText(item.getSnowheight() + " cm");

		return convertView;
	}

}
