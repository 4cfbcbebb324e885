/*
 * Orders summer region items by distance, nearest first, through one lazily created shared
 * comparator.
 */
package com.fenbevio.regions;

import java.util.Comparator;

/**
 * Compares two SummerRegionsListItem based on their distance, nearest first.
 *
 */

public class SummerRegionsListComparatorDistance implements Comparator<SummerRegionsListItem> {

	private static SummerRegionsListComparatorDistance instance = null;
	
	@Override
	public int compare(SummerRegionsListItem summerRegionsListItem1, SummerRegionsListItem summerRegionsListItem2) {
		// Float.compare gives a total order: NaN sorts after every number and -0.0 before 0.0.
		return Float.compare(summerRegionsListItem1.getDistance(), summerRegionsListItem2.getDistance());
	}

	public static SummerRegionsListComparatorDistance getInstance() {
		if (instance == null) {
			instance = new SummerRegionsListComparatorDistance();
		}
		return instance;
	}
	
}
