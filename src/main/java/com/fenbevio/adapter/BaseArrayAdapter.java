/*
 * Filters an ArrayAdapter's items by a case-insensitive substring of their toString(), keeping the
 * full list in objects and the shown list in filteredObjects. getCount, getItem and remove all
 * work on the shown list. The two fields start as the same list and become separate only after a
 * non-empty search publishes a list of its own; an empty search makes them the same again. The
 * finished flag goes false whenever getFilter is called and true once publishResults has swapped
 * the list.
 */
package com.fenbevio.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter whose filter keeps the items whose toString() contains the search text (ignoring
 * case). The given list stays untouched and is shown until a filter pass publishes its result.
 */
public class BaseArrayAdapter<T> extends ArrayAdapter<T> {

	private List<T> objects;
	private List<T> filteredObjects;
	private Filter filter;
	// Read by background threads that wait for a filtering pass to end.
	private volatile boolean finished = true;

	public BaseArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
		this.objects = objects;
		this.filteredObjects = objects;
	}

	// True when no filtering pass is pending
	public boolean isFinished() {
		return finished;
	}

	@Override
	public int getCount() {
		return filteredObjects.size();
	}

	@Override
	public T getItem(int position) {
		return filteredObjects.get(position);
	}

	@Override
	public void remove(T object) {
		// When a search has published its own list, the item must leave it as well, or getCount
		// and getItem would still show it; when both fields hold the same list, super.remove alone
		// is enough.
		if (filteredObjects != objects) {
			filteredObjects.remove(object);
		}
		super.remove(object);
	}

	// Callers call getFilter().filter(text), so a pass is pending from here until publishResults.
	@Override
	public Filter getFilter() {
		finished = false;
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<T> values;
					if (constraint == null || constraint.length() == 0) {
						values = objects;
					} else {
						String text = constraint.toString().toLowerCase();
						values = new ArrayList<T>();
						for (int i = 0; i < objects.size(); i++) {
							T object = objects.get(i);
							// The search text "Ab" becomes "ab" and so matches an item whose
							// toString() is "Cab".
							if (object.toString().toLowerCase().contains(text)) {
								values.add(object);
							}
						}
					}
					FilterResults results = new FilterResults();
					results.values = values;
					results.count = values.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					filteredObjects = (List<T>) results.values;
					notifyDataSetChanged();
					finished = true;
				}
			};
		}
		return filter;
	}
}
