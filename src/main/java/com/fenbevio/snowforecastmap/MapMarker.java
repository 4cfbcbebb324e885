/*
 * Holds the data for one map marker: title, type, url and position, plus a subtitle and an int
 * color for each of six forecast intervals. The 12h, 24h, 48h and 72h values are fixed by the
 * constructor. The 6d and 9d values are added later through setters and stay null or 0 until then.
 * getSubtitle and getColor both pick a value by the same interval number.
 */
package com.fenbevio.snowforecastmap;

public class MapMarker {
	
	/* --- Interface --- */
	
	public MapMarker(String title, String subtitle12h, String subtitle24h, String subtitle48h, String subtitle72h, String type, String url, double latitude, double longitude, int color12h, int color24h, int color48h, int color72h) {
		
		this.title = title;
		this.subtitle12h = subtitle12h;
		this.subtitle24h = subtitle24h;
		this.subtitle48h = subtitle48h;
		this.subtitle72h = subtitle72h;
		this.type = type;
		this.url = url;
		this.latitude = latitude;
		this.longitude = longitude;
		this.color12h = color12h;
		this.color24h = color24h;
		this.color48h = color48h;
		this.color72h = color72h;
		
	}
	
	public String getTitle() {
		
		return this.title;
		
	}
	
	public void setSubtitle6d(String subtitle) {
		
		this.subtitle6d = subtitle;
		
	}
	
	public void setSubtitle9d(String subtitle) {
		
		this.subtitle9d = subtitle;
		
	}
	
	public String getSubtitle(int interval) {
		
		// Picks the subtitle by number: 12, 24 and 48 give the hour values, 6 and 9 give the day
		// values, and any other number, such as 72 or 0, falls through to the 72h subtitle.
		return interval == 12 ? this.subtitle12h : interval == 24 ? this.subtitle24h : interval == 48 ? this.subtitle48h : interval == 6 ? this.subtitle6d : interval == 9 ? this.subtitle9d : this.subtitle72h;
		
	}
	
	public String getType() {
		
		return this.type;
		
	}
	
	public String getUrl() {
		
		return this.url;
		
	}
	
	public double getLatitude() {
		
		return this.latitude;
		
	}
	
	public double getLongitude() {
		
		return this.longitude;
		
	}
	
	public void setColor6d(int color) {
		
		this.color6d = color;
		
	}
	
	public void setColor9d(int color) {
		
		this.color9d = color;
		
	}
	
	public int getColor(int interval) {
		
		// Uses the same number mapping as getSubtitle, so getColor(6) reads 0 unless setColor6d
		// ran first.
		return interval == 12 ? this.color12h : interval == 24 ? this.color24h : interval == 48 ? this.color48h : interval == 6 ? this.color6d : interval == 9 ? this.color9d : this.color72h;

	}
	
	/* --- Variables --- */
	
	private String title;
	private String subtitle6d;
	private String subtitle9d;
	private String subtitle12h;
	private String subtitle24h;
	private String subtitle48h;
	private String subtitle72h;
	private String type;
	private String url;
	private double latitude;
	private double longitude;
	private int color6d;
	private int color9d;
	private int color12h;
	private int color24h;
	private int color48h;
	private int color72h;
	
}
