/*
 * Orders SkiDaysListItem rows by the double max-speed sort key, fastest first, using one
 * comparator created lazily and reused through getInstance().
 */
package com.branofen.skidays;

import java.util.Comparator;

/**
 * Compares two SkiDaysListItem by max speed.
 *
 */

public class ComparatorSpeedMax implements Comparator<SkiDaysListItem> {

	private static ComparatorSpeedMax instance = null;
	
	/**
	 * Sorts in descending order, so the largest value comes first.
	 */
	@Override
	public int compare(SkiDaysListItem skiDaysListItem1, SkiDaysListItem skiDaysListItem2) {
		double value1 = skiDaysListItem1.getSpeedMaxSort();
		double value2 = skiDaysListItem2.getSpeedMaxSort();
		
		// e.g. 72.4 against 65.0 returns -1, so the 72.4 km/h day is listed first; equal speeds
		// return 0.
		if (value1 > value2) {
			return -1;
		} else if (value1 < value2) {
			return 1;
		} else {
			return 0;
		}
	}

	public static ComparatorSpeedMax getInstance() {
		if (instance == null) {
			instance = new ComparatorSpeedMax();
		}
		return instance;
	}
	
}
