/*
 * Lets a search field react to the back key while the soft keyboard still holds focus. onKeyPreIme
 * sees the key before the input method does and passes it to the fragment set through setFragment.
 */
package com.fenbevio.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Search field of a tab fragment: back, while the keyboard is open, closes the search through the
 * fragment.
 */
public class EditTextSearchBar extends EditText {

	private FragmentInterface fragment;

	public EditTextSearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFragment(FragmentInterface fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key release counts, so one press calls clearFocus once; without a fragment the
		// key passes through unchanged.
		if (fragment != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			fragment.clearFocus();
		}
		// The key is still passed on, so the input method handles it as usual.
		return super.onKeyPreIme(keyCode, event);
	}

}
