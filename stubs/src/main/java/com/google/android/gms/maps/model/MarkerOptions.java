// Stand-in for Google Maps' MarkerOptions: position, image, title and snippet of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position = new LatLng(0, 0);
	BitmapDescriptor icon;
	String title;
	String snippet;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}
}
