/*
 * Holds a page's layers and grid size; unlike Layer.setWidgets, setLayers sets no back-reference
 * on the layers.
 */
package nl.raltalin.plus.data.model.entity;

public class Page extends AbstractEntity {

	private Layer[] _layers;
	private GridSize _size;

	public void setLayers(Layer[] value) {
		this._layers = value;
	}

	public Layer[] getLayers() {
		return _layers;
	}

	public GridSize getSize() {
		return _size;
	}

	public void setSize(GridSize value) {
		this._size = value;
	}
}
