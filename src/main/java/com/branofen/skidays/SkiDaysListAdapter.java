/*
 * Turns SkiDaysListItem rows into views of the single row layout it_ski_days_list_row, which holds
 * three blocks: default, unsent and divider. getView shows exactly one block per item and hides
 * the other two, because a recycled view keeps whatever visibility the previous item set. The
 * unsent and divider flags together choose the block.
 */
package com.branofen.skidays;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import fenbevio.branofen.R;

import java.util.List;

/**
 * Binds the standalone list to one row layout. Each row is a ski day, an unsent ski day or a
 * divider, and shows only its own block.
 */
public class SkiDaysListAdapter extends ArrayAdapter<SkiDaysListItem> {
	/**
	 * Created once from the constructor's context and reused for every inflate.
	 */
	private LayoutInflater layoutInflater;

	public SkiDaysListAdapter(Context context, List<SkiDaysListItem> objects) {
		// Resource id 0 is passed because getView inflates the row itself and never relies on
		// ArrayAdapter's own view building.
		super(context, 0, objects);

		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// A recycled convertView is reused as it is, so every visibility below has to be set on
		// each call.
		if (view == null) {
			view = layoutInflater.inflate(R.layout.it_ski_days_list_row, null);
		}

		SkiDaysListItem skiDaysListItem = getItem(position);

		// The divider check sits inside the unsent branch: an item is drawn as a divider only when
		// unsent is also true, and an item that is not unsent always gets the default block.
		if (!skiDaysListItem.isUnsent()) {
			view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.GONE);
			view.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);
			view.findViewById(R.id.frameLayoutDefault).setVisibility(View.VISIBLE);

			((TextView) view.findViewById(R.id.textViewResortName)).setText(skiDaysListItem.getResortName());
			((TextView) view.findViewById(R.id.textViewStartdate)).setText(skiDaysListItem.getStartdate());

			// The values are shown once the geometry is processed, until then "in progress".
			if (skiDaysListItem.isGeometryProcessed()) {
				// Both views are set in each branch, so a recycled row never shows the values and
				// the note together.
				view.findViewById(R.id.textViewInProgress).setVisibility(View.GONE);
				view.findViewById(R.id.linearLayoutValues).setVisibility(View.VISIBLE);

				((TextView) view.findViewById(R.id.textViewDistanceDown)).setText(skiDaysListItem.getDistanceDown());
				((TextView) view.findViewById(R.id.textViewAltitudeDown)).setText(skiDaysListItem.getAltitudeDown());
				((TextView) view.findViewById(R.id.textViewSpeedMax)).setText(skiDaysListItem.getSpeedMax());
			}
			else {
				view.findViewById(R.id.linearLayoutValues).setVisibility(View.GONE);
				view.findViewById(R.id.textViewInProgress).setVisibility(View.VISIBLE);
			}

			// The photo marker is set in both directions, so a reused row does not keep an earlier
			// item's icon.
			if (skiDaysListItem.hasPhotos()) {
				view.findViewById(R.id.imageViewPhoto).setVisibility(View.VISIBLE);
			}
			else {
				view.findViewById(R.id.imageViewPhoto).setVisibility(View.GONE);
			}
		}
		else if (!skiDaysListItem.isDivider()) {
			view.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);
			view.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);
			// Only the start date is filled for an unsent row; the distance, altitude and speed
			// texts are not read.
			view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.VISIBLE);

			((TextView) view.findViewById(R.id.textViewStartdateUnsent)).setText(skiDaysListItem.getStartdate());
		}
		else {
			view.findViewById(R.id.frameLayoutDefault).setVisibility(View.GONE);
			view.findViewById(R.id.frameLayoutUnsent).setVisibility(View.GONE);
			FrameLayout frameLayoutDivider = (FrameLayout) view.findViewById(R.id.frameLayoutDivider);
			frameLayoutDivider.setVisibility(View.VISIBLE);

			// A divider with a name is a heading, a nameless one a transparent spacer.
			TextView textViewDivider = (TextView) view.findViewById(R.id.textViewText);
			// A divider's resortName must not be null, since its length is read here; an empty
			// name selects the spacer.
			if (skiDaysListItem.getResortName().length() != 0) {
				textViewDivider.setText(skiDaysListItem.getResortName());
				textViewDivider.setVisibility(View.VISIBLE);
				// Headings get the normal list-item background back, because a reused spacer row
				// may have been made transparent.
				frameLayoutDivider.setBackgroundResource(R.drawable.list_item_normal);
			}
			else {
				textViewDivider.setVisibility(View.GONE);
				frameLayoutDivider.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		return view;
	}
}
