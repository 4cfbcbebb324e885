/*
 * Base activity that drops the window title and, when asked, wraps the content view already set in
 * a vertical layout under an inflated action bar with a title, an optional logo, a back button and
 * a search field. Subclasses call initializeActionBar after setContentView and call showButtons
 * once their content is ready. They override performSearch, which runs on every text change after
 * lastSearch has been updated. Resource booleans decide whether the bar is hidden, whether the
 * title is centred and whether the logo is shown.
 */
package com.fenbevio.actionbar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;

/**
 * Base of the app's screens: puts the action bar (layout action_bar) above the content view, with
 * the title, the optional icon, a back button and a search field.
 */
public abstract class ActivityActionBar extends FragmentActivity {

	/**
	 * The text of the search field, set before each performSearch().
	 */
	protected String lastSearch = "";
	/**
	 * Kept so that showButtons knows whether there is a search bar to reveal.
	 */
	private boolean search = false;
	private View actionBar;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// requestWindowFeature has to be called before any content is added, which is why it runs
		// in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * The platform inflater hands fragment tags to the platform fragments; they are support
	 * fragments here.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) return onCreateView(name, context, attrs);
		return super.onCreateView(parent, name, context, attrs);
	}

	/**
	 * Call after setContentView. backButton shows a back arrow that acts as the back key; search
	 * adds a search field, shown by showButtons() once the content has loaded.
	 */
	public void initializeActionBar(boolean backButton, boolean search) {
		this.search = search;

		// the content view moves below the action bar
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		// The first child is the layout that setContentView placed in android.R.id.content; it is
		// detached so it can be re-parented below the bar.
		View view = content.getChildAt(0);
		content.removeView(view);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		actionBar = getLayoutInflater().inflate(R.layout.action_bar, linearLayout, false);
		linearLayout.addView(actionBar);
		// Height 0 with weight 1 gives the content all the space left below the bar.
		linearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		content.addView(linearLayout);

		if (getResources().getBoolean(R.bool.hide_action_bar)) {
			// A hidden bar is still fully built, so the lookups and listeners below keep working.
			actionBar.setVisibility(View.GONE);
		}

		TextView textViewTitle = (TextView) actionBar.findViewById(R.id.textViewActionBarTitle);
		// Uses the activity's current title, its label unless setTitle was called before.
		textViewTitle.setText(getTitle());
		if (getResources().getBoolean(R.bool.action_bar_title_center)) {
			textViewTitle.setGravity(Gravity.CENTER);
		}

		if (getResources().getBoolean(R.bool.action_bar_icon)) {
			actionBar.findViewById(R.id.imageViewLogo).setVisibility(View.VISIBLE);
		}

		if (backButton) {
			View frameLayoutBack = actionBar.findViewById(R.id.frameLayoutBack);
			frameLayoutBack.setVisibility(View.VISIBLE);
			frameLayoutBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Takes the same path as the hardware back key, so any override of
					// onBackPressed applies.
					onBackPressed();
				}
			});
		}

		if (search) {
			((EditText) actionBar.findViewById(R.id.editTextSearch)).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Set before performSearch so the override reads the current text; this fires
					// on each change, deletions included.
					lastSearch = s.toString();
					performSearch();
				}

				public void afterTextChanged(Editable s) {
				}
			});
		}
	}

	/**
	 * Shows the search field, if the action bar has one; called when the content is there.
	 */
	protected void showButtons() {
		// Without search, the search frame stays hidden.
		if (search) {
			actionBar.findViewById(R.id.frameLayoutSearchBar).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Filters the content by lastSearch; screens with a search field override it.
	 */
	protected void performSearch() {
	}

	/**
	 * The next return to this screen does not count as a new statistics session.
	 */
	public abstract void setIgnoreOnRestartForCount();
}
