/*
 * Carries one map element's data: text fields, a type and url, two colour ints, an icon, a number
 * string, an x/y position and line-drawing settings. All values are fixed by the constructor and
 * exposed only through getters, with no setters and no checks on any value.
 */
package com.fenbevio.mapgps2;

import java.util.List;

public class Element {
    private String title;
    private String subTitle;
    private String type;
    private String url;
    private int statusColor;
    private int defaultColor;
    private int icon;
    private String number;
    private int x;
    private int y;
    /**
     * Nested lists of Float values, stored and returned as the same list object the caller passed
     * in.
     */
    private List<List<Float>> lineStrings;
    private int lineWidth;
    private boolean lineArrow;
    private int lineArrowFrequency;

    /**
     * Assigns all fourteen arguments in order to their fields, accepting nulls, negative numbers
     * and empty lists without checks.
     */
    public Element(String title, String subTitle, String type, String url, int statusColor,
                   int defaultColor, int icon, String number, int x, int y, List<List<Float>> lineStrings, int lineWidth, boolean lineArrow, int lineArrowFrequency) {
        this.title = title;
        this.subTitle = subTitle;
        this.type = type;
        this.url = url;
        this.statusColor = statusColor;
        this.defaultColor = defaultColor;
        this.icon = icon;
        this.number = number;
        this.x = x;
        this.y = y;
        this.lineStrings = lineStrings;
        this.lineWidth = lineWidth;
        this.lineArrow = lineArrow;
        this.lineArrowFrequency = lineArrowFrequency;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getStatusColor() {
        return statusColor;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public int getIcon() {
        return icon;
    }

    public String getNumber() {
        return number;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public List<List<Float>> getLineStrings() {
        return lineStrings;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Uses a get prefix rather than is for the boolean, so callers must call getLineArrow.
     */
    public boolean getLineArrow() {
        return lineArrow;
    }

    public int getLineArrowFrequency() {
        return lineArrowFrequency;
    }
}
