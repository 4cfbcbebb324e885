/*
 * Holds the data for one row of the ski-day list in one of two shapes, chosen by constructor. The
 * long constructor fills the private fields read through getters for ski-day, unsent and divider
 * rows, and it leaves username null. The short constructor fills the public summary strings and
 * sets username, which is the test SkiDaysListAdapterSharedLibrary uses to draw the summary block.
 * Fields belonging to the other shape stay at their Java defaults, so code must know which shape
 * it holds before reading them.
 */
package com.branofen.skidays;

public class SkiDaysListItemSharedLibrary {
	private int trackTypeIcon;
	private String resortName;
	private String startdate;
	private long startdateSort;
	private int icon1;
	private double value1;
	private String text1;
	private int icon2;
	private double value2;
	private String text2;
	private int icon3;
	private double value3;
	private String text3;
	private int trackId;
	private boolean unsent;
	private boolean divider;
	private boolean geometryProcessed;
	private boolean hasPhotos;
    /**
     * Starts as null so that items built by the row constructor count as ski-day rows; a null
     * username passed to the summary constructor would make that item look like a ski-day row too.
     */
    public String username = null;
    public String season;
    public String altitudeUp;
    public String altitudeDown;
    public String distanceDown;
    public String distanceTotal;
    public String lifts;
    public String resorts;
    public String skidays;
    /**
     * days, distanceTotal, altitudeUp and view are set by neither constructor and must be assigned
     * on the object directly.
     */
    public String days;
    /**
     * Read by the adapter to pick the summary layout, where "summer" in any case selects the
     * summer fields.
     */
    public String view;

	/**
	 * The icon arguments use -1 for "no icon", which is the value the adapter checks before
	 * setting an image.
	 */
	public SkiDaysListItemSharedLibrary(int trackTypeIcon, String resortName, String startdate, long startdateSort, int icon1, double value1, String text1, int icon2, double value2, String text2, int icon3, double value3, String text3, int trackId, boolean unsent, boolean divider, boolean geometryProcessed, boolean hasPhotos) {
		this.trackTypeIcon = trackTypeIcon;
		this.resortName = resortName;
		this.startdate = startdate;
		this.startdateSort = startdateSort;
		this.icon1 = icon1;
		this.value1 = value1;
		this.text1 = text1;
		this.icon2 = icon2;
		this.value2 = value2;
		this.text2 = text2;
		this.icon3 = icon3;
		this.value3 = value3;
		this.text3 = text3;
		this.trackId = trackId;
		this.unsent = unsent;
		this.divider = divider;
		this.geometryProcessed = geometryProcessed;
		this.hasPhotos = hasPhotos;
	}

    /**
     * The argument order differs from the field declaration order, and all seven arguments are
     * strings, so swapped arguments still compile.
     */
    public SkiDaysListItemSharedLibrary(String altitudeDown, String distanceDown, String lifts, String resorts, String skidays, String username, String season) {
        this.altitudeDown = altitudeDown;
        this.distanceDown = distanceDown;
        this.lifts = lifts;
        this.resorts = resorts;
        this.skidays = skidays;
        this.username = username;
        this.season = season;
    }

	public int getTrackTypeIcon() {
		return trackTypeIcon;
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

	public int getIcon1() {
		return icon1;
	}

	public double getValue1() {
		return value1;
	}

	public String getText1() {
		return text1;
	}

	public int getIcon2() {
		return icon2;
	}

	public double getValue2() {
		return value2;
	}

	public String getText2() {
		return text2;
	}

	public int getIcon3() {
		return icon3;
	}

	public double getValue3() {
		return value3;
	}

	public String getText3() {
		return text3;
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
