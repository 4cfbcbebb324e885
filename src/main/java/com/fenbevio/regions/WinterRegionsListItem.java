/*
 * Holds one region's display data for the winter regions list, or a header entry once a header
 * background image is set. Values are stored as passed, apart from the keywords and two sort keys,
 * which the full constructor derives. toString returns the keywords, so any filter that matches on
 * toString sees both the name and the keywords. Header fields, layout params and the bitmap with
 * its loaded flag are set later through setters, and the adapter shows the bitmap only when both
 * the bitmap and the flag are set.
 */
package com.fenbevio.regions;

import android.graphics.Bitmap;
import android.widget.AbsListView;

public class WinterRegionsListItem
{
	private String id;
	private String name;
	private int liftsOpen;
	private int liftsTotal;
	private String liftsFormatted;
	private String keywords;
	/**
	 * Latitude and longitude stay -1 only with the no-argument constructor; the full constructor
	 * overwrites both.
	 */
	private double latitude = -1;
	private double longitude = -1;
	private float distance;
	private String distanceFormatted;
	private int isClosedColor;
	/**
	 * The snow heights, new snow and forecast use -1 for no value, and the adapter checks for -1
	 * before showing them.
	 */
	private int snowHeight;
	private int snowHeightMin;
	private int snowHeightMax;
	private int temperatureMin;
	private int temperatureMax;
	private int weatherIcon;
	private int newSnowHeight;
	private String newSnowDate;
	private String newSnowDateFormatted;
	private int avalancheWarningLevelIcon;
	private String snowCondition;
	private String hoursOfSunshine;
	/**
	 * For example, 5 open lifts of 20 give 5020 and 0 open of 20 give 20; any open count outranks
	 * a closed region as long as the totals stay below 1000.
	 */
	private int liftCountSorting;
	private int priority;
	private int newSnowHighlightColor;
	/**
	 * For example, a maximum of 80 with a single height of -1 gives 80, so a missing -1 never
	 * beats a real height; if both are -1 the key is -1.
	 */
	private int snowHeightSorting;
	private int fineWeatherValue;
	private int snowHeightForecast;
	private String type;
	private String url;
	private AbsListView.LayoutParams layoutParams;
	/**
	 * A null headerBackgroundImage marks a data row; the adapter's layout choice and view type
	 * both test it.
	 */
	private String headerBackgroundImage = null;
	private String headerType = null;
	private String headerUrl = null;
	private Bitmap bitmap;
	/**
	 * Stays false until setBitmapLoaded is called, and the adapter also requires a non-null bitmap
	 * before showing it.
	 */
	private boolean bitmapLoaded = false;

