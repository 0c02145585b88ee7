/*
 * Holds one item of a Run: its layout size, thumbnail, type, air status, open status, visibility
 * flags, location, teaser and share texts, social keywords, layers and raw JSON. Run.setItems
 * fills the back-reference to the owning run. Run.update passes each item of a newer Run to the
 * update of the existing Item with the same guid, so that instance is kept. Most fields carry
 * @Updateable, with _layers naming setLayers as its setter; _guid and _run do not.
 */
package nl.raltalin.plus.data.model.entity;

import android.location.Address;

public class Item extends AbstractEntity implements Cloneable {

	/**
	 * Boxed, so getGuid unboxes it: setGuid must run before getGuid is read, or the unboxing
	 * throws.
	 */
	private Integer _guid;
	@Updateable
	private GridSize _size;
	@Updateable
	private Image _thumb;
	@Updateable
	private Type _type;
	@Updateable
	private OpenStatus _openStatus;
	@Updateable
	private Status _status;
	/**
	 * _hidden, _main and _isInNetherlands are Boolean wrappers that stay null until their setters
	 * run.
	 */
	@Updateable
	private Boolean _hidden;
	@Updateable
	private String _name;
	@Updateable
	private Boolean _main;
	@Updateable
	private Boolean _isInNetherlands;
	@Updateable
	private Address _location;
	@Updateable
	private String _teaserText1;
	@Updateable
	private String _teaserText2;
	@Updateable
	private String _disabledText;
	@Updateable
	private String _shareURL;
	@Updateable
	private String[] _twitterHashtags;
	@Updateable
	private String[] _twitterCelebrities;
	@Updateable
	private String[] _buzzKeywords;
	@Updateable(setter = "setLayers")
	private Layer[] _layers;
	@Updateable
	private String _json;

	// relations
	private Run _run;

	/**
	 * Run.getHomeItem and Run.getPreviewItem each return the first item of type HOME or PREVIEW.
	 */
	public static enum Type {
		PREVIEW, HOME, REGULAR
	}

	/**
	 * Item has its own Status enum, separate from Run.Status though with the same constants;
	 * Item.isCurrent and Run.isCurrent each compare against their own.
	 */
	public static enum Status {
		UNAIRED, CURRENT, AIRED
	}

	/**
	 * Run.getOpenItems keeps only OPEN, so OPEN_ON_START items are left out of that list.
	 */
	public static enum OpenStatus {
		CLOSED, OPEN, OPEN_ON_START
	}

	// #region getters & setters

	public int getGuid() {
		return _guid;
	}

	public void setGuid(int value) {
		this._guid = value;
	}

	public Run getRun() {
		return _run;
	}

	public void setRun(Run value) {
		this._run = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		this._name = value;
	}

	public String getTeaserText1() {
		return _teaserText1;
	}

	public void setTeaserText1(String value) {
		this._teaserText1 = value;
	}

	public String getTeaserText2() {
		return _teaserText2;
	}

	public void setTeaserText2(String value) {
		this._teaserText2 = value;
	}

	public GridSize getSize() {
		return _size;
	}

	public void setSize(GridSize value) {
		this._size = value;
	}

	public Image getThumb() {
		return _thumb;
	}

	public void setThumb(Image value) {
		this._thumb = value;
	}

	public boolean isMain() {
		// A null _main, as on an item never given the flag, gives false; Run.getVisibleMainItems
		// relies on this.
		return this._main != null && this._main.booleanValue();
	}

	public void setMain(boolean value) {
		this._main = value;
	}

	public Type getType() {
		return _type;
	}

	public void setType(Type value) {
		this._type = value;
	}

	public Status getStatus() {
		return _status;
	}

	public void setStatus(Status value) {
		this._status = value;
	}

	public OpenStatus getOpenStatus() {
		return _openStatus;
	}

	public void setOpenStatus(OpenStatus value) {
		this._openStatus = value;
	}

	public boolean isHidden() {
		// Same null-as-false rule; Run.getVisibleItems and getVisibleMainItems skip items for
		// which this is true.
		return this._hidden != null && this._hidden.booleanValue();
	}

	public void setHidden(boolean value) {
		this._hidden = value;
	}

	public boolean isInNetherlands() {
		return this._isInNetherlands != null && this._isInNetherlands.booleanValue();
	}

	public void setIsInNetherlands(boolean value) {
		this._isInNetherlands = value;
	}

	public Address getLocation() {
		return _location;
	}

	public void setLocation(Address value) {
		this._location = value;
	}

	public String getShareURL() {
		return _shareURL;
	}

	public void setShareURL(String value) {
		this._shareURL = value;
	}

	public String getDisabledText() {
		return _disabledText;
	}

	public void setDisabledText(String value) {
		this._disabledText = value;
	}

	public Layer[] getLayers() {
		return _layers;
	}

	public void setLayers(Layer[] value) {
		this._layers = value;
	}

	public String[] getTwitterHashtags() {
		return _twitterHashtags;
	}

	public void setTwitterHashtags(String[] value) {
		this._twitterHashtags = value;
	}

	public String[] getTwitterCelebrities() {
		return _twitterCelebrities;
	}

	public void setTwitterCelebrities(String[] value) {
		this._twitterCelebrities = value;
	}

	public String[] getBuzzKeywords() {
		return _buzzKeywords;
	}

	public void setBuzzKeywords(String[] value) {
		this._buzzKeywords = value;
	}

	public String getJSON() {
		return _json;
	}

	public void setJSON(String value) {
		this._json = value;
	}

	public boolean isCurrent() {
		// Used by Run.getCurrentItem, which only asks once the run itself is CURRENT.
		return getStatus() == Status.CURRENT;
	}
}
