package com.fenbevio.regions;

import com.fenbevio.dashoechste.R;

import java.util.List;

/**
 * Contains the members of a summer regions list item.
 * Provides getter and setter for the members.
 * A summer region list item object consists of id, name, hours of sunshine,
 * temperature, keywords, latitude, longitude, distance, url
 *
 */
public class SummerRegionsListItem {

	/**
	 * Icon and tint the list adapter uses for the favorite marker placed after the category icons.
	 */
	public static final int FAVORITE_ICON = R.drawable.icon_heart;
	public static final int FAVORITE_COLOR = 0xffEF82E7;
	
	private String id;
	private String name;
	private String subtitle;
	/**
	 * Not set by the constructor; stays 0 until setHoursOfSunshine is called, and the adapter
	 * treats 0 as no data.
	 */
	private int hoursOfSunshine;
	private int temperatureMin;
	private int temperatureMax;
	/**
	 * Defaults to false until setFavorite is called.
	 */
	private boolean favorite;
	/**
	 * Both lists start null and are set separately; the adapter expects them to line up index by
	 * index.
	 */
	private List<Integer> categoryIcons;
	private List<Integer> categoryColors;
	private int weatherIcon;
	private boolean weatherWarning;
	/**
	 * Holds the combined search text built in the constructor, not the raw keywords argument.
	 */
	private String keywords;
	private double latitude;
	private double longitude;	
	private float distance;
	private String distanceFormatted;
	private String type;
	private String url;
	
	/**
	 * The constructor
	 * 
	 * @param id serialized String for unique identification of a summer region list element
	 * @param name serialized String for the name of a summer region
	 * @param subtitle serialized String for the subtitle of a summer region
	 * @param keywords serialized String keywords of a summer region
	 * @param categories serialized String of regions categories
	 * @param temperatureMin temperatureMin of a Region
	 * @param temperatureMax temperatureMax of a Region
	 * @param weatherIcon Icon of current Weather
	 * @param weatherWarning Is there any warning of a Region
	 * @param latitude serialized double for latitude of the location on the map
	 * @param longitude serialized double for longitude of the location on the map
	 * @param distance float for distance between the location and position
	 * @param distanceFormatted formatted serialized String for the distance
	 * @param type type of the region
	 * @param url URL serialized String for the detail view url
	 */
	public SummerRegionsListItem(String id, String name, String subtitle, String keywords, String categories, int temperatureMin, int temperatureMax, int weatherIcon, boolean weatherWarning, double latitude, double longitude, float distance, String distanceFormatted, String type, String url) {
		this.id = id;
		this.name = name;
		this.subtitle = subtitle;
		// Builds the text toString returns, e.g. name "Lake", keywords "swim hike" and categories
		// "bike" give "Lake swim hike|bike". A null part appears as "null".
		this.keywords = name + " " + keywords + "|" + categories;		
		this.temperatureMin = temperatureMin;
		this.temperatureMax = temperatureMax;
		this.weatherIcon = weatherIcon;
		this.weatherWarning = weatherWarning;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.distanceFormatted = distanceFormatted;
		this.type = type;
		this.url = url;	
	}

	/**
	 * Get the regions id
	 * 
	 * @return Unique identification of a summer region list element
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Get the name of region
	 * 
	 * @return Name of the Summer Region
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the latitude of region
	 * 
	 * @return latitude of the Summer Region
	 */
	public double getLatitude() {
		return latitude;
	}
	
	/**
	 * Get the longitude of region
	 * 
	 * @return longitude of the Summer Region
	 */
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * Get the distance between users last known location and summer region location
	 * 
	 * @return Distance between users last known location and summer region location
	 */
	public float getDistance() {
		return distance;
	}
	
	/**
	 * Get the distance between users last known location and summer region location (formated)
	 * 
	 * @return Distance between users last known location and summer region location
	 */
	public String getDistanceFormatted() {
		return distanceFormatted;
	}
	
	/**
	 * Set the categoryIcons summer region application
	 * 
	 * @param categoryIcons List<Integer> summerRegions categories icons
	 */
	public void setCategoryIcons(List<Integer> categoryIcons) {
		this.categoryIcons = categoryIcons;
	}
	
	/**
	 * Get the categoryIcons summer region application
	 * 
	 * @return List<Integer> summerRegions categories icons
	 */
	public List<Integer> getCategoryIcons() {
		return categoryIcons;
	}

	/**
	 * Set the categoryColors summer region application
	 * 
	 * @param categoryColors List<Integer> summerRegions categories background color
	 */
	public void setCategoryColors(List<Integer> categoryColors) {
		this.categoryColors = categoryColors;
	}
	
	/**
	 * Get the categoryColors summer region application
	 * 
	 * @return List<Integer> summerRegions categories background color
	 */
	public List<Integer> getCategoryColors() {
		return categoryColors;
	}
	
	/**
	 * Get the subtitle of summer region
	 * 
	 * @return subtitle string
	 */
	public String getSubtitle() {
		return subtitle;
	}
	
	/**
	 * Get the minimum temperature of summer region
	 * 
	 * @return Integer value of the temperatureMin
	 */
	public int getTemperatureMin() {
		return temperatureMin;
	}
	
	/**
	 * Get the maximum temperature of summer region
	 * 
	 * @return Integer value of the temperatureMax
	 */
	public int getTemperatureMax() {
		return temperatureMax;
	}
	
	/**
	 * Get the weather icon of summer region
	 * 
	 * @return Resource value of the weatherIcon
	 */
	public int getWeatherIcon() {
		return weatherIcon;
	}
	
	/**
	 * Get if there is any weather warning of summer region
	 * 
	 * @return Boolean value of the weatherWarning
	 */
	public boolean getWeatherWarning() {
		return weatherWarning;
	}
	
	/**
	 * Set the hours of sunshine of summer region
	 * 
	 * @param hoursOfSunshine the hours of sun for each summer region
	 */
	public void setHoursOfSunshine(int hoursOfSunshine) {
		this.hoursOfSunshine = hoursOfSunshine;
	}
	
	/**
	 * Get the hours of sunshine of summer region
	 * 
	 * @return Integer value of the sun hours
	 */
	public int getHoursOfSunshine() {
		return hoursOfSunshine;
	}
	
	
	/**
	 * Set the favorite flag
	 * 
	 * @param favorite set or unset favorite flag
	 */
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	/**
	 * Is this an favorite item
	 * 
	 * @return returns true if this item is an favorite item otherwise false
	 */
	public boolean isFavorite() {
		return favorite;
	}
	
	
	/**
	 * Get the summer region type
	 * 
	 * @return type string of the region
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Get the url detail of summer region
	 * 
	 * @return url string of the detail view for the summer region
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * get the String output of this object
	 * 
	 * @return name, keywords and categories of the region
	 */
	@Override
	public String toString() {
		// Returns the combined name, keywords and categories text, not just the name, so anything
		// that matches or shows items through toString sees this text.
		return keywords;
	}
}
