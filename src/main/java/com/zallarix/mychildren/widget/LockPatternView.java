/*
 * Collects a stroke over a 3x3 grid into an ordered list of distinct cells and draws it.
 * ACTION_DOWN starts a fresh list, addCellAt appends hit cells on DOWN and MOVE and reports each
 * addition, and ACTION_UP hands the whole list to the listener. onDraw reads the same list and
 * display mode, which setPattern replaces from outside.
 */
package com.zallarix.mychildren.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which a pattern is drawn with one stroke. The stroke's cells go to the
 * listener when the finger lifts; setPattern shows a pattern (its own copy) in one of the modes.
 */
public class LockPatternView extends View {
	/** Correct and Wrong show a pattern still, Animate replays it cell by cell as a hint. */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	public static class Cell {
		private int row;
		private int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return new Cell(row, column);
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	/**
	 * Time each step of the Animate replay lasts; onDraw divides the elapsed time by it.
	 */
	private static final long ANIMATE_CELL_MILLIS = 700;

	private OnPatternListener onPatternListener;
	private ArrayList<Cell> pattern = new ArrayList<Cell>();
	private DisplayMode displayMode = DisplayMode.Correct;
	private long animateStart;
	private Paint patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context) {
		super(context);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		this.onPatternListener = onPatternListener;
	}

	public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
		// A copy, so what the caller later does with its list does not change what is shown.
		this.pattern = new ArrayList<Cell>(pattern);
		this.displayMode = displayMode;
		// Zero point of the Animate replay, so a newly set pattern replays from its first cell.
		animateStart = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 240 dp; on a screen of density 2 that is 480 px.
		int preferred = (int) (240 * getResources().getDisplayMetrics().density);
		// The smaller allowed side is used for both, so the view is square, which onDraw and
		// addCellAt rely on by taking the cell size from the width alone.
		int size = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new list rather than clear(), so a list handed earlier to onPatternCellAdded or
			// onPatternDetected keeps its cells.
			pattern = new ArrayList<Cell>();
			// A new stroke drops any Wrong or Animate display set by setPattern.
			displayMode = DisplayMode.Correct;
			if (onPatternListener != null)
				onPatternListener.onPatternStart();
			addCellAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			addCellAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			if (onPatternListener != null) {
				if (pattern.size() > 0)
					onPatternListener.onPatternDetected(pattern);
				else
					onPatternListener.onPatternCleared();
			}
			break;
		}
		invalidate();
		// Returning true for every action keeps MOVE and UP events coming to this view after DOWN.
		return true;
	}

	/** A point counts for a cell only near its dot, so a diagonal stroke can pass between dots. */
	private void addCellAt(float x, float y) {
		// With a width of 300 px cellSize is 100: point (150, 160) gives row 1, column 1, and its
		// distance 10 from the dot at (150, 150) is within 33.3, so it counts; point (130, 180) is
		// 36 away and is skipped.
		float cellSize = getWidth() / 3f;
		int row = (int) (y / cellSize);
		int column = (int) (x / cellSize);
		// A zero width before layout gives cellSize 0 and is rejected here. The int cast rounds
		// toward zero, so x = -10 still gives column 0, but the distance check below then rejects
		// it.
		if (cellSize <= 0 || row < 0 || row > 2 || column < 0 || column > 2)
			return;
		if (Math.hypot(x - (column + 0.5f) * cellSize, y - (row + 0.5f) * cellSize) > cellSize / 3)
			return;
		// Cell has no equals, so duplicates are found by row and column; each cell enters a stroke
		// at most once.
		for (Cell cell : pattern) {
			if (cell.row == row && cell.column == column)
				return;
		}
		pattern.add(Cell.of(row, column));
		if (onPatternListener != null)
			onPatternListener.onPatternCellAdded(pattern);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellSize = getWidth() / 3f;
		int shown = pattern.size();
		if (displayMode == DisplayMode.Animate) {
			// With 3 cells the modulus is 4, so shown steps through 0, 1, 2, 3 every 700 ms and
			// starts over after 2800 ms; step 0 shows an empty grid between replays.
			shown = (int) ((SystemClock.uptimeMillis() - animateStart) / ANIMATE_CELL_MILLIS % (pattern.size() + 1));
			// Schedules the next frame while in Animate, so the replay keeps advancing without
			// touch events.
			postInvalidateDelayed(100);
		}
		patternPaint.setColor(displayMode == DisplayMode.Wrong ? 0xFFE53935 : 0xFF1E88E5);
		patternPaint.setStrokeWidth(cellSize / 12);
		// Segment i joins cell i-1 to cell i, so the shown cells give one segment fewer than their
		// count.
		for (int i = 1; i < shown; i++) {
			canvas.drawLine((pattern.get(i - 1).column + 0.5f) * cellSize, (pattern.get(i - 1).row + 0.5f) * cellSize,
					(pattern.get(i).column + 0.5f) * cellSize, (pattern.get(i).row + 0.5f) * cellSize, patternPaint);
		}
		for (int i = 0; i < shown; i++) {
			canvas.drawCircle((pattern.get(i).column + 0.5f) * cellSize, (pattern.get(i).row + 0.5f) * cellSize, cellSize / 5, patternPaint);
		}
		dotPaint.setColor(0xFF757575);
		// The grid dots are drawn last, on top of the pattern's circles and lines.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				canvas.drawCircle((column + 0.5f) * cellSize, (row + 0.5f) * cellSize, cellSize / 12, dotPaint);
			}
		}
	}
}
