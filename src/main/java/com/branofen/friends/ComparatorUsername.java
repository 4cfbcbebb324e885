/*
 * Orders friends alphabetically by username with case ignored, through one shared instance created
 * lazily.
 */
package com.branofen.friends;

import java.util.Comparator;

/**
 * Compares two FriendsListItem by username, ignoring case.
 *
 */

public class ComparatorUsername implements Comparator<FriendsListItem> {

	private static ComparatorUsername instance = null;
	
	@Override
	public int compare(FriendsListItem friendsListItem1, FriendsListItem friendsListItem2) {
		// Names such as "anna" and "Anna" compare as 0. A null username makes this call throw.
		return friendsListItem1.getUsername().compareToIgnoreCase(friendsListItem2.getUsername());
	}

	public static ComparatorUsername getInstance() {
		if (instance == null) {
			instance = new ComparatorUsername();
		}
		return instance;
	}
	
}
