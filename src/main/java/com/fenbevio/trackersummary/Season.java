/*
 * Holds one season's tracker totals. The constructor fixes every field except the speed prefix,
 * which setSpeedMaxRestricted can only switch on and never back off.
 */
package com.fenbevio.trackersummary;

/**
 * One season's totals of the tracker overview.
 */
public class Season {

	private int altitudeDown;
	private double distanceDown;
	private int lifts;
	private double speedMax;
	/**
	 * Starts empty so that an unrestricted speed is shown without a prefix.
	 */
	private String speedMaxRestricted = "";
	private int resorts;
	private int skiDays;
	private String title;

	public Season(int altitudeDown, double distanceDown, int lifts, double speedMax, int resorts, int skiDays, String title) {
		this.altitudeDown = altitudeDown;
		this.distanceDown = distanceDown;
		this.lifts = lifts;
		this.speedMax = speedMax;
		this.resorts = resorts;
		this.skiDays = skiDays;
		this.title = title;
	}

	public int getAltitudeDown() {
		return altitudeDown;
	}

	public double getDistanceDown() {
		return distanceDown;
	}

	public int getLifts() {
		return lifts;
	}

	public double getSpeedMax() {
		return speedMax;
	}

	/**
	 * The prefix shown before the maximum speed: "> " when the server restricted it, else "".
	 */
	public String getSpeedMaxRestricted() {
		return speedMaxRestricted;
	}

	public void setSpeedMaxRestricted() {
		// Calling this more than once keeps the same "> ".
		speedMaxRestricted = "> ";
	}

	public int getResorts() {
		return resorts;
	}

	public int getSkiDays() {
		return skiDays;
	}

	public String getTitle() {
		return title;
	}
}
