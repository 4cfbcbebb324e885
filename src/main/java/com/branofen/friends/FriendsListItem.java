/*
 * Holds one friend entry's profile, coordinates and display strings, plus an avatar image that is
 * attached after construction. Every field except the two image fields is set only in the
 * constructor and is read-only afterwards. The image is tracked by two separate values:
 * setImageDataLoaded marks that loading has finished, while imageData may still be null, and
 * FriendsListAdapter responds to that case by hiding the icon.
 */
package com.branofen.friends;

/**
 * Class to hold all the data for one item (user entry) in the friends list.
 */

public class FriendsListItem
{
    private int id;
    private String username;
    private String imageUrl;
    /**
     * Stays null until setImageData is called. A null value together with imageDataLoaded set to
     * true means loading finished with no image.
     */
    private byte[] imageData = null;
    /**
     * Once setImageDataLoaded sets this to true, nothing in the class sets it back to false.
     */
    private boolean imageDataLoaded = false;
    private double latitude;
    private double longitude;
    private String lastLocationUpdate;
    /**
     * A separate numeric value stored alongside the display string lastLocationUpdate; nothing in
     * this class derives one from the other.
     */
    private long lastLocationUpdateSort;
    private String distance;
    private String type;
    private String firstname;
    private String lastname;

    public FriendsListItem(int id, String username, String imageUrl, double latitude, double longitude, String lastLocationUpdate, long lastLocationUpdateSort, String distance, String type, String firstname, String lastname)
    {
        this.id = id;
        this.username = username;
        this.imageUrl = imageUrl;
        this.latitude = latitude;
        this.longitude = longitude;
        this.lastLocationUpdate = lastLocationUpdate;
        this.lastLocationUpdateSort = lastLocationUpdateSort;
        this.distance = distance;
        this.type = type;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    public int getId()
    {
        return id;
    }

    public String getUsername()
    {
        return username;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getLastLocationUpdate()
    {
        return lastLocationUpdate;
    }

    public long getLastLocationUpdateSort()
    {
        return lastLocationUpdateSort;
    }

    public String getDistance()
    {
        return distance;
    }

    public String getType()
    {
        return type;
    }

    public String getFirstname()
    {
        return firstname;
    }

    public String getLastname()
    {
        return lastname;
    }

    public byte[] getImageData()
    {
        return imageData;
    }

    public boolean isImageLoaded()
    {
        return imageDataLoaded;
    }

    public void setImageData(byte[] imageData)
    {
        this.imageData = imageData;
    }

    public void setImageDataLoaded()
    {
        this.imageDataLoaded = true;
    }

    @Override
    public String toString()
    {
        // This string is also what FriendsListAdapter's filter matches against. Java concatenation
        // turns a null name part into the word "null" inside the result.
        return this.username + " " + this.firstname + " " + this.lastname;
    }
}
