/*
 * Binds WinterRegionsListItem objects to list rows and picks one of two layouts for each, by
 * whether the item has a header background image. The constructor reads the unit labels once from
 * UnitsManager, and every row built later reuses them. getView inflates a layout only when no
 * recycled view is passed in. It then fills either the data fields, where -1 means no value, or
 * the header frame with its bitmap or a loading indicator. getItemViewType and getViewTypeCount
 * make the list recycle each row only into a view of the same layout.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.adapter.BaseArrayAdapter;
import com.fenbevio.manager.UnitsManager;

import java.util.List;

public class WinterRegionsListAdapter extends BaseArrayAdapter<WinterRegionsListItem>
{
	private LayoutInflater layoutInflater;
	/**
	 * Unit labels appended after temperature, snow and distance values; they are set only in the
	 * constructor, so a change of units takes effect only in a new adapter.
	 */
	private String celsiusFahrenheit;
	private String centimeterInch;
	private String kilometerMile;
	/**
	 * Set once, in the constructor, from the first item: whether the list starts with a header.
	 */
	private boolean header = false;

	public WinterRegionsListAdapter(Context context, List<WinterRegionsListItem> objects)
	{
		super(context, 0, objects);
		layoutInflater = LayoutInflater.from(context);

		UnitsManager unitsManager = UnitsManager.getInstance(context);
		celsiusFahrenheit = unitsManager.getCelsiusFahrenheit();
		centimeterInch = unitsManager.getCentimeterInch();
		kilometerMile = unitsManager.getKilometerMile();
		
		// A null or empty list leaves header false, and only the first item is checked.
		if (objects != null && objects.size() > 0
				&& objects.get(0).getHeaderBackgroundImage() != null)
			header = true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		WinterRegionsListItem item = this.getItem(position);

		// A recycled convertView already has this item's layout, because getItemViewType keeps
		// header views apart from data rows.
		if (rowView == null)
		{
			if (item.getHeaderBackgroundImage() == null)
				rowView = layoutInflater.inflate(R.layout.winter_regions_list_row, null);
			else
				rowView = layoutInflater.inflate(R.layout.frame_layout_header, null);
		}

		if (item.getHeaderBackgroundImage() == null)
		{
			// A recycled row may still carry GONE or INVISIBLE views from its previous item, so
			// every view that can be toggled is made visible before this item's fields decide
			// again.
			resetLayout(rowView);
			
			TextView name = (TextView) rowView.findViewById(R.id.textViewName);
			name.setText(item.getName());

			TextView distance = (TextView) rowView.findViewById(R.id.textViewDistance);
			// For example, distanceFormatted "12" gives "↔ 12 " followed by the distance unit
			// label.
			if (item.getDistanceFormatted() != null)
				distance.setText("\u2194 " + item.getDistanceFormatted() + " " + kilometerMile);
			else
				distance.setVisibility(View.GONE);

			ImageView imageViewLifts = (ImageView) rowView.findViewById(R.id.imageViewLifts);
			imageViewLifts.setColorFilter(item.getIsClosedColor(), PorterDuff.Mode.SRC_ATOP);
			TextView textViewLifts = (TextView) rowView.findViewById(R.id.textViewLifts);
			textViewLifts.setText(item.getLiftsFormatted());

			TextView snow = (TextView) rowView.findViewById(R.id.textViewSnow);
			ImageView imageViewSnow = (ImageView) rowView.findViewById(R.id.imageViewSnow);
			
			String snowFormatted = "";
			
			// -1 marks a missing value, and a range wins over a single height: min 40 and max 80
			// give "40-80 " plus the unit label; if both are -1 the text stays empty.
			if (item.getSnowHeightMin() != -1)
				snowFormatted = item.getSnowHeightMin() + "-" + item.getSnowHeightMax() + " " + centimeterInch;
			else if (item.getSnowHeight() != -1)
				snowFormatted = item.getSnowHeight() + " " + centimeterInch;
			
			// The filter is cleared first so that a recycled row loses the highlight when this
			// item has no new snow.
			imageViewSnow.clearColorFilter();
			// New snow is appended after a comma; with snow unit label u, base "40-80 u", new snow
			// 10 and date D give "40-80 u, 10 u, D".
			if (item.getNewSnowHeight() != -1)
			{
				if (snowFormatted.length() != 0)
					snowFormatted += ", ";

				if (item.getNewSnowDateFormatted() != null)
					snowFormatted += item.getNewSnowHeight() + " " + centimeterInch + ", " + item.getNewSnowDateFormatted();
				else
					snowFormatted += item.getNewSnowHeight() + " " + centimeterInch;

				imageViewSnow.setColorFilter(item.getNewSnowHighlightColor(), PorterDuff.Mode.SRC_ATOP);
			}
			else if (item.getNewSnowDateFormatted() != null)
			{
				if (snowFormatted.length() != 0)
					snowFormatted += ", ";

				snowFormatted += item.getNewSnowDateFormatted();

				imageViewSnow.setColorFilter(item.getNewSnowHighlightColor(), PorterDuff.Mode.SRC_ATOP);
			}
			
			if (snowFormatted.length() != 0)
				snow.setText(snowFormatted);
			else
			{
				// INVISIBLE rather than GONE keeps the space of the snow block in the row.
				snow.setVisibility(View.INVISIBLE);
				imageViewSnow.setVisibility(View.INVISIBLE);
			}

			TextView snowForecast = (TextView) rowView.findViewById(R.id.textViewSnowForecast);
			
			if (item.getSnowHeightForecast() != -1)
				snowForecast.setText(item.getSnowHeightForecast() + " " + centimeterInch);
			else
			{
				ImageView imageViewSnowForecast = (ImageView) rowView.findViewById(R.id.imageViewSnowForecast);
				snowForecast.setVisibility(View.GONE);
				imageViewSnowForecast.setVisibility(View.GONE);
			}
			
			TextView temperature = (TextView) rowView.findViewById(R.id.textViewTemperature);
			// Temperatures have no -1 check, so both values are always shown.
			temperature.setText(item.getTemperatureMin() + "/" + item.getTemperatureMax() + " " + celsiusFahrenheit); 

			ImageView weatherImage = (ImageView) rowView.findViewById(R.id.imageViewWeather);
			weatherImage.setImageResource(item.getWeatherIcon());

			TextView hoursOfSunshine = (TextView) rowView.findViewById(R.id.textViewHoursOfSunshine);
			
			if (item.getHoursOfSunshine().length() != 0)
				hoursOfSunshine.setText(item.getHoursOfSunshine());
			else
			{
				ImageView imageViewHoursOfSunshine = (ImageView) rowView.findViewById(R.id.imageViewHoursOfSunshine);
				hoursOfSunshine.setVisibility(View.GONE);
				imageViewHoursOfSunshine.setVisibility(View.GONE);
			}
		}
		else
		{
			// A header row takes its size from the item's layout params; the bitmap appears only
			// when it is both marked loaded and non-null.
			FrameLayout headerFrameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutHeader);
			headerFrameLayout.setLayoutParams(item.getLayoutParams());
			headerFrameLayout.setClickable(false);
			headerFrameLayout.setVisibility(View.VISIBLE);

			if (item.isBitmapLoaded() && item.getBitmap() != null)
			{
				ImageView headerImage = (ImageView) rowView.findViewById(R.id.imageViewHeader);
				FrameLayout loadingFrameLayout = (FrameLayout) rowView.findViewById(R.id.frameLayoutLoadingHeader);
				
				headerImage.setImageBitmap(item.getBitmap());
				loadingFrameLayout.setVisibility(View.GONE);
			}
			else
			{
				((ImageView) rowView.findViewById(R.id.imageViewHeader)).setImageBitmap(null);
				rowView.findViewById(R.id.frameLayoutLoadingHeader).setVisibility(View.VISIBLE);
			}
		}

		return rowView;
	}

	/**
	 * Undoes every visibility change that getView can make on a data row; any new view toggled
	 * there must also be reset here.
	 */
	private void resetLayout(View rowView)
	{
		rowView.findViewById(R.id.textViewDistance).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.textViewSnow).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.imageViewSnow).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.textViewSnowForecast).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.imageViewSnowForecast).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.textViewHoursOfSunshine).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.imageViewHoursOfSunshine).setVisibility(View.VISIBLE);
	}
	
	@Override
	public int getViewTypeCount()
	{
	    // Must cover every value getItemViewType can return, whatever the first item is.
	    return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
	    // Returns 0 for data rows and 1 for headers; both values must stay below getViewTypeCount.
	    return this.getItem(position).getHeaderBackgroundImage() == null ? 0 : 1;
	}
}
