package com.google.android.gms.maps.model;

import android.graphics.Color;

/**
 * Stand-in for the Google Maps Android API v2 class of the same name: what a circle is made of.
 */
public final class CircleOptions {

	/** center */
	private LatLng center;

	/** radius in metres */
	private double radius;

	/** colours */
	private int fillColor, strokeColor = Color.BLACK;

	/** stroke width in pixels and z index */
	private float strokeWidth = 10, zIndex;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public CircleOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public float getZIndex() {
		return zIndex;
	}
}
