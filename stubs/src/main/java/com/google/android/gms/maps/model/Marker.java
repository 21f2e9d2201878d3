// Stand-in for Google Maps' Marker: a marker kept by GoogleMap and drawn by the MapView (its image with the
// bottom centre at its position, and the info window with title and snippet while shown; one at a time).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Marker {
	private final List<Marker> siblings;
	private final Runnable onChange;
	private volatile LatLng position;
	private volatile BitmapDescriptor icon;
	private volatile String title;
	private volatile String snippet;
	private volatile boolean infoWindowShown;

	/** Made by GoogleMap.addMarker: siblings is the map's marker list, onChange redraws the map. */
	public Marker(MarkerOptions options, List<Marker> siblings, Runnable onChange) {
		this.position = options.position;
		this.icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker(0f);
		this.title = options.title;
		this.snippet = options.snippet;
		this.siblings = siblings;
		this.onChange = onChange;
	}

	public void remove() {
		siblings.remove(this);
		onChange.run();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		onChange.run();
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		onChange.run();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		onChange.run();
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		onChange.run();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		for (Marker marker : siblings) {
			marker.infoWindowShown = false;
		}
		infoWindowShown = true;
		onChange.run();
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		onChange.run();
	}

	/** Draws this marker on the map's canvas. */
	public void draw(Canvas canvas, Projection projection, float density) {
		Point p = projection.toScreenLocation(position);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapDescriptor image = icon;
		float top;
		if (image.bitmap != null && !image.bitmap.isRecycled()) {
			Bitmap bitmap = image.bitmap;
			top = p.y - bitmap.getHeight();
			canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, top, paint);
		} else {
			// A descriptor without a bitmap is drawn as a stick and circle in its hue, not as the
			// library's pin image.
			paint.setColor(Color.HSVToColor(new float[] { ((image.hue % 360f) + 360f) % 360f, 1f, 1f }));
			paint.setStrokeWidth(3 * density);
			canvas.drawLine(p.x, p.y, p.x, p.y - 16 * density, paint);
			canvas.drawCircle(p.x, p.y - 24 * density, 9 * density, paint);
			top = p.y - 33 * density;
		}
		if (infoWindowShown && title != null) {
			paint.setTextSize(14 * density);
			String second = snippet != null ? snippet : "";
			float width = Math.max(paint.measureText(title), paint.measureText(second)) + 16 * density;
			float height = (second.isEmpty() ? 1 : 2) * 18 * density + 10 * density;
			RectF box = new RectF(p.x - width / 2, top - height - 4 * density, p.x + width / 2, top - 4 * density);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(box, 6 * density, 6 * density, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(title, box.left + 8 * density, box.top + 20 * density, paint);
			if (!second.isEmpty()) {
				paint.setColor(Color.DKGRAY);
				canvas.drawText(second, box.left + 8 * density, box.top + 38 * density, paint);
			}
		}
	}
}
