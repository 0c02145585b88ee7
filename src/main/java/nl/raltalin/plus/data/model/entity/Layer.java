/*
 * Describes one layer: its type and name strings, grid position and size, stacking order and the
 * widgets it holds.
 */
package nl.raltalin.plus.data.model.entity;

public class Layer extends AbstractEntity {

	private int _guid;
	private String _type;
	private String _name;
	private GridPosition _position;
	private int _zIndex;
	private GridSize _size;
	private Widget[] _widgets;

	public int getGuid() {
		return _guid;
	}

	public void setGuid(int value) {
		this._guid = value;
	}

	public String getType() {
		return _type;
	}

	public void setType(String value) {
		this._type = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		this._name = value;
	}

	public GridPosition getPosition() {
		return _position;
	}

	public void setPosition(GridPosition value) {
		this._position = value;
	}

	public int getZIndex() {
		return _zIndex;
	}

	public void setZIndex(int value) {
		this._zIndex = value;
	}

	public GridSize getSize() {
		return _size;
	}

	public void setSize(GridSize value) {
		this._size = value;
	}

	public Widget[] getWidgets() {
		return _widgets;
	}

	public void setWidgets(Widget[] value) {
		this._widgets = value;
		// Each widget is pointed back at this layer after the array is stored; a null array or a
		// null entry throws here, and the array is kept by reference, not copied.
		for (int i = 0; i < value.length; i++)
			value[i].setLayer(this);
	}
}
