package com.fenbevio.bestof;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of the list screens' layouts.
 */
public class NiceSupportMapFragment extends SupportMapFragment {

}
