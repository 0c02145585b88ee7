/*
 * Immutable placement of an item on a grid: its starting column and row, and how many columns and
 * rows it spans.
 */
package nl.raltalin.plus.data.model.entity;

public class GridPosition extends AbstractEntity
{
	private int _column, _columnSpan, _row, _rowSpan;
	
	/**
	 * Arguments come as column, then row, then the two spans.
	 */
	public GridPosition(int column, int row, int columnSpan, int rowSpan)
	{
		_column 	= column;
		_row 		= row;
		_columnSpan = columnSpan;
		_rowSpan 	= rowSpan;
	}
	
	public int getColumn() 	   { return _column; }
	public int getRow() 	   { return _row; }
	public int getColumnSpan() { return _columnSpan; }
	public int getRowSpan() 	   { return _rowSpan; }
}
