/*
 * Holds a station's Plus status together with its social items and menu items. The lists are
 * stored and returned by reference, so changes made through a getter show in the station.
 * PlusStatus includes UNKNOWN alongside OPEN, CLOSED, PAUSED and DISABLED, and nothing here sets a
 * default.
 */
package nl.raltalin.plus.data.model.entity;

import java.util.ArrayList;

public class Station extends AbstractEntity {

	public enum PlusStatus {
		OPEN, CLOSED, PAUSED, DISABLED, UNKNOWN
	}

	private PlusStatus _plusStatus;
	private ArrayList<SocialItem> _socialItems;
	private ArrayList<MenuItem> _menuItems;

	// #region getters & setters

	public PlusStatus getPlusStatus() {
		return _plusStatus;
	}

	public void setPlusStatus(PlusStatus value) {
		this._plusStatus = value;
	}

	public ArrayList<SocialItem> getSocialItems() {
		return _socialItems;
	}

	public void setSocialItems(ArrayList<SocialItem> value) {
		this._socialItems = value;
	}

	public ArrayList<MenuItem> getMenuItems() {
		return _menuItems;
	}

	public void setMenuItems(ArrayList<MenuItem> value) {
		this._menuItems = value;
	}

	// #endregion
}
