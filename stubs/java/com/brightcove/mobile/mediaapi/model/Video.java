// Stand-in for the Brightcove Media API's Video model: the playable URL of a video.
package com.brightcove.mobile.mediaapi.model;

public class Video {

	private String _flvUrl;

	public String getFlvUrl() {
		return _flvUrl;
	}

	public void setFlvUrl(String flvUrl) {
		_flvUrl = flvUrl;
	}
}
