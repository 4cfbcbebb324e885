/*
 * CoverPicture calls refresh only when an email username is stored.
 */
package com.fenbevio.main;

/**
 * The tracker summary tab as CoverPicture knows it: reloaded when the user comes back signed in.
 */
public interface FragmentInterfaceTrackerSummary {

	public void refresh();
}
