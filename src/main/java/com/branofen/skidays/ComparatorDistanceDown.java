/*
 * Orders SkiDaysListItem rows by the double distance-down sort key, longest first, using a single
 * comparator that getInstance() creates on first use and then hands out again.
 */
package com.branofen.skidays;

import java.util.Comparator;

/**
 * Compares two SkiDaysListItem by distance down.
 *
 */

public class ComparatorDistanceDown implements Comparator<SkiDaysListItem> {

	private static ComparatorDistanceDown instance = null;
	
	/**
	 * Sorts in descending order, so the largest value comes first.
	 */
	@Override
	public int compare(SkiDaysListItem skiDaysListItem1, SkiDaysListItem skiDaysListItem2) {
		double value1 = skiDaysListItem1.getDistanceDownSort();
		double value2 = skiDaysListItem2.getDistanceDownSort();
		
		// e.g. 12.5 against 7.0 returns -1, putting the 12.5 km day first; equal keys return 0.
		if (value1 > value2) {
			return -1;
		} else if (value1 < value2) {
			return 1;
		} else {
			return 0;
		}
	}

	public static ComparatorDistanceDown getInstance() {
		if (instance == null) {
			instance = new ComparatorDistanceDown();
		}
		return instance;
	}
	
}
