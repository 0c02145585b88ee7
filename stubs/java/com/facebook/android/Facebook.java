// Stand-in for the old Facebook Android SDK's Facebook class: holds the access token;
// dialog() completes the dialog (e.g. "feed" = share) at the stand-in server (system property
// standin.url) without showing anything.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	/**
	 * Read by AsyncFacebookRunner.
	 */
	String _accessToken;

	/**
	 * The app id is not needed by the stand-in server.
	 */
	public Facebook(String appId) {
	}

	public void setAccessToken(String accessToken) {
		_accessToken = accessToken;
	}

	public void dialog(Context context, String action, DialogListener listener) {
		dialog(context, action, new Bundle(), listener);
	}

	/**
	 * POST {standin.url}facebook/{action} with the parameters (and access_token when set) as
	 * form; the reply {"post_id": s} goes to onComplete as a Bundle with "post_id". Runs in the
	 * background; the listener is called on the caller's thread (which must have a Looper).
	 */
	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuilder form = new StringBuilder();
					for (String key : parameters.keySet()) {
						_addParam(form, key, parameters.getString(key));
					}
					if (_accessToken != null) {
						_addParam(form, "access_token", _accessToken);
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("standin.url", "http://127.0.0.1:8642/") + "facebook/" + action).openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					JSONObject reply = new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
					connection.disconnect();

					final Bundle values = new Bundle();
					values.putString("post_id", reply.getString("post_id"));
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(values);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(new DialogError(e.toString()));
						}
					});
				}
			}
		}.start();
	}

	private static void _addParam(StringBuilder form, String name, String value) throws Exception {
		if (form.length() > 0) form.append('&');
		form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}
}
