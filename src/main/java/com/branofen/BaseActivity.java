/*
 * Every screen built on this class registers one finish receiver in onCreate and drops it in
 * onDestroy, so the receiver lives as long as the activity. backPressed is set before the default
 * back handling runs, so subclasses and their tasks can read it afterwards.
 */
package com.branofen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Base of the tracker screens. It records a back press in backPressed, so that running tasks stop
 * showing results, and finishes on <package>.FINISH_ACTION, which a sign-out broadcasts.
 */
public class BaseActivity extends Activity {
	/**
	 * Stays true once set, because nothing in this class clears it.
	 */
	protected boolean backPressed = false;
	private BroadcastReceiver finishReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		finishReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}

		};
		// The filter matches the package name followed by .FINISH_ACTION, so the sender must build
		// the same string.
		registerReceiver(finishReceiver, new IntentFilter(getPackageName() + ".FINISH_ACTION"));
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver registered in onCreate must be removed here, otherwise the system reports
		// it as leaked by the destroyed activity.
		unregisterReceiver(finishReceiver);
	}

}
