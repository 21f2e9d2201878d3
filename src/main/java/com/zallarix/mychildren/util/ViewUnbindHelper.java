/*
 * unbindReferences looks the view up by id and hands it to unbindViewReferences, which clears one
 * view and then recurses depth-first into each child of a ViewGroup.
 */
package com.zallarix.mychildren.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Drops the references a destroyed screen's views hold (drawables, touch listeners), so the activity can
 * be collected sooner. A missing view is ignored.
 */
public class ViewUnbindHelper {
	public static void unbindReferences(Activity activity, int viewId) {
		try {
			View view = activity.findViewById(viewId);
			if (view != null) {
				unbindViewReferences(view);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static void unbindViewReferences(View view) {
		// Each recursive call has its own try, so a throw while clearing one view skips that
		// view's remaining steps and its children, but its siblings are still visited.
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			view.setOnTouchListener(null);
			if (view instanceof ImageView) {
				ImageView imageView = (ImageView) view;
				if (imageView.getDrawable() != null) {
					imageView.getDrawable().setCallback(null);
				}
				imageView.setImageDrawable(null);
			}
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					unbindViewReferences(viewGroup.getChildAt(i));
				}
			}
		} catch (Throwable e) {
		}
	}
}
