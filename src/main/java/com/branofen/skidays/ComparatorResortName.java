/*
 * Orders SkiDaysListItem rows alphabetically by resort name regardless of case, through one
 * comparator shared via getInstance().
 */
package com.branofen.skidays;

import java.util.Comparator;

/**
 * Compares two SkiDaysListItem by resort name.
 *
 */

public class ComparatorResortName implements Comparator<SkiDaysListItem> {

	private static ComparatorResortName instance = null;
	
	/**
	 * Sorts by name from A to Z, ignoring case.
	 */
	@Override
	public int compare(SkiDaysListItem skiDaysListItem1, SkiDaysListItem skiDaysListItem2) {
		// compareToIgnoreCase makes "alpbach" and "Alpbach" equal (0); the first item's name must
		// not be null.
		return skiDaysListItem1.getResortName().compareToIgnoreCase(skiDaysListItem2.getResortName());
	}

	public static ComparatorResortName getInstance() {
		if (instance == null) {
			instance = new ComparatorResortName();
		}
		return instance;
	}
	
}
