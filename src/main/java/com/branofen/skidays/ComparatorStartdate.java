/*
 * Orders SkiDaysListItem rows by their long start-date sort key, largest (newest) first, through
 * one comparator shared via getInstance().
 */
package com.branofen.skidays;

import java.util.Comparator;

/**
 * Compares two SkiDaysListItem by start date.
 *
 */

public class ComparatorStartdate implements Comparator<SkiDaysListItem> {

	private static ComparatorStartdate instance = null;
	
	/**
	 * Sorts in descending order: the newest day first.
	 */
	@Override
	public int compare(SkiDaysListItem skiDaysListItem1, SkiDaysListItem skiDaysListItem2) {
		long value1 = skiDaysListItem1.getStartdateSort();
		long value2 = skiDaysListItem2.getStartdateSort();
		
		// Compared with > and < because subtracting two longs and casting to int could flip the
		// sign.
		if (value1 > value2) {
			return -1;
		} else if (value1 < value2) {
			return 1;
		} else {
			return 0;
		}
	}

	public static ComparatorStartdate getInstance() {
		if (instance == null) {
			instance = new ComparatorStartdate();
		}
		return instance;
	}
	
}
