/*
 * Used to sort friend lists newest update first, through one shared instance created lazily, since
 * the comparator holds no state.
 */
package com.branofen.friends;

import java.util.Comparator;

/**
 * Compares two FriendsListItem by the time of their last location update.
 *
 */

public class ComparatorLastLocationUpdate implements Comparator<FriendsListItem> {

	private static ComparatorLastLocationUpdate instance = null;
	
	/**
	 * Sorts in descending order, so the newest update comes first; friends without an update (0)
	 * come last.
	 */
	@Override
	public int compare(FriendsListItem friendsListItem1, FriendsListItem friendsListItem2) {
		long lastLocationUpdate1 = friendsListItem1.getLastLocationUpdateSort();
		long lastLocationUpdate2 = friendsListItem2.getLastLocationUpdateSort();
		
		// Relational tests are used instead of subtraction, because the difference of two long
		// values narrowed to an int could overflow and flip the sign.
		if (lastLocationUpdate1 > lastLocationUpdate2) {
			return -1;
		} else if (lastLocationUpdate1 < lastLocationUpdate2) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Created on first use and reused after that, so every sort gets the same object.
	 */
	public static ComparatorLastLocationUpdate getInstance() {
		if (instance == null) {
			instance = new ComparatorLastLocationUpdate();
		}
		return instance;
	}
	
}
