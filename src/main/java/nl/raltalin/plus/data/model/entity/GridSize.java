/*
 * Immutable grid dimensions, given as a column count and a row count.
 */
package nl.raltalin.plus.data.model.entity;

public class GridSize extends AbstractEntity
{
	private int _columns, _rows;
	
	public GridSize(int columns, int rows)
	{
		_columns = columns;
		_rows	 = rows;
	}
	
	public int getColumns() { return _columns; }
	public int getRows()    { return _rows; }
}
