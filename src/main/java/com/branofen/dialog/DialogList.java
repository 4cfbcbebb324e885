/*
 * Builds a full-width list dialog from an array of strings and reports one result per choice. A
 * tapped item reports its position from the item listener, and dismiss reports -1 when nothing was
 * tapped. The listener reports first and sets dialogResultPerformed before it calls dismiss, which
 * is how dismiss knows not to add a -1.
 */
package com.branofen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fenbevio.branofen.R;

/**
 * List dialog that reports the index of the chosen item through DialogResult, and -1 when it
 * closes without a choice. A null title hides the title.
 */
public class DialogList extends Dialog {
	private DialogResult dialogResult;
	private int requestCode;
	/**
	 * Never reset, so after an item has been chosen, later dismiss calls report nothing.
	 */
	private boolean dialogResultPerformed = false;
	private TextView textViewTitle;
	private ListView listView;

	public DialogList(Context context, final int requestCode, final DialogResult dialogResult, String title, String[] items) {
		super(context, R.style.dialog);
		setContentView(R.layout.it_dialog_list);
		// Set after setContentView, so the window spans the screen width and is only as tall as
		// its content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.dialogResult = dialogResult;
		this.requestCode = requestCode;
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		listView = (ListView) findViewById(R.id.listView);
		if (title != null) {
			textViewTitle.setText(title);
		} else {
			textViewTitle.setVisibility(View.GONE);
		}
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.it_dialog_list_row, R.id.textView, items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For example, a tap on the third row reports position 2 under the request code
				// given to the constructor.
				dialogResult.dialogResult(requestCode, position);
				dialogResultPerformed = true;
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Also reached on a back press or an outside touch, because Dialog.cancel ends in dismiss.
		if (dialogResultPerformed == false) {
			dialogResult.dialogResult(requestCode, -1);
		}
	}
}
