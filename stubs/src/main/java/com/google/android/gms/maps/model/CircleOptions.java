// Stand-in for Google Maps' CircleOptions: centre, radius (metres) and colours of a circle to add.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng center = new LatLng(0, 0);
	double radius;
	int fillColor;
	int strokeColor = 0xFF000000;
	float strokeWidth = 10f;

	public CircleOptions() {
	}

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}
}
