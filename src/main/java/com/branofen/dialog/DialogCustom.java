/*
 * A themed dialog with one or two buttons that reports how it closed through DialogResult, tagged
 * with the caller's requestCode: 1 for the first button, 2 for the second, and -1 for any other
 * dismissal. The text, the message field and the spinner are shown only when their arguments are
 * non-null. Typed text and the chosen spinner index do not travel through the callback; they are
 * handed over through CacheManager.
 */
package com.branofen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.manager.CacheManager;

import fenbevio.branofen.R;

public class DialogCustom extends Dialog {
	private Context context;
	private View layoutToast;
	private DialogResult dialogResult;
	private int requestCode;
	private Button button1;
	private Button button2;
	private TextView textViewText;
	/**
	 * Set by either button before it calls dismiss, so the overridden dismiss does not also report
	 * -1.
	 */
	private boolean dialogResultPerformed = false;
	private EditText editTextMessage;
	private CacheManager cacheManager;
	/**
	 * When true, the first button refuses an empty message field and shows message as a toast
	 * instead; the second button never checks this flag.
	 */
	private boolean messageRequired = false;
	private String message;
	private Spinner spinner;
	/**
	 * Last spinner index reported by the selection listener; it stays 0 until a selection event
	 * arrives.
	 */
	private int position;

	public DialogCustom(Context context, int requestCode, DialogResult dialogResult, String button1Text, String button2Text, String text, String editTextMessageHint) {
		super(context, R.style.dialog);
		initialize(context, requestCode, dialogResult, button1Text, button2Text, text, editTextMessageHint, null);
	}

	public DialogCustom(Context context, int requestCode, DialogResult dialogResult, String button1Text, String button2Text, String text, String editTextMessageHint, String[] spinnerArray) {
		super(context, R.style.dialog);
		initialize(context, requestCode, dialogResult, button1Text, button2Text, text, editTextMessageHint, spinnerArray);
	}

	/**
	 * Shared by both constructors. The first constructor passes a null spinnerArray, which leaves
	 * the spinner hidden and stops either button from writing a position.
	 */
	private void initialize(Context context, int requestCode, DialogResult dialogResult, String button1Text, String button2Text, String text, String editTextMessageHint, final String[] spinnerArray) {
		setContentView(R.layout.it_dialog_custom);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.context = context;
		// The toast layout is inflated once here and reused by showToast.
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		this.dialogResult = dialogResult;
		this.requestCode = requestCode;
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		textViewText = (TextView) findViewById(R.id.textViewText);
		editTextMessage = (EditText) findViewById(R.id.editTextMessage);
		spinner = (Spinner) findViewById(R.id.spinner);
		button1.setText(button1Text);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (messageRequired && editTextMessage.getText().toString().length() == 0) {
					showToast();
				} else {
					// Only non-empty text is stored. The cached message is cleared when the field
					// is set up, so leaving the field blank leaves the cache empty.
					if (editTextMessage.getText().toString().length() > 0) {
						cacheManager.setMessage(editTextMessage.getText().toString());
					}
					if (spinnerArray != null) {
						cacheManager.setPosition(position);
					}
					// The result is reported before dismiss, and the flag set next keeps dismiss
					// from sending a second result of -1.
					dialogResult.dialogResult(requestCode, 1);
					dialogResultPerformed = true;
					dismiss();
				}
			}
		});
		if (button2Text != null) {
			button2.setText(button2Text);
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (editTextMessage.getText().toString().length() > 0) {
						cacheManager.setMessage(editTextMessage.getText().toString());
					}
					if (spinnerArray != null) {
						cacheManager.setPosition(position);
					}
					dialogResult.dialogResult(requestCode, 2);
					dialogResultPerformed = true;
					dismiss();
				}
			});
		} else {
			// Without a second label the button is removed from the layout and never gets a
			// listener.
			button2.setVisibility(View.GONE);
		}
		if (text != null) {
			textViewText.setText(text);
		} else {
			textViewText.setVisibility(View.GONE);
		}
		if (editTextMessageHint != null) {
			// cacheManager is fetched only here or in the spinner branch. Each cached value is
			// cleared up front so that a value from an earlier dialog is not read back.
			cacheManager = CacheManager.getInstance(context);
			cacheManager.clearMessage();
			editTextMessage.setHint(editTextMessageHint);
			editTextMessage.setVisibility(View.VISIBLE);
		}
		if (spinnerArray != null) {
			cacheManager = CacheManager.getInstance(context);
			cacheManager.clearPosition();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerArray);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					// Stores the index. For example, picking the third entry sets position to 2,
					// and a later button press saves it through setPosition(2).
					DialogCustom.this.position = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			spinner.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Call after construction and before the first button is pressed; the text given becomes the
	 * toast shown when the field is empty.
	 */
	public void setMessageRequired(String message) {
		messageRequired = true;
		this.message = message;
	}

	private void showToast() {
		((TextView) layoutToast.findViewById(R.id.textView)).setText(message);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (dialogResultPerformed == false) {
			// Reached by a back press, an outside touch or any other dismiss that did not come
			// from a button; the callback runs after the window has closed.
			dialogResult.dialogResult(requestCode, -1);
		}
	}
}
