// Stand-in for com.egeniq.utils.api.APIClient (maker's library): sends GET/POST requests to the API
// (paths relative to the base URL, or absolute URLs) and returns the JSON object reply.
// A non-2xx reply {"error": {"code", "message"}} becomes APIException(code, message);
// an I/O or JSON failure becomes APIException(Exception).
package com.egeniq.utils.api;

import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class APIClient {
	public enum ResponseType {
		JSON
	}

	private final String _baseURL;
	private final String _secureBaseURL;
	private boolean _loggingEnabled = false;

	public APIClient(String baseURL, String secureBaseURL) {
		_baseURL = baseURL;
		_secureBaseURL = secureBaseURL;
	}

	protected void _setLoggingEnabled(boolean loggingEnabled) {
		_loggingEnabled = loggingEnabled;
	}

	public JSONObject get(String path) throws APIException {
		return get(path, false);
	}

	public JSONObject get(String path, boolean useSSL) throws APIException {
		return get(path, useSSL, null);
	}

	public JSONObject get(String path, boolean useSSL, Header[] headers) throws APIException {
		return _request(new HttpRequestBase("GET", _getURL(path, useSSL)), headers);
	}

	public JSONObject post(String path, HttpEntity entity, boolean useSSL) throws APIException {
		return post(path, entity, useSSL, null);
	}

	public JSONObject post(String path, HttpEntity entity, boolean useSSL, Header[] headers) throws APIException {
		HttpRequestBase request = new HttpRequestBase("POST", _getURL(path, useSSL));
		request.setEntity(entity);
		return _request(request, headers);
	}

	private String _getURL(String path, boolean useSSL) {
		return path.matches("(?i)https?://.*") ? path : (useSSL ? _secureBaseURL : _baseURL) + path;
	}

	private JSONObject _request(HttpRequestBase request, Header[] headers) throws APIException {
		if (headers != null) {
			for (Header header : headers) {
				if (header != null) {
					request.setHeader(header);
				}
			}
		}
		return (JSONObject)_executeAPIRequest(ResponseType.JSON, request);
	}

	protected Object _executeAPIRequest(ResponseType responseType, HttpRequestBase request) throws APIException {
		try {
			HttpURLConnection connection = (HttpURLConnection)request.getURI().toURL().openConnection();
			connection.setRequestMethod(request.getMethod());
			for (org.apache.http.Header header : request.getAllHeaders()) {
				connection.setRequestProperty(header.getName(), header.getValue());
			}
			if (request.getEntity() != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", request.getEntity().getContentType().getValue());
				OutputStream output = connection.getOutputStream();
				request.getEntity().writeTo(output);
				output.close();
			}

			int status = connection.getResponseCode();
			InputStream input = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
			String body = input == null ? "" : IOUtils.toString(input, "UTF-8");
			connection.disconnect();
			if (_loggingEnabled) {
				Log.d("APIClient", request.getMethod() + " " + request.getURI() + " -> " + status + ": " + body);
			}

			if (status / 100 != 2) {
				JSONObject error = new JSONObject(body).getJSONObject("error");
				throw new APIException(error.getString("code"), error.optString("message"));
			}
			return new JSONObject(body);
		} catch (IOException e) {
			throw new APIException(e);
		} catch (JSONException e) {
			throw new APIException(e);
		}
	}
}
