/*
 * Loads the current station's link list from the API on a background task. fetchLinks requests
 * stations/<code>/links, and _parseLinks turns each item of the items array into a Link. The list,
 * or null after an API or JSON error, reaches the listener on the main thread.
 */
package nl.raltalin.plus.data.model;

import android.os.AsyncTask;

import com.egeniq.utils.api.APIException;

import java.util.ArrayList;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIClient;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.Link;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for fetching links
 *
 */
public class LinkModel {
	
	private static final boolean DEBUG = false;
	private static final String TAG = LinkModel.class.getName();
	
	private SBSAPIClient _apiClient;
	private Config _config;
	
	public LinkModel(SBSAPIClient apiClient, Config config) {
		_apiClient = apiClient;
		_config = config;
	}
	
	/**
	 * Interface for retrieving links
	 *
	 */
	public static interface OnFetchListener {
		public void onFetchComplete(ArrayList<Link> links);
	}
	
	/**
	 * Fetches links for the currently selected station.
	 * OnFetchListener returns null if something went wrong.
	 * @param listener
	 */
	public void fetchLinks(final OnFetchListener listener) {
		AsyncTask<Void, Void, ArrayList<Link>> task = new AsyncTask<Void, Void, ArrayList<Link>>() {

			@Override
			protected ArrayList<Link> doInBackground(Void... params) {
				ArrayList<Link> links = null;
				try {
					JSONObject rawResponse = _apiClient.get(String.format("stations/%s/links", _config.getStationCode()), true);
					// A response without an items array throws JSONException, so the listener
					// receives null.
					JSONArray rawLinkItems = rawResponse.getJSONArray("items");
					links = _parseLinks(rawLinkItems);
				} catch (APIException error) {
				} catch (JSONException error) {
				}
				return links;
			}

			@Override
			protected void onPostExecute(ArrayList<Link> result) {
				listener.onFetchComplete(result);
			}
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
	}
	
	/**
	 * Parses JSONArray containing items to an ArrayList.
	 * @param rawLinks
	 * @return
	 * @throws JSONException
	 */
	private ArrayList<Link> _parseLinks(JSONArray rawLinks) throws JSONException {
		// An empty items array yields an empty list, not null, which lets callers tell no links
		// apart from a failure.
		ArrayList<Link> links = new ArrayList<Link>();
		for (int i = 0; i < rawLinks.length(); i++) {
			JSONObject rawLink = rawLinks.getJSONObject(i);
			Link link = new Link();
			// Each field passes null as the default to SBSAPIUtils; a non-object entry makes
			// getJSONObject throw and fails the whole fetch.
			link.setUrl(SBSAPIUtils.getString(rawLink, "URL", null));
			link.setFallbackUrl(SBSAPIUtils.getString(rawLink, "fallbackURL", null));
			link.setIcon(SBSAPIUtils.getImage(rawLink, "icon", null));
			link.setTitle(SBSAPIUtils.getString(rawLink, "title", null));
			links.add(link);
		}
		return links;
	}
}
