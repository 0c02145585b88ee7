/*
 * Describes one widget: its guid, layer, type string, grid position, params, HTML, JSON text,
 * extra data and the conditions attached to it. Params and extra are typed as Object, so callers
 * must know what to cast them to. A Condition pairs a type string with a version string and gets
 * both in its constructor.
 */
package nl.raltalin.plus.data.model.entity;

public class Widget extends AbstractEntity {
	
	// private
	private int _guid;
	private Layer _layer;
	private String _type;
	private GridPosition _position;
	private Object _params;
    private String _html;
	/**
	 * Null until setConditions is called; the array is kept by reference, not copied.
	 */
	private Condition[] _conditions;
	private String _json;
	private Object _extra;
	
	// setters
	public void setGuid(int guid) {
		_guid = guid;
	}

	public void setLayer(Layer layer) {
		_layer = layer;
	}
	
	public void setType(String type) {
		_type = type;
	}
	
	public void setPosition(GridPosition position) {
		_position = position;
	}
	
	public void setParams(Object params) {
		_params = params;
	}

    public void setHtml(String html) {
        _html = html;
    }

	public void setConditions(Condition[] conditions) {
		_conditions = conditions;
	}
	
	/**
	 * The JSON text is stored apart from params and html, and setting one of them leaves the
	 * others as they were.
	 */
	public void setJSON(String json) {
		_json = json;
	}
	
	public void setExtra(Object extra) {
		_extra = extra;
	}
	
	// getters
	public int getGuid() {
		return _guid;
	}

	public Layer getLayer() {
		return _layer;
	}

	public String getType() {
		return _type;
	}

	public GridPosition getPosition() {
		return _position;
	}

	public Object getParams() {
		return _params;
	}

    public String getHtml() {
        return _html;
    }

	public Condition[] getConditions() {
		return _conditions;
	}

	public String getJSON() {
		return _json;
	}

	public Object getExtra() {
		return _extra;
	}
	
	// widget condition
	public static class Condition extends AbstractEntity {
		
		// private
		private String _type;
		private String _version;
		
		// constructor
		public Condition(String type, String version) {
			this.setType(type);
			this.setVersion(version);
		}
		
		// setters
		public void setType(String type) {
			_type = type;
		}
		
		public void setVersion(String version) {
			_version = version;
		}
		
		// getters
		public String getType() {
			return _type;
		}
		
		public String getVersion() {
			return _version;
		}
		
	}
	
}
