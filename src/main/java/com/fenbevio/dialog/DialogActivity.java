/*
 * Displays the string extra "text" in the dialog layout's message view. The single button closes
 * the activity with finish and sets no result.
 */
package com.fenbevio.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;

/**
 * Shows the text of a notification (extra "text") as a dialog.
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);

		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		textViewMessage.setText(getIntent().getStringExtra("text"));

		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
