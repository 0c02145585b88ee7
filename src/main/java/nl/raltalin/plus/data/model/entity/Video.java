/*
 * Holds one video's title, banner, thumbnail image and numeric id, and prints them after the base
 * entity's text in toString.
 */
package nl.raltalin.plus.data.model.entity;

public class Video extends AbstractEntity {
	
	// private
	private Image _thumb;
	private String _title;
	private String _banner;
	private long _videoId;
	
	// setters
	public void setThumb(Image thumb) {
		_thumb = thumb;
	}

	public void setTitle(String title) {
		_title = title;
	}
	
	public void setBanner(String banner) {
		_banner = banner;
	}
	
	public void setVideoId(long videoId) {
		_videoId = videoId;
	}
	
	// getters
	public Image getThumb() {
		return _thumb;
	}

	public String getTitle() {
		return _title;
	}

	public String getBanner() {
		return _banner;
	}

	public long getVideoId() {
		return _videoId;
	}

	@Override
	public String toString() {
		// Each field goes on its own line; string concatenation prints null fields as "null" and
		// prints the thumbnail through its own toString.
		return super.toString() + "\nTitle: " + this.getTitle() +
				"\nBanner: " + this.getBanner() +
				"\nThumb: " + this.getThumb() +
				"\nVideo: " + this.getVideoId();
	}
}
