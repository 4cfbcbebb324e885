/*
 * Holds one winter region row. The constructor accepts regionId, the coordinates and the distance
 * but keeps none of them, so only name, icon, temperature, lifts, snow height, subtitle, detail
 * URL and the keywords text are available. toString returns the keywords text.
 */
package com.fenbevio.regions;

/**
 * One region of the simple winter regions list, as WinterRegionsList parses it from the XML feed.
 * liftsOpen holds the open lifts offset by 1000, or the total count when no open count is known.
 *
 */
public class WinterRegionsListItemDeprecated {

	private String name;
	private int weatherIcon;
	private String temperature;
	private int liftsOpen;
	private int snowheight;
	/**
	 * Name and keywords, the text the list filter matches.
	 */
	private String keywords;
	private String subtitle;
	private String detailUrl;

	public WinterRegionsListItemDeprecated(String regionId, String name, int weatherIcon, String temperature, int liftsOpen, int snowheight, String keywords, double latitude, double longitude, float distance, String subtitle, String detailUrl) {
		this.name = name;
		this.weatherIcon = weatherIcon;
		this.temperature = temperature;
		this.liftsOpen = liftsOpen;
		this.snowheight = snowheight;
		// The name is prefixed so that filtering by the region name also matches. For example,
		// name "A" with keywords "b c" gives "A b c", and null keywords give "A null".
		this.keywords = name + " " + keywords;
		this.subtitle = subtitle;
		this.detailUrl = detailUrl;
	}

	public String getName() {
		return name;
	}

	public int getWeatherIcon() {
		return weatherIcon;
	}

	public String getTemperature() {
		return temperature;
	}

	public int getLiftsOpen() {
		return liftsOpen;
	}

	public int getSnowheight() {
		return snowheight;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	@Override
	public String toString() {
		return keywords;
	}
}
