// Stand-in for Google Maps' MapView: a plain FrameLayout that fills the room it is given and draws its
// GoogleMap (background, shapes, markers; no tiles). getMap() returns the map at once after
// onCreate(Bundle); the other lifecycle calls do nothing. A tap (down and up close together) goes to
// the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private GoogleMap map;
	private float downX;
	private float downY;

	/**
	 * The options are ignored here, unlike Google's MapView, which applies them.
	 */
	public MapView(Context context, GoogleMapOptions options) {
		super(context);
		setWillNotDraw(false);
	}

	public void onCreate(Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap(this);
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public GoogleMap getMap() {
		return map;
	}

	/** Google's MapView fills the room it is given, also where it is asked to wrap its content. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (map != null) {
			map.draw(canvas, getWidth(), getHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (map == null) {
			return super.onTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				performClick();
				map.tap(event.getX(), event.getY());
			}
		}
		return true;
	}
}
