/*
 * Draws a dark disc with three rings and places each item's bitmap on it. An item's angle comes
 * from its index among all items and its distance from the centre comes from its rssi.
 * onTouchEvent reuses getItemRect, so a tap hits exactly where onDraw painted.
 */
package com.fenbevio.beaconradar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Radar of the beacons found: the stronger a beacon's signal, the nearer to the centre it is
 * drawn. A tap on a beacon opens its dialog in BeaconRadar.
 */
public class BeaconRadarView extends View {
	// rssi at the centre and at the edge of the radar
	private static final int RSSI_NEAR = -30;
	private static final int RSSI_FAR = -100;

	private BeaconRadar beaconRadar;
	private ArrayList<BeaconRadarItem> beaconRadarItems = new ArrayList<BeaconRadarItem>();
	private int radarBackgroundColor = Color.rgb(0, 60, 30);
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BeaconRadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBeaconRadar(BeaconRadar beaconRadar) {
		this.beaconRadar = beaconRadar;
	}

	public void setBeaconRadarItems(ArrayList<BeaconRadarItem> beaconRadarItems) {
		this.beaconRadarItems = beaconRadarItems;
		invalidate();
	}

	public void setRadarBackgroundColor(int color) {
		radarBackgroundColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// Taking the smaller half-side keeps the disc inside a view that is not square.
		float radius = Math.min(centerX, centerY);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(radarBackgroundColor);
		canvas.drawCircle(centerX, centerY, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(128, 255, 255, 255));
		for (int i = 1; i <= 3; i++) {
			canvas.drawCircle(centerX, centerY, radius * i / 3f, paint);
		}

		for (int i = 0; i < beaconRadarItems.size(); i++) {
			canvas.drawBitmap(beaconRadarItems.get(i).getBitmap(), null, getItemRect(i), null);
		}
	}

	// Each beacon gets its own direction; its distance from the centre follows its rssi
	private RectF getItemRect(int i) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		BeaconRadarItem item = beaconRadarItems.get(i);
		float half = item.getBitmap().getWidth() / 2f;
		// Worked example: rssi -65 gives (-30 + 65) / 70 = 0.5, halfway out. Rssi -20 gives a
		// negative value and -110 a value above 1; the next line clamps these to the centre and to
		// the edge.
		float fraction = (RSSI_NEAR - item.getRssi()) / (float) (RSSI_NEAR - RSSI_FAR);
		fraction = Math.max(0f, Math.min(1f, fraction));
		// Half the bitmap width is taken off, so an item at the edge stays inside the disc.
		float distance = fraction * Math.max(0f, Math.min(centerX, centerY) - half);
		// Index 0 sits at the top, because -PI/2 points up on screen; four items sit at top,
		// right, bottom and left. Adding or removing an item moves all the others.
		double angle = 2 * Math.PI * i / beaconRadarItems.size() - Math.PI / 2;
		float x = centerX + (float) (Math.cos(angle) * distance);
		float y = centerY + (float) (Math.sin(angle) * distance);
		return new RectF(x - half, y - half, x + half, y + half);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The item drawn last lies on top
			for (int i = beaconRadarItems.size() - 1; i >= 0; i--) {
				if (getItemRect(i).contains(event.getX(), event.getY())) {
					beaconRadar.showDialog(beaconRadarItems.get(i));
					break;
				}
			}
		}
		// Every event is consumed, so the ACTION_UP of a tap reaches this view. setBeaconRadar
		// must have been called before a beacon is tapped.
		return true;
	}
}
