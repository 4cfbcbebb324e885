/*
 * Orders SkiDaysListItem rows by their integer altitude-down sort key, largest first, through one
 * comparator created lazily and then reused by getInstance().
 */
package com.branofen.skidays;

import java.util.Comparator;

/**
 * Compares two SkiDaysListItem by altitude down.
 *
 */

public class ComparatorAltitudeDown implements Comparator<SkiDaysListItem> {

	private static ComparatorAltitudeDown instance = null;
	
	/**
	 * Sorts in descending order, so the largest value comes first.
	 */
	@Override
	public int compare(SkiDaysListItem skiDaysListItem1, SkiDaysListItem skiDaysListItem2) {
		int value1 = skiDaysListItem1.getAltitudeDownSort();
		int value2 = skiDaysListItem2.getAltitudeDownSort();
		
		// Explicit comparisons rather than subtraction; e.g. 800 against 500 returns -1, so the
		// 800 m day sorts ahead, and equal keys return 0.
		if (value1 > value2) {
			return -1;
		} else if (value1 < value2) {
			return 1;
		} else {
			return 0;
		}
	}

	public static ComparatorAltitudeDown getInstance() {
		if (instance == null) {
			instance = new ComparatorAltitudeDown();
		}
		return instance;
	}
	
}
