/*
 * Combines bitmaps for display: overlayImage draws a drawable resource onto a copy of a bitmap and
 * leaves the input unchanged. The singleton keeps the Resources of its first caller.
 */
package com.fenbevio.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/*Classe con i metodi per elaborare le immagini*/

public class ImageManager {

	private static ImageManager instance = null;
	private Resources resources;

	public ImageManager(Resources resources) {
		this.resources = resources;
	}

	public static ImageManager getInstance(Resources resources) {

		if (instance == null)
			instance = new ImageManager(resources);

		return instance;
	}

	/**
	 * Returns a copy of the bitmap with the drawable drawn into its bottom right corner.
	 */
	public Bitmap overlayImage(Bitmap bitmap, int drawable) {

		// Passing true gives a mutable ARGB_8888 copy, which a Canvas needs in order to draw into
		// it.
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap overlay = BitmapFactory.decodeResource(resources, drawable);

		Canvas canvas = new Canvas(result);
		// The offsets align the right and bottom edges: a 100x80 bitmap with a 20x20 overlay gives
		// (80, 60), and a larger overlay gets negative offsets and is clipped.
		canvas.drawBitmap(overlay, result.getWidth() - overlay.getWidth(), result.getHeight() - overlay.getHeight(), null);

		return result;
	}

}
