/*
 * Wraps a fixed loading layout in the shared dialog style and has no logic, so callers show and
 * dismiss it themselves.
 */
package com.branofen.dialog;

import android.app.Dialog;
import android.content.Context;

import fenbevio.branofen.R;

/**
 * Loading dialog shown while a task runs.
 */
public class ProgressDialogCustom extends Dialog {

	public ProgressDialogCustom(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.it_progress_dialog_custom);
	}
}
