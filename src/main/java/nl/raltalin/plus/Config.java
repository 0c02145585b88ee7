package nl.raltalin.plus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.egeniq.utils.api.APIException;

import org.json.JSONObject;

import nl.raltalin.plus.api.SBSAPIUtils;

/**
 * Settings that ship with the app (the manifest's application meta-data), plus the remote
 * configuration fetched by refresh. The API client is only asked for inside refresh, because the
 * client itself is built from this config.
 */
public class Config {

	public enum Platform {
		PHONE, TABLET
	}

	public interface OnConfigRefreshCompleteListener {
		void onConfigRefreshComplete(boolean success);
	}

	private final Platform _platform;
	private final String _stationCode;
	private final String _baseURL;
	private final String _secureBaseURL;
	private final String _pubnubSubscribeKey;
	private final boolean _pubnubUseSSL;
	private final String _facebookConsumerKey;
	private final String _comScoreSalt;
	private final String _comScorePixelURL;
	private final String _bcReadToken;
	private String _placeholder;

	public Config(Context context) {
		// Screens whose smallest width is 600dp or more are tablets.
		_platform = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? Platform.TABLET : Platform.PHONE;

		Bundle metaData;
		try {
			metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}

		_stationCode = metaData.getString("stationCode");
		_baseURL = metaData.getString("baseURL");
		_secureBaseURL = metaData.getString("secureBaseURL");
		_pubnubSubscribeKey = metaData.getString("pubnubSubscribeKey");
		_pubnubUseSSL = metaData.getBoolean("pubnubUseSSL");
		_facebookConsumerKey = metaData.getString("facebookConsumerKey");
		_comScoreSalt = metaData.getString("comScoreSalt");
		_comScorePixelURL = metaData.getString("comScorePixelURL");
		_bcReadToken = metaData.getString("bcReadToken");
	}

	/**
	 * Fetches the remote configuration off the main thread. On success its placeholder (null when
	 * absent) is taken over; on failure nothing changes. The listener is called on the main thread either way.
	 */
	public void refresh(final OnConfigRefreshCompleteListener listener) {
		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject data = null;
				try {
					data = ServiceContainer.getInstance().getAPIClient().get("config", true);
				} catch (APIException e) {}

				return data;
			}

			@Override
			protected void onPostExecute(JSONObject data) {
				if (data != null) {
					_placeholder = SBSAPIUtils.getString(data, "placeholder", null);
				}
				listener.onConfigRefreshComplete(data != null);
			}
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
	}

	public Platform getPlatform() {
		return _platform;
	}

	public String getStationCode() {
		return _stationCode;
	}

	public String getBaseURL() {
		return _baseURL;
	}

	public String getSecureBaseURL() {
		return _secureBaseURL;
	}

	public String getPubnubSubscribeKey() {
		return _pubnubSubscribeKey;
	}

	public boolean getPubnubUseSSL() {
		return _pubnubUseSSL;
	}

	public String getFacebookConsumerKey() {
		return _facebookConsumerKey;
	}

	public String getComScoreSalt() {
		return _comScoreSalt;
	}

	public String getComScorePixelURL() {
		return _comScorePixelURL;
	}

	public String getBcReadToken() {
		return _bcReadToken;
	}

	/**
	 * Null until a refresh brings a placeholder URL.
	 */
	public String getPlaceholder() {
		return _placeholder;
	}
}
