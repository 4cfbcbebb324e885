/*
 * Gives map screens the same finish-on-broadcast and back-press flag as BaseActivity, with one
 * opt-out: the receiver is created only when exception is false at the moment onCreate runs.
 * Otherwise finishReceiver stays null, which is why onDestroy checks it before unregistering.
 */
package com.branofen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.maps.MapActivity;

/**
 * Base of the tracker screens that show a map (layout id mapView). Like BaseActivity it records a
 * back press in backPressed, so that running tasks stop showing results, and finishes on
 * <package>.FINISH_ACTION, which a sign-out broadcasts. A subclass that sets exception before
 * super.onCreate keeps running after a sign-out.
 */
public class BaseMapActivity extends MapActivity {
	protected boolean backPressed = false;
	/**
	 * Read only once, in onCreate, so setting it later does not change whether the receiver is
	 * registered.
	 */
	protected boolean exception = false;
	private BroadcastReceiver finishReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!exception) {
			finishReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					finish();
				}

			};
			registerReceiver(finishReceiver,
					new IntentFilter(getPackageName() + ".FINISH_ACTION"));
		}
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Null when exception was set, since nothing was registered then and unregistering would
		// throw.
		if (finishReceiver != null)
			unregisterReceiver(finishReceiver);
	}

}