	public WinterRegionsListItem(String id, String name, int liftsOpen, int liftsTotal, String liftsFormatted,
		String keywords, double latitude, double longitude, float distance, String distanceFormatted, int isClosedColor,
		int priority, int snowHeight, int snowHeightMin, int snowHeightMax, int temperatureMin, int temperatureMax,
		int weatherIcon, int newSnowHeight, String newSnowDate, String newSnowDateFormatted, int newSnowHighlightColor,
		int fineWeatherValue, int snowHeightForecast, String type, String url, int avalancheWarningLevelIcon,
		String snowCondition, String hoursOfSunshine)
	{
		super();
		this.id = id;
		this.name = name;
		this.liftsOpen = liftsOpen;
		this.liftsTotal = liftsTotal;
		this.liftsFormatted = liftsFormatted;
		// The name is prefixed so that a search on toString matches the region's name; a null
		// keywords argument becomes the text "null".
		this.keywords = name + " " + keywords;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.distanceFormatted = distanceFormatted;
		this.isClosedColor = isClosedColor;
		this.priority = priority;
		this.snowHeight = snowHeight;
		this.snowHeightMin = snowHeightMin;
		this.snowHeightMax = snowHeightMax;
		this.temperatureMin = temperatureMin;
		this.temperatureMax = temperatureMax;
		this.weatherIcon = weatherIcon;
		this.newSnowHeight = newSnowHeight;
		this.newSnowDate = newSnowDate;
		this.newSnowDateFormatted = newSnowDateFormatted;
		this.newSnowHighlightColor = newSnowHighlightColor;
		this.fineWeatherValue = fineWeatherValue;
		this.snowHeightForecast = snowHeightForecast;
		this.type = type;
		this.url = url;
		this.avalancheWarningLevelIcon = avalancheWarningLevelIcon;
		this.snowCondition = snowCondition;
		this.hoursOfSunshine = hoursOfSunshine;

		// Sort key: open lifts weigh more than the total count
		if (liftsOpen == 0)
			liftCountSorting = liftsTotal;
		else
			liftCountSorting = liftsOpen * 1000 + liftsTotal;

		// Sort key: the larger of maximum and single snow height
		snowHeightSorting = Math.max(snowHeightMax, snowHeight);
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int getLiftsOpen()
	{
		return liftsOpen;
	}

	public int getLiftsTotal()
	{
		return liftsTotal;
	}

	public String getLiftsFormatted()
	{
		return liftsFormatted;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public float getDistance()
	{
		return distance;
	}

	public String getDistanceFormatted()
	{
		return distanceFormatted;
	}

	public int getIsClosedColor()
	{
		return isClosedColor;
	}

	public int getSnowHeight()
	{
		return snowHeight;
	}

	public int getSnowHeightMin()
	{
		return snowHeightMin;
	}

	public int getSnowHeightMax()
	{
		return snowHeightMax;
	}

	public int getTemperatureMin()
	{
		return temperatureMin;
	}

	public int getTemperatureMax()
	{
		return temperatureMax;
	}

	public int getWeatherIcon()
	{
		return weatherIcon;
	}

	public int getNewSnowHeight()
	{
		return newSnowHeight;
	}

	public String getNewSnowDate()
	{
		return newSnowDate;
	}

	public String getNewSnowDateFormatted()
	{
		return newSnowDateFormatted;
	}

	public int getNewSnowHighlightColor()
	{
		return newSnowHighlightColor;
	}

	public int getFineWeatherValue()
	{
		return fineWeatherValue;
	}

	public int getSnowHeightForecast()
	{
		return snowHeightForecast;
	}

	public String getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}

	public int getAvalancheWarningLevelIcon()
	{
		return avalancheWarningLevelIcon;
	}

	public String getSnowCondition()
	{
		return snowCondition;
	}

	public String getHoursOfSunshine()
	{
		return hoursOfSunshine;
	}
	
	public int getLiftCountSorting()
	{
		return liftCountSorting;
	}

	public int getPriority()
	{
		return priority;
	}

	public int getSnowHeightSorting()
	{
		return snowHeightSorting;
	}

	@Override
	public String toString()
	{
		return keywords;
	}

	/**
	 * Leaves the numbers at 0, latitude and longitude at -1, and keywords at "" so that toString
	 * does not return null; this form suits header entries set up through the setters.
	 */
	public WinterRegionsListItem()
	{
		super();
		keywords = "";
	}

	/**
	 * The adapter reads these params only for header rows, applying them to the header frame.
	 */
	public void setLayoutParams(AbsListView.LayoutParams layoutParams)
	{
		this.layoutParams = layoutParams;
	}
	
	public AbsListView.LayoutParams getLayoutParams()
	{
		return layoutParams;
	}
	
	public void setHeaderBackgroundImage(String headerBackgroundImage)
	{
		this.headerBackgroundImage = headerBackgroundImage;
	}
	
	public String getHeaderBackgroundImage()
	{
		return headerBackgroundImage;
	}

	public void setHeaderType(String headerType)
	{
		this.headerType = headerType;
	}
	
	public String getHeaderType()
	{
		return headerType;
	}
	
	public void setHeaderUrl(String headerUrl)
	{
		this.headerUrl = headerUrl;
	}
	
	public String getHeaderUrl()
	{
		return headerUrl;
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public void setBitmapLoaded(boolean bitmapLoaded)
	{
		this.bitmapLoaded = bitmapLoaded;
	}
	
	public boolean isBitmapLoaded()
	{
		return bitmapLoaded;
	}
}
