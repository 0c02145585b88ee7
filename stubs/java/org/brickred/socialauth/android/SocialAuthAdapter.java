// Stand-in for socialauth-android's SocialAuthAdapter: sign-in with Facebook or Twitter happens
// locally, at once; the provider it yields hands its API calls to the stand-in server
// (system property standin.url).
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.Contact;
import org.brickred.socialauth.Permission;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.plugin.Plugin;
import org.brickred.socialauth.util.AccessGrant;
import org.brickred.socialauth.util.Response;

/**
 * authorize() signs the user in locally and calls the listener's onComplete at once, on the
 * caller's thread. The profile and token are fixed per provider ("facebook", "twitter"), so the
 * server recognises the same user every time:
 * validated id "standin-{provider}", display name "Stand-in {Provider} user",
 * image "{standin.url}images/blue-thumb.png", access token "standin-{provider}-token".
 */
public class SocialAuthAdapter {

	public enum Provider {
		FACEBOOK, TWITTER
	}

	private DialogListener _listener;
	private StandInAuthProvider _provider;

	public SocialAuthAdapter(DialogListener listener) {
		_listener = listener;
	}

	public void setListener(DialogListener listener) {
		_listener = listener;
	}

	public void authorize(Context context, Provider provider) {
		_provider = new StandInAuthProvider(provider.name().toLowerCase(Locale.US));
		_listener.onComplete(new Bundle());
	}

	/**
	 * The profile of the last authorize, null before.
	 */
	public Profile getUserProfile() {
		return _provider == null ? null : _provider._profile;
	}

	public AuthProvider getCurrentProvider() {
		return _provider;
	}

	/**
	 * The signed-in provider. Stored by the app with Java serialization. getUserProfile answers
	 * locally; api() and updateStatus() send Twitter calls to the stand-in server.
	 */
	private static class StandInAuthProvider implements AuthProvider, Serializable {

		private static final long serialVersionUID = 1L;
		private static final String TWITTER_URL = "https://api.twitter.com/";

		private final String _providerId;
		private final Profile _profile = new Profile();
		private final AccessGrant _accessGrant;

		public StandInAuthProvider(String providerId) {
			_providerId = providerId;
			_profile.setProviderId(providerId);
			_profile.setValidatedId("standin-" + providerId);
			_profile.setDisplayName("Stand-in " + Character.toUpperCase(providerId.charAt(0)) + providerId.substring(1) + " user");
			_profile.setProfileImageURL(_serverURL() + "images/blue-thumb.png");
			_accessGrant = new AccessGrant("standin-" + providerId + "-token", null);
			_accessGrant.setProviderId(providerId);
		}

		@Override
		public Profile getUserProfile() {
			return _profile;
		}

		@Override
		public AccessGrant getAccessGrant() {
			return _accessGrant;
		}

		@Override
		public String getProviderId() {
			return _providerId;
		}

		/**
		 * Sends the request; a URL starting with https://api.twitter.com/ goes to
		 * {standin.url}twitter/ instead. GET params go in the query, POST params in a form body
		 * (else body as given). Header X-Standin-Token carries the access token.
		 */
		@Override
		public Response api(String url, String method, Map<String, String> params, Map<String, String> headers, String body) throws Exception {
			if (url.startsWith(TWITTER_URL)) {
				url = _serverURL() + "twitter/" + url.substring(TWITTER_URL.length());
			}
			String form = null;
			if (params != null && !params.isEmpty()) {
				StringBuilder builder = new StringBuilder();
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (builder.length() > 0) builder.append('&');
					builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
				form = builder.toString();
			}
			boolean formBody = form != null && !"GET".equals(method);
			if (form != null && !formBody) {
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + form;
			} else if (formBody) {
				body = form;
			}

			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setRequestProperty("X-Standin-Token", _accessGrant.getKey());
			if (formBody) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Sends the request now, also for callers that never read the reply.
			connection.getResponseCode();

			// Response's only constructor (taking the connection) is package-private.
			Constructor<Response> constructor = Response.class.getDeclaredConstructor(HttpURLConnection.class);
			constructor.setAccessible(true);
			return constructor.newInstance(connection);
		}

		/**
		 * Tweets the text: POST twitter/1.1/statuses/update.json, form status.
		 */
		@Override
		public Response updateStatus(String text) throws Exception {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("status", text);
			return api(TWITTER_URL + "1.1/statuses/update.json", "POST", params, null, null);
		}

		// Not used by the app.
		@Override public void logout() { }
		@Override public String getLoginRedirectURL(String successUrl) { throw new UnsupportedOperationException(); }
		@Override public Profile verifyResponse(Map<String, String> requestParams) { throw new UnsupportedOperationException(); }
		@Override public List<Contact> getContactList() { throw new UnsupportedOperationException(); }
		@Override public void setPermission(Permission permission) { throw new UnsupportedOperationException(); }
		@Override public void setAccessGrant(AccessGrant accessGrant) { throw new UnsupportedOperationException(); }
		@Override public Response uploadImage(String message, String fileName, InputStream inputStream) { throw new UnsupportedOperationException(); }
		@Override public boolean isSupportedPlugin(Class<? extends Plugin> clazz) { return false; }
		@Override public <T> T getPlugin(Class<T> clazz) { throw new UnsupportedOperationException(); }
		@Override public void registerPlugins() { throw new UnsupportedOperationException(); }
		@Override public void refreshToken(AccessGrant accessGrant) { throw new UnsupportedOperationException(); }
	}

	private static String _serverURL() {
		return System.getProperty("standin.url", "http://127.0.0.1:8642/");
	}
}
