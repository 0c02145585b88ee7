// Stand-in for com.egeniq.widget.GridLayout (maker's library): a ViewGroup of columnCount x rowCount
// equal cells. Each child takes the cells given by its LayoutParams (row, rowSpan, column, columnSpan),
// moved edge by edge by the LayoutParams' adjustments (pixels). Children may overlap and are drawn
// in child order.
package com.egeniq.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GridLayout extends ViewGroup {
	private int _columnCount = 1;
	private int _rowCount = 1;

	public GridLayout(Context context) {
		super(context);
	}

	public GridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColumnCount(int columnCount) {
		_columnCount = columnCount;
		requestLayout();
	}

	public void setRowCount(int rowCount) {
		_rowCount = rowCount;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Without a given height the cells are square.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width * _rowCount / _columnCount : MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		for (int i = 0; i < getChildCount(); i++) {
			int[] frame = _getFrame(getChildAt(i), width, height);
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.max(0, frame[2] - frame[0]), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, frame[3] - frame[1]), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			int[] frame = _getFrame(getChildAt(i), r - l, b - t);
			getChildAt(i).layout(frame[0], frame[1], frame[2], frame[3]);
		}
	}

	/**
	 * left, top, right, bottom of the child's cells, adjustments applied.
	 */
	private int[] _getFrame(View child, int width, int height) {
		LayoutParams params = (LayoutParams)child.getLayoutParams();
		return new int[] {
			width * params._column / _columnCount + params._adjustLeft,
			height * params._row / _rowCount + params._adjustTop,
			width * (params._column + params._columnSpan) / _columnCount + params._adjustRight,
			height * (params._row + params._rowSpan) / _rowCount + params._adjustBottom
		};
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		private final int _row;
		private final int _rowSpan;
		private final int _column;
		private final int _columnSpan;
		private int _adjustLeft = 0;
		private int _adjustTop = 0;
		private int _adjustRight = 0;
		private int _adjustBottom = 0;

		public LayoutParams(int row, int rowSpan, int column, int columnSpan) {
			super(MATCH_PARENT, MATCH_PARENT);
			_row = row;
			_rowSpan = rowSpan;
			_column = column;
			_columnSpan = columnSpan;
		}

		/**
		 * Moves the cell's left, top, right and bottom edges by these pixels.
		 */
		public void setAdjustments(int left, int top, int right, int bottom) {
			_adjustLeft = left;
			_adjustTop = top;
			_adjustRight = right;
			_adjustBottom = bottom;
		}
	}
}
