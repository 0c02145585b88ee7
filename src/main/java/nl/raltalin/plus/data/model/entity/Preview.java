/*
 * Holds a preview's title, date, text, video and image.
 */
package nl.raltalin.plus.data.model.entity;

import java.util.Date;

public class Preview extends AbstractEntity {

	private String _text;
	private Date _date;
	private String _title;
	private Video _video;
	private Image _image;

	// #region getters & setters

	public String getText() {
		return _text;
	}

	public void setText(String value) {
		this._text = value;
	}

	public Date getDate() {
		return _date;
	}

	public void setDate(Date value) {
		this._date = value;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String value) {
		this._title = value;
	}

	public Video getVideo() {
		return _video;
	}

	public void setVideo(Video value) {
		this._video = value;
	}

	public Image getImage() {
		return _image;
	}

	public void setImage(Image value) {
		this._image = value;
	}

	// #endregion

	// #region toString

	public String toString() {
		String result = super.toString() + "\n";
		result += "Title: " + getTitle() + "\n";
		// getDate().toString() needs the date set; the image goes through string concatenation and
		// prints null when absent, and the video is left out of the output.
		result += "Date: " + getDate().toString() + "\n";
		result += "Text: " + getText() + "\n";
		result += "Image: " + getImage();
		return result;
	}

	// #endregion
}
