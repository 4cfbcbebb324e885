/*
 * Orders SkiDaysListItemSharedLibrary rows by the double returned from getValue1(), largest first,
 * through a single comparator that getInstance() creates lazily and then keeps returning.
 */
package com.branofen.skidays;

import java.util.Comparator;

/**
 * Compares two SkiDaysListItemSharedLibrary by first value.
 *
 */

public class ComparatorValue1 implements Comparator<SkiDaysListItemSharedLibrary> {

	private static ComparatorValue1 instance = null;
	
	/**
	 * Sorts in descending order, so the largest value comes first.
	 */
	@Override
	public int compare(SkiDaysListItemSharedLibrary skiDaysListItemSharedLibrary1, SkiDaysListItemSharedLibrary skiDaysListItemSharedLibrary2) {
		double value1 = skiDaysListItemSharedLibrary1.getValue1();
		double value2 = skiDaysListItemSharedLibrary2.getValue1();
		
		// e.g. 3.5 against 2.0 returns -1, so the 3.5 row comes first; equal values return 0 and
		// keep no defined order.
		if (value1 > value2) {
			return -1;
		} else if (value1 < value2) {
			return 1;
		} else {
			return 0;
		}
	}

	public static ComparatorValue1 getInstance() {
		if (instance == null) {
			instance = new ComparatorValue1();
		}
		return instance;
	}
	
}
