package com.zallarix.mychildren.util;

import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ViewUtil {

	/* FollowParentWidth */
	public static class FollowParentWidth {
		View originView;
		public FollowParentWidth(final View view) {
			this.originView = view;
		}
		/**
		 * Sets the window width to the display width in pixels. Returns this for chaining.
		 */
		public FollowParentWidth makeFullscreenWindow(Window window) {
			try {
		        WindowManager.LayoutParams wrapWidth = new WindowManager.LayoutParams();
		        wrapWidth.copyFrom(window.getAttributes());
		        wrapWidth.width = window.getContext().getResources().getDisplayMetrics().widthPixels;
		        window.setAttributes(wrapWidth);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
	        return this;
		}
		/**
		 * adjustRect receives the summed padding of the view and every ancestor, because all of it
		 * is cleared. The width pass is posted so that it runs after layout sees the cleared
		 * padding.
		 */
		public void following(Rect adjustRect) {
			try {
				allPaddingZero(originView, adjustRect);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
			originView.post(new Runnable() {
				@Override
				public void run() {
					try {
						followParentWidth(originView);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Adds the padding of the view and all its ancestors to the rect and clears it.
		private void allPaddingZero(final View view, Rect adjustMarginRect) {
			if (view != null) {
				adjustMarginRect.left += view.getPaddingLeft();
				adjustMarginRect.top += view.getPaddingTop();
				adjustMarginRect.right += view.getPaddingRight();
				adjustMarginRect.bottom += view.getPaddingBottom();
				view.setPadding(0, 0, 0, 0);
				if (view.getParent() instanceof View) {
					allPaddingZero((View)view.getParent(), adjustMarginRect);
				}
			}
		}
		// Pads each ancestor horizontally by the gap between its visible bounds and its child's.
		final void followParentWidth(final View view) {
			View parent = null;
			Rect adjustPaddingRect = new Rect();
			if ((view != null) && (view.getParent() instanceof View)) {
				parent = (View)view.getParent();
			}
			if (parent != null) {
				Rect parentRect = new Rect();
				parent.getGlobalVisibleRect(parentRect);
				Rect childRect = new Rect();
				view.getGlobalVisibleRect(childRect);
				adjustPaddingRect.left += (parentRect.left - childRect.left);
				// Example: a parent spanning 0 to 1080 and a child spanning 40 to 1040 give left
				// and right padding of -40 each.
				adjustPaddingRect.right += (childRect.right - parentRect.right);
				parent.setPadding(adjustPaddingRect.left, 0, adjustPaddingRect.right, 0);
				// Climbs until a parent is not a View. Each level is measured against its own
				// parent.
				followParentWidth(parent);
			}
		}
	};
	
}
