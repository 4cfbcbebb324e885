/*
 * Orders SkiDaysListItemSharedLibrary rows alphabetically by resort name, ignoring case, through
 * one comparator that getInstance() creates on the first call and returns on every later one.
 */
package com.branofen.skidays;

import java.util.Comparator;

/**
 * Compares two SkiDaysListItemSharedLibrary by resort name.
 *
 */

public class ComparatorResortNameSharedLibrary implements Comparator<SkiDaysListItemSharedLibrary> {

	private static ComparatorResortNameSharedLibrary instance = null;
	
	/**
	 * Sorts by name from A to Z, ignoring case.
	 */
	@Override
	public int compare(SkiDaysListItemSharedLibrary skiDaysListItemSharedLibrary1, SkiDaysListItemSharedLibrary skiDaysListItemSharedLibrary2) {
		// Names differing only in case compare as 0, so their relative order is left to the
		// sorting algorithm.
		return skiDaysListItemSharedLibrary1.getResortName().compareToIgnoreCase(skiDaysListItemSharedLibrary2.getResortName());
	}

	public static ComparatorResortNameSharedLibrary getInstance() {
		if (instance == null) {
			instance = new ComparatorResortNameSharedLibrary();
		}
		return instance;
	}
	
}
