// Stand-in for Google Maps' Circle: a circle kept by GoogleMap and drawn by the MapView (radius in metres).
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

public final class Circle {
	private final Runnable onChange;
	private volatile LatLng center;
	private volatile double radius;
	private volatile int fillColor;
	private volatile int strokeColor;
	private volatile float strokeWidth;

	/** Made by GoogleMap.addCircle: onChange redraws the map. */
	public Circle(CircleOptions options, Runnable onChange) {
		this.center = options.center;
		this.radius = options.radius;
		this.fillColor = options.fillColor;
		this.strokeColor = options.strokeColor;
		this.strokeWidth = options.strokeWidth;
		this.onChange = onChange;
	}

	public void setCenter(LatLng center) {
		this.center = center;
		onChange.run();
	}

	public void setRadius(double radius) {
		this.radius = radius;
		onChange.run();
	}

	public void setFillColor(int color) {
		this.fillColor = color;
		onChange.run();
	}

	public void setStrokeColor(int color) {
		this.strokeColor = color;
		onChange.run();
	}

	public void setStrokeWidth(float width) {
		this.strokeWidth = width;
		onChange.run();
	}

	/** Draws this circle on the map's canvas. */
	public void draw(Canvas canvas, Projection projection) {
		Point c = projection.toScreenLocation(center);
		// one degree of latitude is about 111,320 m
		Point north = projection.toScreenLocation(new LatLng(center.latitude + radius / 111320.0, center.longitude));
		// A flat screen circle sized by the north offset alone, where Google Maps draws the points
		// at that distance on the earth's surface.
		float r = Math.abs(c.y - north.y);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		canvas.drawCircle(c.x, c.y, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(strokeColor);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawCircle(c.x, c.y, r, paint);
	}
}
