/*
 * Describes one menu entry: a title, an int icon and an optional Image icon, the bar type, the
 * action, a free-form params object and a visibility flag. The shorter constructors chain into the
 * six-argument one, filling defaults along the way.
 */
package nl.raltalin.plus.data.model.entity;

public class MenuItem extends AbstractEntity {

	public enum MenuBarType {
		LONG, SHORT, UNCHANGED
	}

	public enum MenuAction {
		NONE, HOME, PLUS, PLUS_CURRENT, LOGIN, LOGIN_LOGOUT, LOGOUT, PROFILE, KIJK, GUIDE, SOCIAL, ABOUT, LINK_PLUS, LINK_EXTERNAL, LINK_KIJK, LINK_NONE
	}

	private String _title;
	private int _icon;
	private Image _iconImage;
	private MenuBarType _barType;
	private MenuAction _action;
	/**
	 * Typed as Object, so readers must cast it themselves.
	 */
	private Object _params;
	private boolean _visible;

	// #region constructor

	public MenuItem() {

	}

	/**
	 * new MenuItem("Home", icon, MenuAction.HOME) becomes barType LONG, params null and visible
	 * true, and _iconImage stays null, since no constructor sets it.
	 */
	public MenuItem(String title, int icon, MenuAction action) {
		this(title, icon, action, MenuBarType.LONG);
	}

	public MenuItem(String title, int icon, MenuAction action, MenuBarType barType) {
		this(title, icon, action, barType, null);
	}

	public MenuItem(String title, int icon, MenuAction action, MenuBarType barType, Object params) {
		this(title, icon, action, barType, params, true);
	}

	public MenuItem(String title, int icon, MenuAction action, MenuBarType barType, Object params, boolean visible) {
		this._title = title;
		this._icon = icon;
		this._action = action;
		this._barType = barType;
		this._params = params;
		this._visible = visible;
	}

	// #endregion

	// #region getters & setters

	public String getTitle() {
		return _title;
	}

	public void setTitle(String value) {
		this._title = value;
	}

	public int getIcon() {
		return _icon;
	}

	public void setIcon(int value) {
		this._icon = value;
	}

	public Image getIconImage() {
		return _iconImage;
	}

	public void setIconImage(Image value) {
		this._iconImage = value;
	}

	public MenuAction getAction() {
		return _action;
	}

	public void setAction(MenuAction value) {
		this._action = value;
	}

	public MenuBarType getBarType() {
		return _barType;
	}

	public void setBarType(MenuBarType value) {
		this._barType = value;
	}

	public Object getParams() {
		return _params;
	}

	public void setParams(Object value) {
		this._params = value;
	}

	public boolean isVisible() {
		return this._visible;
	}

	public void setIsVisible(boolean value) {
		this._visible = value;
	}

	// #endregion

	// #region toString

	public String toString() {
		// Calls name() on the action, so toString needs an action set; the no-argument constructor
		// leaves it null.
		return "Title: " + getTitle() + " Action: " + getAction().name() + " Visible:" + isVisible();
	}

	// #endregion

}
