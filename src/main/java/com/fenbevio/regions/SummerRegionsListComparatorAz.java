/*
 * Orders summer region items A to Z by name, ignoring case, through one lazily created shared
 * comparator.
 */
package com.fenbevio.regions;

import java.util.Comparator;

/**
 * Compares two SummerRegionsListItem based on their name, ignoring case.
 *
 */

public class SummerRegionsListComparatorAz implements Comparator<SummerRegionsListItem> {

	private static SummerRegionsListComparatorAz instance = null;
	
	@Override
	public int compare(SummerRegionsListItem summerRegionsListItem1, SummerRegionsListItem summerRegionsListItem2) {
		// Names that differ only in case compare as 0, so their order is left to the sort.
		return summerRegionsListItem1.getName().compareToIgnoreCase(summerRegionsListItem2.getName());
	}

	public static SummerRegionsListComparatorAz getInstance() {
		if (instance == null) {
			instance = new SummerRegionsListComparatorAz();
		}
		return instance;
	}
	
}
