/*
 * Builds the whole dialog in its constructor from texts that may be null. A null text hides the
 * message, a non-null hint shows the input field, and a null cancel hides the second button. Each
 * button dismisses the dialog before calling dialogResult, so the callback runs after the dialog
 * is already gone.
 */
package com.fenbevio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branofen.dialog.DialogResult;
import com.fenbevio.dashoechste.R;

/**
 * Dialog with a text, an optional input field and two buttons, on the tracker's dialog layout. It
 * reports 0 for ok and 1 for cancel through DialogResult; the title is the window's, shown as the
 * style says.
 */
public class DialogCustom extends Dialog {

	public DialogCustom(Context context, int style, final int requestCode, final DialogResult dialogResult, String title, String text, String hint, String ok, String cancel) {
		super(context, style);
		setContentView(R.layout.it_dialog_custom);
		// The window spans the full width and is only as tall as its content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setTitle(title);

		TextView textViewText = (TextView) findViewById(R.id.textViewText);
		if (text != null) {
			textViewText.setText(text);
		} else {
			textViewText.setVisibility(View.GONE);
		}

		if (hint != null) {
			// The typed text is not read anywhere here, so DialogResult receives only the button
			// code.
			EditText editTextMessage = (EditText) findViewById(R.id.editTextMessage);
			editTextMessage.setHint(hint);
			editTextMessage.setVisibility(View.VISIBLE);
		}

		Button button1 = (Button) findViewById(R.id.button1);
		button1.setText(ok);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				// requestCode comes back unchanged, so one DialogResult can tell several dialogs
				// apart.
				dialogResult.dialogResult(requestCode, 0);
			}
		});

		Button button2 = (Button) findViewById(R.id.button2);
		if (cancel != null) {
			button2.setText(cancel);
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					dialogResult.dialogResult(requestCode, 1);
				}
			});
		} else {
			button2.setVisibility(View.GONE);
		}
	}

}
