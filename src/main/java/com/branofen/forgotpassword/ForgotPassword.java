/*
 * A screen where the user enters an email or username to request password-reset instructions. Each
 * click starts a SendInstructionsTask, which shows a progress dialog, sends a GET request with the
 * encoded input, sorts the reply into a result code and maps that code to a toast. The server's
 * error text passes from the background step to the result step through the message field.
 */
package com.branofen.forgotpassword;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.asynctask.AsyncTask;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ForgotPassword extends BaseActivity {
	private EditText editTextEmailUsername;
	private Button buttonSendInstructions;
	private View layoutToast;
	private ProgressDialogCustom progressDialogCustom;
	private SendInstructionsTask sendInstructionsTask;
	private String message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_forgot_password);
		findViewsById();
		createView();
	}
	
	private void findViewsById() {
		editTextEmailUsername = (EditText) findViewById(R.id.editTextEmailUsername);
		buttonSendInstructions = (Button) findViewById(R.id.buttonSendInstructions);
		// The toast layout is inflated once here and reused by showToast.
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
	}
	private void createView() {
		buttonSendInstructions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds and runs a fresh task.
				sendInstructionsTask = new SendInstructionsTask();
				sendInstructionsTask.execute();
			}
		});
	}
	
	private void showToast(String text) {
		((TextView) layoutToast.findViewById(R.id.textView)).setText(text);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}
	
	private class SendInstructionsTask extends AsyncTask <Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(ForgotPassword.this);
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Result codes: 0 sent, 1 no response, 2 response not a readable JSON object, 3 server error
			// text held in message.
			int result = 0;
			// The typed text is URL-encoded and appended right after the base and forgot-password
			// path. For example, the input "a b" is sent as "a+b".
			String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_forgot_password) + URLEncoder.encode(editTextEmailUsername.getText().toString());
			String urlResponse = HttpManager.getInstance(getApplicationContext()).httpGet(url, false);
			if (urlResponse == null) {
				result = 1;
			} else {
				try {
					// The reply is tokenized once to test its type and again to get the object. A
					// top-level array or plain value yields code 2, and so does malformed JSON
					// through the catch.
					if (new JSONTokener(urlResponse).nextValue() instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject) new JSONTokener(urlResponse).nextValue();
						// A missing "error" key, or one that is JSON null, counts as success and
						// leaves result at 0.
						if (jsonObject.isNull("error") == false) {
							message = jsonObject.getString("error");
							result = 3;
						}
					} else {
						result = 2;
					}
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
					result = 2;
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The progress dialog is closed before any toast, whether the request succeeded or
			// failed.
			progressDialogCustom.dismiss();
			if (result == 0) {
				showToast(getResources().getString(R.string.it_instructions_to_reset_the_password_have_been_sent));
			} else if (result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			} else if (result == 2) {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			} else {
				// Code 3 shows the server's own error text, which doInBackground stored in
				// message.
				showToast(message);
			}
		}
	}
}
