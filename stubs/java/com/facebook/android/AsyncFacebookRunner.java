// Stand-in for the old Facebook Android SDK's AsyncFacebookRunner: Graph API requests go to the
// stand-in server (system property standin.url) on a background thread.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class AsyncFacebookRunner {

	/**
	 * Called on the runner's background thread.
	 */
	public interface RequestListener {

		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook _facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		_facebook = facebook;
	}

	/**
	 * GET {standin.url}facebook{graphPath} (graphPath starts with "/"), plus access_token when
	 * the Facebook object has one. The reply text goes to onComplete; a 404 to
	 * onFileNotFoundException, other failures to onIOException.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url = System.getProperty("standin.url", "http://127.0.0.1:8642/") + "facebook" + graphPath;
					if (_facebook._accessToken != null) {
						url = url + (url.indexOf('?') < 0 ? "?" : "&") + "access_token=" + URLEncoder.encode(_facebook._accessToken, "UTF-8");
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					String response = IOUtils.toString(connection.getInputStream(), "UTF-8");
					connection.disconnect();
					listener.onComplete(response, null);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
}
