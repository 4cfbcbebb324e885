/*
 * Wraps the adapter in HeaderAdapter, which shifts every wrapped position by getNumColumns().
 * Position 0 returns the header frame, the rest of the first row returns filler views as tall as
 * the header, and later positions map back to the wrapped adapter. Data set observers go straight
 * to the wrapped adapter, so its changes refresh the grid.
 */
package com.fenbevio.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView with a header that scrolls with the items. The header takes the first row over its
 * full width: positions 0 to getNumColumns()-1 are the header and empty cells beside it, so the
 * adapter's items start at position getNumColumns(). Call addHeaderView before setAdapter.
 */
public class HeaderGridView extends GridView {

	/**
	 * Stays null until addHeaderView is called; setAdapter wraps the adapter only when this is
	 * set.
	 */
	private FrameLayout frameLayoutHeader;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View view) {
		// the header is measured with the grid's full width, not a column's
		frameLayoutHeader = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// With a grid 1080 pixels wide and 16 pixels of padding on each side, the header
				// is measured at exactly 1048 wide.
				int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		frameLayoutHeader.addView(view);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(frameLayoutHeader == null ? adapter : new HeaderAdapter(adapter));
	}

	/**
	 * Puts the header row in front of the wrapped adapter's items.
	 */
	private class HeaderAdapter extends BaseAdapter {

		private ListAdapter adapter;

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		public int getCount() {
			// With 3 columns and 10 items the count is 13, and positions 3 to 12 are items 0 to 9.
			return getNumColumns() + adapter.getCount();
		}

		public Object getItem(int position) {
			return position < getNumColumns() ? null : adapter.getItem(position - getNumColumns());
		}

		public long getItemId(int position) {
			return position < getNumColumns() ? -1 : adapter.getItemId(position - getNumColumns());
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Must be false, because the header and filler positions are disabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= getNumColumns() && adapter.isEnabled(position - getNumColumns());
		}

		@Override
		public int getViewTypeCount() {
			// The header and the fillers take the two types after the wrapped adapter's types.
			// With one wrapped type, items are type 0, the header is 1 and the fillers are 2.
			return adapter.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) return adapter.getViewTypeCount();
			if (position < getNumColumns()) return adapter.getViewTypeCount() + 1;
			return adapter.getItemViewType(position - getNumColumns());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The same header frame is returned every time, whatever convertView holds.
			if (position == 0) return frameLayoutHeader;
			if (position < getNumColumns()) {
				// an empty cell as high as the header, so the next row starts below it
				return new View(getContext()) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), frameLayoutHeader.getMeasuredHeight());
					}
				};
			}
			return adapter.getView(position - getNumColumns(), convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
