/*
 * Shows the given photo items in a list and edits their selected flags in place; each tap flips
 * one flag and redraws the rows. Before an item that is off is turned on, the selected items are
 * counted, and the tap is refused with a toast once MAX_PHOTOS are on. Closing the dialog any way
 * other than the button reports nothing to the caller.
 */
package com.branofen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import fenbevio.branofen.R;

import java.util.List;

/**
 * Lets the user pick the photos to send with a recording, at most 5; a tap on a row selects or
 * deselects it. The button reports 1 through DialogResult; the choice stays in the items.
 */
public class DialogPhotos extends Dialog {
	private static final int MAX_PHOTOS = 5;

	public DialogPhotos(final Context context, final int requestCode, final DialogResult dialogResult, final List<DialogPhotosListItem> listPhotos) {
		super(context, R.style.dialog);
		setContentView(R.layout.it_dialog_photos);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Rows are inflated once and reused through convertView. Every call sets both the
		// thumbnail and the tick icon, because a reused row still shows the previous item's state.
		final ArrayAdapter<DialogPhotosListItem> adapter = new ArrayAdapter<DialogPhotosListItem>(context, R.layout.it_dialog_photos_list_row, listPhotos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = View.inflate(context, R.layout.it_dialog_photos_list_row, null);
				DialogPhotosListItem item = getItem(position);
				((ImageView) convertView.findViewById(R.id.imageViewPhoto)).setImageBitmap(item.getBitmap());
				// INVISIBLE rather than GONE keeps the icon's space, so the row does not shift
				// when the choice changes.
				convertView.findViewById(R.id.imageViewIcon).setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
				return convertView;
			}
		};
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DialogPhotosListItem item = listPhotos.get(position);
				// Deselecting is never limited; only turning an item on needs the count.
				if (!item.isSelected()) {
					int selected = 0;
					for (int i = 0; i < listPhotos.size(); i++) {
						if (listPhotos.get(i).isSelected())
							selected++;
					}
					// Example: with 5 items selected, a tap on a sixth shows the toast and leaves
					// it off, while a tap on one of the 5 turns it off and brings the count down
					// to 4.
					if (selected >= MAX_PHOTOS) {
						Toast.makeText(context, R.string.it_you_can_not_send_more_than_5_photos, Toast.LENGTH_LONG).show();
						return;
					}
				}
				item.setSelected(!item.isSelected());
				// The adapter wraps this same list, so notifying it is enough to redraw the
				// changed flag.
				adapter.notifyDataSetChanged();
			}
		});

		((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports 1 whatever is selected, even when nothing is, so the caller must check
				// the items' flags.
				dialogResult.dialogResult(requestCode, 1);
				dismiss();
			}
		});
	}
}
