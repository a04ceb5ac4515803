package com.bridera.applock.pattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 grid that a pattern is drawn on by touch. Each dot the finger reaches joins the pattern
 * once; lifting the finger hands the finished pattern to the listener.
 */
public class LockPatternView extends View {

	/**
	 * One dot of the grid, by row and column (0 to 2). There is one instance per dot, so cells
	 * compare by identity.
	 */
	public static class Cell {
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int row = 0; row < 3; row++) {
				for (int column = 0; column < 3; column++) {
					CELLS[row][column] = new Cell(row, column);
				}
			}
		}

		public final int row;
		public final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return CELLS[row][column];
		}
	}

	public interface OnPatternListener {
		/** A dot has just joined the pattern that is being drawn. */
		void onPatternCellAdded(List<Cell> pattern);

		/** The finger was lifted; the pattern holds at least one dot. */
		void onPatternDetected(List<Cell> pattern);
	}

	private final List<Cell> pattern = new ArrayList<Cell>();
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener listener;
	private boolean inProgress;
	private boolean wrong;
	private float fingerX;
	private float fingerY;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotPaint.setColor(Color.WHITE);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	/** Shows the pattern on screen as wrong, until the next touch or clearPattern. */
	public void showWrongPattern() {
		wrong = true;
		invalidate();
	}

	public void clearPattern() {
		pattern.clear();
		inProgress = false;
		wrong = false;
		invalidate();
	}

	private float centerX(int column) {
		return (column + 0.5f) * getWidth() / 3;
	}

	private float centerY(int row) {
		return (row + 0.5f) * getHeight() / 3;
	}

	/** Adds the dot under (x, y), if the point is near enough to a dot not yet in the pattern. */
	private void addCellAt(float x, float y) {
		int column = (int) (x * 3 / getWidth());
		int row = (int) (y * 3 / getHeight());
		if (row < 0 || row > 2 || column < 0 || column > 2) {
			return;
		}
		float radius = Math.min(getWidth(), getHeight()) / 3 * 0.35f;
		Cell cell = Cell.of(row, column);
		if (Math.hypot(x - centerX(column), y - centerY(row)) <= radius && !pattern.contains(cell)) {
			pattern.add(cell);
			if (listener != null) {
				listener.onPatternCellAdded(pattern);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The alarm disables the screen's views; a disabled grid takes no pattern.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			inProgress = true;
			addCellAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++) {
				addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			addCellAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			inProgress = false;
			if (!pattern.isEmpty() && listener != null) {
				listener.onPatternDetected(new ArrayList<Cell>(pattern));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			break;
		}
		fingerX = event.getX();
		fingerY = event.getY();
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		pathPaint.setColor(wrong ? Color.RED : Color.rgb(0x4F, 0xC3, 0xF7));
		for (int i = 1; i < pattern.size(); i++) {
			Cell from = pattern.get(i - 1);
			Cell to = pattern.get(i);
			canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), pathPaint);
		}
		if (inProgress && !pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), fingerX, fingerY, pathPaint);
		}
		float dotRadius = Math.min(getWidth(), getHeight()) / 30f;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				boolean selected = pattern.contains(Cell.of(row, column));
				canvas.drawCircle(centerX(column), centerY(row), selected ? dotRadius * 2 : dotRadius,
						selected ? pathPaint : dotPaint);
			}
		}
	}
}
