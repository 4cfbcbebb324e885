/*
 * Holds one row for the standalone list. Each display text is paired with a numeric sort key, so
 * the comparators order by numbers while the adapter shows the preformatted strings. All fields
 * are set once in the constructor and only read afterwards. The unsent and divider flags together
 * select the row kind in SkiDaysListAdapter.
 */
package com.branofen.skidays;

/**
 * A row of the standalone list: a ski day, an unsent recording (its folder name in the resort-name
 * slot) or a divider. The texts are shown, the sort keys are compared.
 */
public class SkiDaysListItem {
	private String resortName;
	private String startdate;
	/**
	 * Compared by ComparatorStartdate, larger first; the adapter shows startdate instead.
	 */
	private long startdateSort;
	private String distanceDown;
	/**
	 * Compared by ComparatorDistanceDown; the adapter shows distanceDown instead.
	 */
	private double distanceDownSort;
	private String altitudeDown;
	/**
	 * Compared by ComparatorAltitudeDown, while altitudeDown is the text shown.
	 */
	private int altitudeDownSort;
	private String speedMax;
	private double speedMaxSort;
	private int trackId;
	private boolean unsent;
	/**
	 * Read by the adapter only when unsent is also true.
	 */
	private boolean divider;
	/**
	 * When false, the adapter shows the in-progress note instead of the values.
	 */
	private boolean geometryProcessed;
	private boolean hasPhotos;

	public SkiDaysListItem(String resortName, String startdate, long startdateSort, String distanceDown, double distanceDownSort, String altitudeDown, int altitudeDownSort, String speedMax, double speedMaxSort, int trackId, boolean unsent, boolean divider, boolean geometryProcessed, boolean hasPhotos) {
		this.resortName = resortName;
		this.startdate = startdate;
		this.startdateSort = startdateSort;
		this.distanceDown = distanceDown;
		this.distanceDownSort = distanceDownSort;
		this.altitudeDown = altitudeDown;
		this.altitudeDownSort = altitudeDownSort;
		this.speedMax = speedMax;
		this.speedMaxSort = speedMaxSort;
		this.trackId = trackId;
		this.unsent = unsent;
		this.divider = divider;
		this.geometryProcessed = geometryProcessed;
		this.hasPhotos = hasPhotos;
	}

	public String getResortName() {
		return resortName;
	}

	public String getStartdate() {
		return startdate;
	}

	public long getStartdateSort() {
		return startdateSort;
	}

	public String getDistanceDown() {
		return distanceDown;
	}

	public double getDistanceDownSort() {
		return distanceDownSort;
	}

	public String getAltitudeDown() {
		return altitudeDown;
	}

	public int getAltitudeDownSort() {
		return altitudeDownSort;
	}

	public String getSpeedMax() {
		return speedMax;
	}

	public double getSpeedMaxSort() {
		return speedMaxSort;
	}

	public int getTrackId() {
		return trackId;
	}

	public boolean isUnsent() {
		return unsent;
	}

	public boolean isDivider() {
		return divider;
	}

	public boolean isGeometryProcessed() {
		return geometryProcessed;
	}

	public boolean hasPhotos() {
		return hasPhotos;
	}
}
