/*
 * Binds friend entries to list rows and narrows the shown entries by a text query. The adapter
 * keeps two list references: origFriendsList is the full data given at construction, and
 * friendsList is the current selection that getCount, getItem and getItemId read. getFilter hands
 * out one lazily created FilterCustom. Its performFiltering builds a match list from
 * origFriendsList, and its publishResults swaps that list into friendsList and notifies the list
 * view. getView reads the item at a position from friendsList and shows or hides the location,
 * name and icon views depending on which fields are non-empty.
 */
package com.branofen.friends;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import fenbevio.branofen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter for the friends list.
 */

public class FriendsListAdapter extends ArrayAdapter<FriendsListItem> implements Filterable
{
    private LayoutInflater layoutInflater;
    /**
     * Current rows. This starts as the same reference as origFriendsList and is replaced by
     * publishResults with each filter result.
     */
    private List<FriendsListItem> friendsList;
    /**
     * Unfiltered source list that every filter pass reads, so each new query is matched against
     * all entries and not against the previous result.
     */
    private List<FriendsListItem> origFriendsList;
    private Filter filterCustom;

    public FriendsListAdapter(Context context, List<FriendsListItem> data)
    {
        super(context, 0, data);
        this.layoutInflater = LayoutInflater.from(context);
        this.friendsList = data;
        this.origFriendsList = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflate the custom layout
        View rowView = convertView;
        // A recycled row is reused as is, so each step below sets both content and visibility;
        // otherwise a row could keep values from the item it showed before.
        if (rowView == null)
        {
            rowView = this.layoutInflater.inflate(R.layout.it_friends_list_row, null);
        }

        // Get data item for the current position
        FriendsListItem item = getItem(position);

        // Set username
        TextView textView = rowView.findViewById(R.id.textViewUsername);
        textView.setText(item.getUsername());

        // Set last location update
        textView = rowView.findViewById(R.id.textViewLastLocationUpdate);
        textView.setText(item.getLastLocationUpdate());
        // The distance is appended only when both strings are non-empty. For example, an update of
        // "5 min ago" and a distance of "2 km" give "5 min ago (2 km)". With an empty update
        // string the view is hidden even if a distance exists.
        if (item.getLastLocationUpdate().length() != 0 && item.getDistance().length() != 0)
        {
            textView.setText(item.getLastLocationUpdate() + " (" + item.getDistance() + ")");
            textView.setVisibility(View.VISIBLE);
        }
        else if (item.getLastLocationUpdate().length() != 0)
        {
            textView.setText(item.getLastLocationUpdate());
            textView.setVisibility(View.VISIBLE);
        }
        else
        {
            textView.setVisibility(View.GONE);
        }

        // Set first and last name
        textView = rowView.findViewById(R.id.textViewFirstLastname);
        // This step is skipped when the inflated row has no such view. When the view exists, the
        // full name appears only if both first and last name are non-empty.
        if (textView != null)
        {
            if (item.getFirstname().length() != 0 && item.getLastname().length() != 0)
            {
                textView.setText(item.getFirstname() + " " + item.getLastname());
                textView.setVisibility(View.VISIBLE);
            }
            else
            {
                textView.setVisibility(View.GONE);
            }
        }

        // Set icon
        ImageView imageView = rowView.findViewById(R.id.imageViewIcon);
        // The icon has three states: not yet loaded keeps its space with INVISIBLE, loaded with
        // bytes decodes and shows them, and loaded without bytes removes the icon with GONE.
        if(item.isImageLoaded())
        {
            if(item.getImageData() != null)
            {
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(item.getImageData(), 0, item.getImageData().length));
                imageView.setVisibility(View.VISIBLE);
            }
            else
            {
                imageView.setVisibility(View.GONE);
            }
        }
        else
        {
            imageView.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    @Override
    public int getCount()
    {
        return this.friendsList.size();
    }

    @Override
    public FriendsListItem getItem(int position)
    {
        return this.friendsList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // FriendsListItem does not override hashCode, so this id follows object identity rather
        // than the item's id field.
        return this.friendsList.get(position).hashCode();
    }

    @Override
    public Filter getFilter()
    {
        // Created on the first request and reused afterwards, so every caller shares one filter
        // instance.
        if(this.filterCustom == null)
        {
            this.filterCustom = new FriendsListAdapter.FilterCustom();
        }

        return this.filterCustom;
    }

    private class FilterCustom extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults filterResults = new FilterResults();
            // A null or empty query yields the full original list.
            if (constraint != null && constraint.length() != 0)
            {
                List<FriendsListItem> nFriendsList = new ArrayList<>();
                for (FriendsListItem f: origFriendsList)
                {
                    // Case-insensitive substring match on toString, which joins username, first
                    // name and last name with spaces. For example, the query "ann" matches an item
                    // whose toString is "user1 Ann Example".
                    if (f.toString().toLowerCase().contains(constraint.toString().toLowerCase()))
                    {
                        nFriendsList.add(f);
                    }
                }

                filterResults.values = nFriendsList;
                filterResults.count = nFriendsList.size();
            }
            else
            {
                filterResults.values = origFriendsList;
                filterResults.count = origFriendsList.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The result list replaces friendsList, so getCount and getItem now read the filtered
            // entries.
            friendsList = (List<FriendsListItem>)results.values;
            // An empty result invalidates the data set; any other count reports a change so the
            // rows are bound again.
            if (results.count == 0)
            {
                notifyDataSetInvalidated();
            }
            else
            {
                notifyDataSetChanged();
            }
        }
    }
}
