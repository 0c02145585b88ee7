/*
 * Holds one social item: a guid, a start and end date, and two string arrays, one of hashtags and
 * one of extra values, each stored and returned as the same array with nothing derived.
 */
package nl.raltalin.plus.data.model.entity;

import java.util.Date;

public class SocialItem extends AbstractEntity {

	private int _guid;
	private Date _startAt;
	private Date _endAt;
	private String[] _extra;
	private String[] _hashtags;

	// #region getters & setters

	public void setGuid(int value) {
		this._guid = value;
	}

	public int getGuid() {
		return _guid;
	}

	public void setStartAt(Date value) {
		this._startAt = value;
	}

	public Date getStartAt() {
		return _startAt;
	}

	public void setEndAt(Date value) {
		this._endAt = value;
	}

	public Date getEndAt() {
		return _endAt;
	}

	public void setHashtags(String[] value) {
		this._hashtags = value;
	}

	public String[] getHashtags() {
		return _hashtags;
	}

	public void setExtra(String[] value) {
		this._extra = value;
	}

	public String[] getExtra() {
		return _extra;
	}

	// #endregion
}
