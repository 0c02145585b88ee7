/*
 * Holds a link's URL, a fallback URL, an icon and a title, built empty or through the
 * four-argument constructor, which routes each value through its setter.
 */
package nl.raltalin.plus.data.model.entity;

public class Link extends AbstractEntity {

	private String _url;
	private String _fallbackUrl;
	private Image _icon;
	private String _title;

	// #region constructor

	public Link() {

	}

	public Link(String url, String fallbackUrl, Image icon, String title) {
		setUrl(url);
		setFallbackUrl(fallbackUrl);
		setIcon(icon);
		setTitle(title);
	}

	// #endregion

	// #region getters & setters

	public String getUrl() {
		return _url;
	}

	public void setUrl(String value) {
		this._url = value;
	}

	public String getFallbackUrl() {
		return _fallbackUrl;
	}

	public void setFallbackUrl(String value) {
		this._fallbackUrl = value;
	}

	public Image getIcon() {
		return _icon;
	}

	public void setIcon(Image value) {
		this._icon = value;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String value) {
		this._title = value;
	}

	// #endregion

	// #region toString

	public String toString() {
		String result = super.toString() + "\n";
		result += "Title: " + getTitle() + "\n";
		result += "Url " + getUrl() + "\n";
		result += "FallbackUrl: " + getFallbackUrl() + "\n";
		// getIcon() is dereferenced, so toString needs an icon set; the other fields print as null
		// when unset.
		result += "Icon: " + getIcon().toString() + "\n";
		result += "\n";
		return result;
	}

	// #endregion

}
