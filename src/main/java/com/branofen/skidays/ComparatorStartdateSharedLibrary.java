/*
 * Orders SkiDaysListItemSharedLibrary rows by the long start-date sort key, largest first, so the
 * newest day leads; getInstance() creates the comparator on first use and returns that same object
 * afterwards.
 */
package com.branofen.skidays;

import java.util.Comparator;

/**
 * Compares two SkiDaysListItemSharedLibrary by start date.
 *
 */

public class ComparatorStartdateSharedLibrary implements Comparator<SkiDaysListItemSharedLibrary> {

	private static ComparatorStartdateSharedLibrary instance = null;
	
	/**
	 * Sorts in descending order: the newest day first.
	 */
	@Override
	public int compare(SkiDaysListItemSharedLibrary skiDaysListItemSharedLibrary1, SkiDaysListItemSharedLibrary skiDaysListItemSharedLibrary2) {
		long value1 = skiDaysListItemSharedLibrary1.getStartdateSort();
		long value2 = skiDaysListItemSharedLibrary2.getStartdateSort();
		
		// A larger key returns -1 and therefore sorts earlier; e.g. 2000 against 1000 gives -1,
		// and equal keys give 0.
		if (value1 > value2) {
			return -1;
		} else if (value1 < value2) {
			return 1;
		} else {
			return 0;
		}
	}

	public static ComparatorStartdateSharedLibrary getInstance() {
		if (instance == null) {
			instance = new ComparatorStartdateSharedLibrary();
		}
		return instance;
	}
	
}
