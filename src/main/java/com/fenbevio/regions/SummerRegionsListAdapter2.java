/*
 * Binds summer region items to list rows. The constructor reads the temperature and distance unit
 * labels once from UnitsManager and keeps them. For each position, getView reuses or inflates a
 * row and fills in the name, subtitle and distance. It then rebuilds the category and favorite
 * icon strip and fills in the sunshine hours, the temperature range, the weather icon and the
 * warning icon. Each optional part is shown or hidden per item, because a recycled row still
 * carries whatever the previous item left in it.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.adapter.BaseArrayAdapter;
import com.fenbevio.manager.UnitsManager;

import java.util.List;

/**
 * The adapter for the list of SummerRegionsListItem
 *
 */

public class SummerRegionsListAdapter2 extends BaseArrayAdapter<SummerRegionsListItem> {
	
	/**
	 * Inflates both whole rows and the small category icon views that are added to each row.
	 */
	private LayoutInflater layoutInflater;

	/**
	 * The unit labels are captured at construction, so a later change of units only shows up once
	 * a new adapter is built.
	 */
	private String celsiusFahrenheit;
	private String kilometerMile;
	
	public SummerRegionsListAdapter2(Context context, List<SummerRegionsListItem> list) {
		super(context, 0, list);
		this.layoutInflater = LayoutInflater.from(context);
		UnitsManager unitsManager = UnitsManager.getInstance(context);
		celsiusFahrenheit = unitsManager.getCelsiusFahrenheit();
		kilometerMile = unitsManager.getKilometerMile();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a brand-new row is inflated, without a parent. A recycled row skips this, so every
		// field below must be set or hidden on each call.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.summer_regions_list_row_2, null);
		}
		
		SummerRegionsListItem summerRegionsListItem = this.getItem(position);
		
		TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
		textViewName.setText(summerRegionsListItem.getName());
		
		TextView textViewSubtitle = (TextView) convertView.findViewById(R.id.textViewSubtitle);
		textViewSubtitle.setText(summerRegionsListItem.getSubtitle());

		TextView textViewDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
		// A null formatted distance hides the view with GONE, so it takes no space. Otherwise the
		// text is an arrow symbol, the distance string and the distance unit label.
		if (summerRegionsListItem.getDistanceFormatted() != null) {
			textViewDistance.setText("\u2194 " + summerRegionsListItem.getDistanceFormatted() + " " + kilometerMile);
			textViewDistance.setVisibility(View.VISIBLE);
		} else {
			textViewDistance.setVisibility(View.GONE);
		}
		// Fill category section in subtitle line
		
		LinearLayout linearLayoutCategories = (LinearLayout) convertView.findViewById(R.id.linearLayoutCategories);
		// The icon strip holds one icon per category, followed by a heart if the item is a
		// favorite. With no categories but a favorite, only the heart is shown. With neither, the
		// strip is emptied and made invisible.
		if (summerRegionsListItem.getCategoryIcons() != null) {
			// The strip must be cleared first: on a recycled row, the previous item's icons would
			// otherwise still be there and the new ones would be appended after them.
			linearLayoutCategories.removeAllViews();
			for (int i = 0; i < summerRegionsListItem.getCategoryIcons().size(); i++) {
				// The icon is inflated against the strip without attaching it, so it gets the
				// strip's layout params, and then it is added explicitly.
				ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.image_view_category, linearLayoutCategories, false);
				imageView.setImageResource(summerRegionsListItem.getCategoryIcons().get(i));
				// The colors list is indexed with the same i as the icons list, so it must have at
				// least as many entries. SRC_ATOP tints only the opaque pixels of the icon.
				imageView.setColorFilter(summerRegionsListItem.getCategoryColors().get(i), PorterDuff.Mode.SRC_ATOP);
				linearLayoutCategories.addView(imageView);
			}
			if (summerRegionsListItem.isFavorite()) {
				ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.image_view_category, linearLayoutCategories, false);
				imageView.setImageResource(SummerRegionsListItem.FAVORITE_ICON);
				imageView.setColorFilter(SummerRegionsListItem.FAVORITE_COLOR, PorterDuff.Mode.SRC_ATOP);
				linearLayoutCategories.addView(imageView);
			} 
			linearLayoutCategories.setVisibility(View.VISIBLE);
		} else if (summerRegionsListItem.isFavorite()) {
			linearLayoutCategories.removeAllViews();
			ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.image_view_category, linearLayoutCategories, false);
			imageView.setImageResource(SummerRegionsListItem.FAVORITE_ICON);
			imageView.setColorFilter(SummerRegionsListItem.FAVORITE_COLOR, PorterDuff.Mode.SRC_ATOP);
			linearLayoutCategories.addView(imageView);
			linearLayoutCategories.setVisibility(View.VISIBLE);
		} else {
			linearLayoutCategories.removeAllViews();
			// INVISIBLE rather than GONE keeps the strip's space, so the row layout does not shift
			// for items without icons.
			linearLayoutCategories.setVisibility(View.INVISIBLE);
		}
		
		TextView textViewHoursOfSunshine = (TextView) convertView.findViewById(R.id.textViewHoursOfSunshine);
		ImageView imageViewHoursOfSunshine = (ImageView) convertView.findViewById(R.id.imageViewHoursOfSunshine);
		// Zero counts as no sunshine data, and zero is also the value when setHoursOfSunshine was
		// never called. In that case both the text and its icon are hidden but keep their space.
		// For example, 9 shows as "9h".
		if (summerRegionsListItem.getHoursOfSunshine() != 0) {
			textViewHoursOfSunshine.setText(summerRegionsListItem.getHoursOfSunshine() + "h");
			textViewHoursOfSunshine.setVisibility(View.VISIBLE);
			imageViewHoursOfSunshine.setVisibility(View.VISIBLE);
		} else {
			textViewHoursOfSunshine.setVisibility(View.INVISIBLE);
			imageViewHoursOfSunshine.setVisibility(View.INVISIBLE);
		}
		
		// Min 12 and max 24 show as "12/24" followed by the unit label.
		TextView textViewTemperature = (TextView) convertView.findViewById(R.id.textViewTemperature);
		textViewTemperature.setText(summerRegionsListItem.getTemperatureMin() + "/" + summerRegionsListItem.getTemperatureMax() + " " + celsiusFahrenheit);
		
		ImageView imageViewWeather = (ImageView) convertView.findViewById(R.id.imageViewWeather);
		imageViewWeather.setImageResource(summerRegionsListItem.getWeatherIcon());
		
		ImageView imageViewWeatherWarning = (ImageView) convertView.findViewById(R.id.imageViewWeatherWarning);
		// The warning icon is removed from the layout entirely when there is no warning.
		if (!summerRegionsListItem.getWeatherWarning()) {
			imageViewWeatherWarning.setVisibility(View.GONE);
		} else {
			imageViewWeatherWarning.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
	
}
