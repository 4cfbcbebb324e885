/*
 * Holds one category's title, icon value, style string and list of Element objects. The
 * constructor stores each value as passed and the getters return them unchanged, so the list is
 * shared, not copied.
 */
package com.fenbevio.mapgps2;

import java.util.List;

public class Category {
    private String title;
    private int icon;
    private List<Element> elements;
    private String style;

    public Category(String title, int icon, List<Element> elements, String style) {
        this.title = title;
        this.icon = icon;
        this.elements = elements;
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public List<Element> getElements() {
        return elements;
    }

    public String getStyle() {
        return style;
    }
}
