package com.zallarix.mychildren;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the region marks laid over a map (LocationSelectActivity). Each mark view keeps
 * its screen rectangle as a RectF tag. A call with a null event hands over the OnRegionChangeListener
 * kept in the view's tag, which is then told the region may have changed: at once, and each time a
 * dragged mark is let go.
 */
public class MapRegionTouchListener implements View.OnTouchListener {
	private final boolean movable;
	private OnRegionChangeListener onRegionChangeListener;
	private float lastX;
	private float lastY;

	/**
	 * @param movable true lets a touch drag the mark (and its RectF); false lets every touch through to
	 * the map below the mark.
	 */
	public MapRegionTouchListener(boolean movable) {
		this.movable = movable;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event == null) {
			if (view.getTag() instanceof OnRegionChangeListener) {
				onRegionChangeListener = (OnRegionChangeListener) view.getTag();
				onRegionChangeListener.onRegionChange();
			}
			return false;
		}

		if (movable && event.getAction() == MotionEvent.ACTION_MOVE && view.getTag() instanceof RectF) {
			// scrollTo moves the content the other way, so the offset is subtracted.
			float dx = event.getRawX() - lastX;
			float dy = event.getRawY() - lastY;
			((RectF) view.getTag()).offset(dx, dy);
			view.scrollBy((int) -dx, (int) -dy);
		}
		lastX = event.getRawX();
		lastY = event.getRawY();

		if (event.getAction() == MotionEvent.ACTION_UP && onRegionChangeListener != null) {
			onRegionChangeListener.onRegionChange();
		}
		return movable;
	}

	public interface OnRegionChangeListener {
		void onRegionChange();
	}
}
