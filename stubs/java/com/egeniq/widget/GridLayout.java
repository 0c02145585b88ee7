// Stand-in for com.egeniq.widget.GridLayout (maker's library): a ViewGroup of columnCount x rowCount
// equal cells. Each child takes the cells given by its LayoutParams (row, rowSpan, column, columnSpan),
// moved and resized by the LayoutParams' adjustments (pixels), and never lies outside the grid.
// Children may overlap and are drawn in child order.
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
	 * left, top, right, bottom of the child's cells, adjustments applied, inside the grid.
	 */
	private int[] _getFrame(View child, int width, int height) {
		LayoutParams params = (LayoutParams)child.getLayoutParams();
		int left = width * params._column / _columnCount + params._adjustX;
		int top = height * params._row / _rowCount + params._adjustY;
		int right = width * (params._column + params._columnSpan) / _columnCount + params._adjustX + params._adjustWidth;
		int bottom = height * (params._row + params._rowSpan) / _rowCount + params._adjustY + params._adjustHeight;
		return new int[] { Math.max(0, left), Math.max(0, top), Math.min(width, right), Math.min(height, bottom) };
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		private final int _row;
		private final int _rowSpan;
		private final int _column;
		private final int _columnSpan;
		private int _adjustX = 0;
		private int _adjustY = 0;
		private int _adjustWidth = 0;
		private int _adjustHeight = 0;

		public LayoutParams(int row, int rowSpan, int column, int columnSpan) {
			super(MATCH_PARENT, MATCH_PARENT);
			_row = row;
			_rowSpan = rowSpan;
			_column = column;
			_columnSpan = columnSpan;
		}

		/**
		 * Moves the cells' frame by x and y and grows it by width and height (pixels): (-170, 0, 170, 0)
		 * widens it 170 to the left only.
		 */
		public void setAdjustments(int x, int y, int width, int height) {
			_adjustX = x;
			_adjustY = y;
			_adjustWidth = width;
			_adjustHeight = height;
		}
	}
}
