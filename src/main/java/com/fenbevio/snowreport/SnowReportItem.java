/*
 * Holds one row of the snow report list and offers only getters: a day header has a date and snow
 * height with null times, while a period row has a null date plus from and to times and a height.
 */
package com.fenbevio.snowreport;

public class SnowReportItem {
	
	/* --- Interface --- */

	public SnowReportItem(String date, String timeFrom, String timeTo, String snowHeight) {
		
		this.date = date;
		this.timeFrom = timeFrom;
		this.timeTo = timeTo;
		this.snowHeight = snowHeight;
		
	}
	
	public String getDate() {
		
		return date;
		
	}
	
	public String getTimeFrom() {
		
		return timeFrom;
		
	}
	
	public String getTimeTo() {
		
		return timeTo;
		
	}
	
	public String getSnowHeight() {
		
		return snowHeight;
		
	}
	
	/* --- Variables --- */
	
	private String date;
	private String timeFrom;
	private String timeTo;
	private String snowHeight;
	
}
