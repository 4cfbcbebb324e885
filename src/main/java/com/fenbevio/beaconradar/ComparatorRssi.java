/*
 * Swapping the arguments to Integer.compare sorts in descending order, so rssi -40 comes before
 * -70; getInstance creates the shared comparator on its first call.
 */
package com.fenbevio.beaconradar;

import java.util.Comparator;

/**
 * Compares two BeaconRadarItem based on their rssi, strongest signal first.
 *
 */

public class ComparatorRssi implements Comparator<BeaconRadarItem> {

	private static ComparatorRssi instance = null;

	@Override
	public int compare(BeaconRadarItem beaconRadarItem1, BeaconRadarItem beaconRadarItem2) {
		return Integer.compare(beaconRadarItem2.getRssi(), beaconRadarItem1.getRssi());
	}

	public static ComparatorRssi getInstance() {
		if (instance == null) {
			instance = new ComparatorRssi();
		}
		return instance;
	}

}
