// Stand-in for Google Maps' PolygonOptions: corners and colours of a polygon to add (geodesic is accepted;
// edges are drawn straight on the Mercator plane).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int fillColor;
	int strokeColor = 0xFF000000;
	float strokeWidth = 10f;

	public PolygonOptions() {
	}

	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolygonOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public PolygonOptions geodesic(boolean geodesic) {
		return this;
	}
}
