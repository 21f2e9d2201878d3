// Stand-in for Google Maps' GoogleMapOptions: the UI options are accepted; the stand-in map has no compass,
// rotation or zoom controls to switch.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

	public GoogleMapOptions() {
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
		return this;
	}
}
