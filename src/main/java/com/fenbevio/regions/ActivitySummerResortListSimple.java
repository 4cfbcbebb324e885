/*
 * Shows the summer resort list screen: after the statistics base activity's setup it inflates the
 * summer resort list layout and configures the shared action bar.
 */
package com.fenbevio.regions;

import android.os.Bundle;

import com.fenbevio.dashoechste.R;
import com.fenbevio.statistics.ActivityStatistics;

/**
 * This activity shows a list of summer regions
 *
 */

public class ActivitySummerResortListSimple extends ActivityStatistics {

	private FragmentSummerResortListSimple fragmentSummerResortListSimple;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setContentView(R.layout.activity_summer_resort_list_simple);
		this.initializeActionBar(true, false);
    }

}
