/*
 * Sets the activity_grid layout and calls initializeActionBar(true, false). Nothing else happens
 * here, because the grid's content comes from the fragment in the layout.
 */
package com.fenbevio.grid;

import android.os.Bundle;

import com.fenbevio.dashoechste.R;
import com.fenbevio.statistics.ActivityStatistics;

/**
 * A grid menu as a screen of its own (types "grid" and "grid2"): the layout holds a FragmentGrid,
 * which reads "type" and "url" from this activity's extras.
 */
public class ActivityGrid extends ActivityStatistics {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_grid);
		initializeActionBar(true, false);
	}
}
