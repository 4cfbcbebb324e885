/*
 * Holds one photo for DialogPhotos: the thumbnail its row shows, the file path, and a selected
 * flag that starts false and changes only through setSelected.
 */
package com.branofen.dialog;

import android.graphics.Bitmap;

/**
 * A photo of the recording in DialogPhotos: its thumbnail, its path and whether it is to be sent.
 */
public class DialogPhotosListItem {
	private Bitmap bitmap;
	private String path;
	private boolean selected = false;

	public DialogPhotosListItem(Bitmap bitmap, String path) {
		this.bitmap = bitmap;
		this.path = path;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getPath() {
		return path;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
