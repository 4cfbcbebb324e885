/*
 * Carries one radar beacon's display data and builds its icon bitmap lazily from two static
 * settings that all items share: the size in pixels and the Resources. Both must be set before any
 * getBitmap call. Downloaded image data and a loaded flag are stored apart from the icon.
 */
package com.fenbevio.beaconradar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

/**
 * A beacon found by the radar with its details. Its icon is the drawable resourceId tinted with
 * color (-1: no tint), or a circle in color when there is no drawable (resourceId -1 or 0).
 */
public class BeaconRadarItem {
	private static int bitmapBeaconRadarItemSizePx;
	private static Resources resources;

	private int color;
	private int resourceId;
	private String imageUrl;
	private String subtitle;
	private String title;
	private int rssi;
	private Bitmap bitmap;
	private byte[] imageData = null;
	private boolean imageDataLoaded = false;

	public BeaconRadarItem(int color, int resourceId, String imageUrl, String subtitle, String title, int rssi) {
		this.color = color;
		this.resourceId = resourceId;
		this.imageUrl = imageUrl;
		this.subtitle = subtitle;
		this.title = title;
		this.rssi = rssi;
	}

	public static void setBitmapBeaconRadarItemSizePx(int sizePx) {
		bitmapBeaconRadarItemSizePx = sizePx;
	}

	public static void setResources(Resources res) {
		resources = res;
	}

	// The icon, drawn at the size set with setBitmapBeaconRadarItemSizePx on first use
	public Bitmap getBitmap() {
		// Built once and then cached, so later changes to the static size or resources do not
		// affect an item that has already been drawn.
		if (bitmap == null) {
			int size = bitmapBeaconRadarItemSizePx;
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Bitmap icon = null;
			if (resourceId > 0) {
				icon = BitmapFactory.decodeResource(resources, resourceId);
			}
			if (icon != null) {
				if (color != -1) {
					// SRC_ATOP paints the color over the icon's opaque pixels only, so the icon
					// keeps its shape.
					paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
				}
				canvas.drawBitmap(icon, null, new Rect(0, 0, size, size), paint);
			} else {
				// A failed decode also ends up here. With size 48 the circle is centred at 24,24
				// with radius 24, filling the square.
				paint.setColor(color != -1 ? color : Color.GRAY);
				canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
			}
		}
		return bitmap;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	public int getRssi() {
		return rssi;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public void setImageDataLoaded() {
		imageDataLoaded = true;
	}

	/**
	 * Reports only the flag set by setImageDataLoaded, whether or not imageData was ever set.
	 */
	public boolean isImageLoaded() {
		return imageDataLoaded;
	}
}
