package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps Android API v1 class of the same name: the Activity that hosts a
 * MapView (a plain Activity here).
 */
public abstract class MapActivity extends Activity {
}
