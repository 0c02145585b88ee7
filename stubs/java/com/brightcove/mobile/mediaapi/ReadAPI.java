// Stand-in for the Brightcove Media API's ReadAPI: video lookups at the stand-in server (system
// property standin.url) instead of Brightcove.
package com.brightcove.mobile.mediaapi;

import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadAPI {

	public ReadAPI(String readToken) {
	}

	public void setMediaDeliveryType(MediaDeliveryTypeEnum mediaDeliveryType) {
	}

	/**
	 * GET {standin.url}brightcove/videos/{id} ->
	 * {"id": long, "name": s, "FLVURL": s}. Throws on an unknown id (404) or a failed request.
	 * The field sets are not used.
	 */
	public Video findVideoById(long videoId, Set<String> videoFields, Set<String> customFields) throws IOException, JSONException {
		String url = System.getProperty("standin.url", "http://127.0.0.1:8642/") + "brightcove/videos/" + videoId;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		JSONObject json = new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
		connection.disconnect();

		Video video = new Video();
		video.setFlvUrl(json.getString("FLVURL"));
		return video;
	}
}
