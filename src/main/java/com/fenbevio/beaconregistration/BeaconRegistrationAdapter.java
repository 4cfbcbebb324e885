/*
 * Shows registration items in beacon_registration_row rows, with the item's name as the only text;
 * recycled row views are reused.
 */
package com.fenbevio.beaconregistration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;

import java.util.ArrayList;

public class BeaconRegistrationAdapter extends ArrayAdapter<BeaconRegistrationItem>
{
	private LayoutInflater layoutInflater;
	
	public BeaconRegistrationAdapter
	(
		Context context,
		ArrayList<BeaconRegistrationItem> objects
	)
	{
		// The superclass never inflates resource 0, because getView supplies every row.
		super(context, 0, objects);
		
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.beacon_registration_row, parent, false);
		}
		
		TextView textViewTitle = (TextView)convertView.findViewById(R.id.textViewTitle);
		// Only the name is bound; major and minor stay in the item.
		textViewTitle.setText(getItem(position).getName());
		
		return convertView;
	}
}
