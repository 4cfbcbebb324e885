/*
 * Wraps the support pager with a flag that, when false, makes it ignore touch, so it neither takes
 * over its children's drags nor scrolls itself. setCurrentItem still changes pages.
 */
package com.fenbevio.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The start screen's pager; swiping between the tabs can be turned off, e.g. while a tab shows a
 * map that needs the drag gestures.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	private boolean swipeable = true;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// False leaves the whole gesture to the child view, for example a drag on a map.
		return swipeable && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return swipeable && super.onTouchEvent(event);
	}
}
