/*
 * Shows the details of a map marker in a themed dialog: username, last location update, an
 * optional picture and a full name. The single action button opens either a friend detail screen
 * keyed by username or a ski-days screen keyed by id. It then reports result 1 through
 * DialogResult with the caller's requestCode, while any other dismissal reports -1.
 */
package com.branofen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.branofen.friends.FriendsDetail;
import com.branofen.skidays.SkiDays;

import fenbevio.branofen.R;

public class DialogMapMarker extends Dialog {
	private DialogResult dialogResult;
	private int requestCode;
	/**
	 * Set by the button before it calls dismiss, so the override does not also report -1.
	 */
	private boolean dialogResultPerformed = false;
	private TextView textViewUsername;
	private ImageButton imageButton;
	private TextView textViewLastLocationUpdate;
	private ImageView imageViewIcon;
	private TextView textViewFirstLastname;

	public DialogMapMarker(final Context context, final int requestCode, final DialogResult dialogResult, final String username, String lastLocationUpdate, final int id, byte[] byteArrayImageData, final String type, String firstname, String lastname) {
		super(context, R.style.dialog);
		setContentView(R.layout.it_dialog_map_marker);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.dialogResult = dialogResult;
		this.requestCode = requestCode;
		imageButton = (ImageButton) findViewById(R.id.imageButton);
		textViewUsername = (TextView) findViewById(R.id.textViewUsername);
		textViewLastLocationUpdate = (TextView) findViewById(R.id.textViewLastLocationUpdate);
		imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
		textViewFirstLastname = (TextView) findViewById(R.id.textViewFirstLastname);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The friend detail path needs a non-null type and an app_id resource other than
				// "2901"; every other case goes to SkiDays with the numeric id.
				if (type != null && context.getResources().getString(R.string.app_id).compareToIgnoreCase("2901") != 0) {
					Intent intent = new Intent(context, FriendsDetail.class);
					intent.putExtra("username", username);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, SkiDays.class);
					intent.putExtra("id", id);
					context.startActivity(intent);
				}
				dialogResult.dialogResult(requestCode, 1);
				dialogResultPerformed = true;
				dismiss();
			}
		});
		// The button is made visible only when type is non-empty.
		if (type != null && type.length() != 0) {
			imageButton.setVisibility(View.VISIBLE);
		}
		textViewUsername.setText(username);
		textViewLastLocationUpdate.setText(lastLocationUpdate);
		// The null check on imageViewIcon lets a layout without that view still work. The picture
		// is decoded from the raw bytes and shown only when bytes are given.
		if (byteArrayImageData != null && imageViewIcon != null) {
			imageViewIcon.setImageBitmap(BitmapFactory.decodeByteArray(byteArrayImageData, 0, byteArrayImageData.length));
			imageViewIcon.setVisibility(View.VISIBLE);
		}
		if (textViewFirstLastname != null) {
			// Both names must be non-empty. For example, firstname "a" with an empty lastname
			// hides the line instead of showing "a ".
			if (firstname.length() == 0 || lastname.length() == 0) {
				textViewFirstLastname.setVisibility(View.GONE);
			} else {
				textViewFirstLastname.setText(firstname + " " + lastname);
			}
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (dialogResultPerformed == false) {
			dialogResult.dialogResult(requestCode, -1);
		}
	}
}
