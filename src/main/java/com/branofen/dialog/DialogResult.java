/*
 * One interface serves every dialog, so the request code tells the receiver which dialog answered.
 */
package com.branofen.dialog;

/**
 * Receives the outcome of a dialog: the request code it was opened with and its result.
 */
public interface DialogResult {
	void dialogResult(int requestCode, int result);
}
