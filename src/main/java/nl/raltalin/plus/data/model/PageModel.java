package nl.raltalin.plus.data.model;

import android.os.AsyncTask;
import android.util.Log;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIClient;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.GridSize;
import nl.raltalin.plus.data.model.entity.Layer;
import nl.raltalin.plus.data.model.entity.Page;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model handling the fetching of the page layout.
 *
 */
public class PageModel {

	private static final boolean DEBUG = false;
	private static final String TAG = PageModel.class.getName();
	
	private SBSAPIClient _client;
	private Config _config;
	
	public PageModel(SBSAPIClient client, Config config) {
		_client = client;
		_config = config;
	}
	
	/**
	 * Interface to call onFetchPageComplete, with either a page object, or null on error
	 *
	 */
	public static interface OnFetchPageListener {
		public void onFetchPageComplete(Page page);
	}
	
	/**
	 * Start a fetching page service call.
	 * Executes ASYNC
	 * @param pageName
	 * @param listener
	 * @return AsyncTask representing the action, which can be canceled.
	 */
	public AsyncTask<?, ?, ?> fetchPage(final String pageName, final OnFetchPageListener listener) {
		// The caller can cancel the returned task. A cancelled AsyncTask skips onPostExecute, so
		// the listener is then never called.
		AsyncTask<Void, Void, Page> task = new AsyncTask<Void, Void, Page>() {

			@Override
			protected Page doInBackground(Void... params) {
				Page page = null;
				// This logs every fetch whatever the DEBUG flag says.
				Log.d(TAG, "Fetching page '" + pageName + "'");
				try {
					JSONObject rawResponse = _client.get(String.format("stations/%s/pages/%s", _config.getStationCode(), pageName));
					// Cancellation after the response arrives skips parsing.
					if (!isCancelled())
						page = _entityForPageJSON(rawResponse);
				} catch (Exception error) {
				}
				return page;
			}

			@Override
			protected void onPostExecute(Page result) {
				listener.onFetchPageComplete(result);
			}
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
		return task;
	}
	
	/**
	 * Parse JSONObject containing a page to an object
	 * 
	 * @param rawPage
	 * @return
	 * @throws JSONException
	 */
	private Page _entityForPageJSON(JSONObject rawPage) throws JSONException {
		Page page = new Page();
		// A missing or null "layers" field leaves the page without layers.
		if (!rawPage.isNull("layers")) {
			JSONArray rawLayers = rawPage.getJSONArray("layers");
			Layer[] layers = new Layer[rawLayers.length()];
			for (int i = 0; i < rawLayers.length(); i++) {
				layers[i] = SBSAPIUtils.getLayer(rawLayers.getJSONObject(i));
			}
			page.setLayers(layers);
		}
		// A page gets a size only when both "columns" and "rows" are present. With only one of
		// them, no size is set.
		if (rawPage.has("columns") && rawPage.has("rows")) {
			page.setSize(new GridSize(SBSAPIUtils.getInt(rawPage, "columns", 1), SBSAPIUtils.getInt(rawPage, "rows", 1)));
		}
		return page;
	}
}
