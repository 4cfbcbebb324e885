/*
 * CoverPicture's back handling tries clearFocus first, then onBackPressed.
 */
package com.fenbevio.main;

/**
 * A tab fragment of CoverPicture with a search field: CoverPicture closes its keyboard and hands it
 * the back key while it is the active element.
 */
public interface FragmentInterface {

	void clearFocus();

	void onBackPressed();

}
