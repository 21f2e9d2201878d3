/*
 * Intercepts link taps in a TextView. On finger-up it finds the character under the touch, passes
 * the first ClickableSpan there to the listener and consumes the event. Other events, and taps
 * that miss a link, go to LinkMovementMethod.
 */
package com.zallarix.mychildren.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod whose tapped link is handed to the listener instead of being opened (the
 * lists of numbers and addresses remove the tapped entry).
 */
public class ExLinkMovementMethod extends LinkMovementMethod {
	public interface OnClickListener {
		public void onClick(TextView widget, ClickableSpan clickableSpan);
	}

	private OnClickListener onClickListener;

	public ExLinkMovementMethod(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The touch point is moved into the text layout's space by removing the padding and
			// adding the scroll, so a scrolled view maps the tap to the right line.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

			Layout layout = widget.getLayout();
			int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

			ClickableSpan[] clickableSpans = buffer.getSpans(offset, offset, ClickableSpan.class);
			if (clickableSpans.length != 0) {
				// The span's own onClick is never called on this path.
				onClickListener.onClick(widget, clickableSpans[0]);
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
