/*
 * Holds one location of the check-in list, with every value passed in through the constructor and
 * read back through getters. Only the sort distance and the check-in state can change afterwards.
 * setCheckedIn updates the item in place after a check-in: it marks the item as checked in today,
 * stores the new last date and counts one more check-in, while an unknown count is left as it is.
 */
package com.fenbevio.iatrophy;

/**
 * One check-in location of the list around the user. distanceSort is the distance in metres,
 * distance the same value as shown in the user's unit; checkIns is how often the user has checked
 * in there (-1 when unknown) and lastCheckIn the date of the last time ("" when never).
 */
public class CheckInListItem {

    private int id;
    private String title;
    private String subtitle;
    private int checkIns;
    private double latitude;
    private double longitude;
    private String distance;
    /**
     * A float so items can be ordered by it; setDistanceSort replaces only this value, and the
     * distance text is not recomputed from it.
     */
    private float distanceSort;
    private String lastCheckIn;
    private String description;
    private boolean checkedInToday;
    private boolean inRange;

    public CheckInListItem(int id, String title, String subtitle, int checkIns, double latitude, double longitude, String distance, float distanceSort, String lastCheckIn, String description, boolean checkedInToday, boolean inRange) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.checkIns = checkIns;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.distanceSort = distanceSort;
        this.lastCheckIn = lastCheckIn;
        this.description = description;
        this.checkedInToday = checkedInToday;
        this.inRange = inRange;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCheckIns() {
        return checkIns;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDistance() {
        return distance;
    }

    public float getDistanceSort() {
        return distanceSort;
    }

    /**
     * Changes the sort key alone, so an ordering by getDistanceSort can differ from what the
     * distance text shows until the item is rebuilt.
     */
    public void setDistanceSort(float distanceSort) {
        this.distanceSort = distanceSort;
    }

    public String getLastCheckIn() {
        return lastCheckIn;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCheckedInToday() {
        return checkedInToday;
    }

    /**
     * A check-in also counts as the last one.
     */
    public void setCheckedIn(String lastCheckIn) {
        this.checkedInToday = true;
        this.lastCheckIn = lastCheckIn;
        // The -1 for an unknown count stays -1, so for example 4 becomes 5, but -1 is never turned
        // into 0.
        if (checkIns >= 0)
            checkIns++;
    }

    public boolean isInRange() {
        return inRange;
    }
}
