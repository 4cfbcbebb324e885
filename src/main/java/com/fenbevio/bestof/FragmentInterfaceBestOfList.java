/*
 * Four callbacks that take no arguments and return nothing; the implementing fragment decides what
 * each one does.
 */
package com.fenbevio.bestof;

/**
 * A tab fragment of CoverPicture with a list and a map: CoverPicture tells it when its map is shown
 * or hidden and asks it to set the ViewPager's swiping.
 */
public interface FragmentInterfaceBestOfList {

	void mapIsVisible();

	void showMap();

	void hideMap();

	void setSwipeable();

}
