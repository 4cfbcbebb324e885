/*
 * Orders summer region items by hours of sunshine in descending order, so a sort puts the sunniest
 * regions first. getInstance lazily creates a single shared comparator and returns it on every
 * call.
 */
package com.fenbevio.regions;

import java.util.Comparator;

/**
 * Compares two SummerRegionsListItem based on hours of sunshine.
 *
 */

public class SummerRegionsListComparatorSunshineHours implements Comparator<SummerRegionsListItem> {

	private static SummerRegionsListComparatorSunshineHours instance = null;
	
	@Override
	public int compare(SummerRegionsListItem summerRegionsListItem1, SummerRegionsListItem summerRegionsListItem2) {
		int sunshineHour1 = summerRegionsListItem1.getHoursOfSunshine();
		int sunshineHour2 = summerRegionsListItem2.getHoursOfSunshine();
		
		// Higher hours return -1. For example, 10 against 6 gives -1, so the item with 10 sorts
		// before the item with 6. Equal hours give 0 and leave the order to the sort.
		if (sunshineHour1 > sunshineHour2) {
			return -1;
		} else if (sunshineHour1 < sunshineHour2) {
			return 1;
		} else {
			return 0;
		}
	}

	public static SummerRegionsListComparatorSunshineHours getInstance() {
		if (instance == null) {
			instance = new SummerRegionsListComparatorSunshineHours();
		}
		return instance;
	}
	
}
