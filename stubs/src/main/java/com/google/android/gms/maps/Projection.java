// Stand-in for Google Maps' Projection: Web-Mercator math between the screen pixels of the map view and
// latitude/longitude, from the camera target, the zoom (a world 256 dp wide at zoom 0) and the view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private static final double MAX_LATITUDE = 85.05112878;

	private final double targetX;
	private final double targetY;
	private final double worldSize;
	private final int width;
	private final int height;

	Projection(LatLng target, float zoom, int width, int height, float density) {
		this.targetX = worldX(target.longitude);
		this.targetY = worldY(target.latitude);
		this.worldSize = worldSize(zoom, density);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round((worldX(location.longitude) - targetX) * worldSize + width / 2.0),
				(int) Math.round((worldY(location.latitude) - targetY) * worldSize + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromWorld(targetX + (point.x - width / 2.0) / worldSize, targetY + (point.y - height / 2.0) / worldSize);
	}

	/** The size of the whole world in pixels at this zoom. */
	static double worldSize(float zoom, float density) {
		return 256.0 * density * Math.pow(2.0, zoom);
	}

	/** Longitude as a fraction of the world's width, 0 at -180. */
	static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Latitude as a fraction of the world's height, 0 at the top. */
	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
	}

	static LatLng fromWorld(double x, double y) {
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
		return new LatLng(latitude, x * 360.0 - 180.0);
	}
}
