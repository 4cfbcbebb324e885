/*
 * Array adapter for the beacon list: each row shows the item's name as the title and its subtitle
 * underneath. The subtitle view is hidden when the subtitle is empty, and recycled row views are
 * reused.
 */
package com.fenbevio.beaconadministration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.adapter.BaseArrayAdapter;

import java.util.List;

public class BeaconAdministrationAdapter extends BaseArrayAdapter<BeaconAdministrationItem> {
	
	private LayoutInflater layoutInflater;

	public BeaconAdministrationAdapter(Context context, List<BeaconAdministrationItem> objects) {
		// The resource id 0 is never used for inflating, since getView inflates the row layout
		// itself.
		super(context, 0, objects);
		
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.beacon_administration_row, parent, false);
		}
		
		BeaconAdministrationItem beaconAdministrationItem = getItem(position);
		
		TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
		textViewTitle.setText(beaconAdministrationItem.getName());
		
		TextView textViewSubtitle = (TextView) convertView.findViewById(R.id.textViewSubtitle);
		// Visibility is set in both branches because a recycled row may still carry the state of
		// its previous item.
		if(beaconAdministrationItem.getSubtitle().length() != 0){
			textViewSubtitle.setText(beaconAdministrationItem.getSubtitle());
			textViewSubtitle.setVisibility(View.VISIBLE);
		}else{
			textViewSubtitle.setVisibility(View.GONE);
		}
		
		return convertView;
	}
}
