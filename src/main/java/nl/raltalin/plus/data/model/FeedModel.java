/*
 * Loads the current station's feeds from the API on a background task and turns each item into a
 * typed feed object. fetchFeeds requests stations/<code>/feeds, and _parseFeed maps items of type
 * news to ArticleFeed and piet to ForecastFeed. The resulting list, or null on an API or JSON
 * error, reaches the listener in onPostExecute.
 */
package nl.raltalin.plus.data.model;

import android.os.AsyncTask;

import com.egeniq.utils.api.APIException;

import java.util.ArrayList;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIClient;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.ArticleFeed;
import nl.raltalin.plus.data.model.entity.Feed;
import nl.raltalin.plus.data.model.entity.ForecastFeed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for retrieving feeds, and parsing them into Java objects.
 *
 */
public class FeedModel {
	
	private static final boolean DEBUG = false;
	private static final String TAG = FeedModel.class.getName();
	
	private SBSAPIClient _apiClient;
	private Config _config;
	
	public FeedModel(SBSAPIClient apiClient, Config config) {
		_apiClient = apiClient;
		_config = config;
	}

	/**
	 * Method to call on fetching feeds complete.
	 *
	 */
	public static interface OnFetchListener {
		/**
		 * Receives null when the request or parsing failed, and an empty list when no item had a
		 * recognised type.
		 */
		public void onFetchComplete(ArrayList<Feed<?>> feeds);
	}
	
	public void fetchFeeds(final OnFetchListener listener) {
		AsyncTask<Void, Void, ArrayList<Feed<?>>> task = new AsyncTask<Void, Void, ArrayList<Feed<?>>>() {

			@Override
			protected ArrayList<Feed<?>> doInBackground(Void... params) {
				ArrayList<Feed<?>> feeds = null;
				try {
					// The station code is read from Config on each fetch, so the request follows
					// whatever code Config returns at that moment.
					JSONObject rawResponse = _apiClient.get(String.format("stations/%s/feeds", _config.getStationCode()), true);
					JSONArray rawFeedItems = rawResponse.getJSONArray("items");
					feeds = _parseFeed(rawFeedItems);
				} catch (APIException error) {
				} catch (JSONException error) {
				}
				// Still null if either exception was thrown, since both catches leave it
				// untouched.
				return feeds;
			}

			@Override
			protected void onPostExecute(ArrayList<Feed<?>> result) {
				// AsyncTask runs this on the main thread, so the listener is called there.
				listener.onFetchComplete(result);
			}
			
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
	}

	/**
	 * Parses JSONArray containing feeds to an object.
	 * makes Feed<T> objects.
	 * 
	 * @param rawFeedItems
	 * @return
	 * @throws JSONException
	 */
	private ArrayList<Feed<?>> _parseFeed(JSONArray rawFeedItems) throws JSONException {
		ArrayList<Feed<?>> feeds = new ArrayList<Feed<?>>();
		for (int i = 0; i < rawFeedItems.length(); i++) {
			JSONObject rawFeedItem = rawFeedItems.getJSONObject(i);
			// Every item must have a data object, even one of an unknown type; a missing one
			// throws and the whole fetch yields null.
			JSONObject rawData = rawFeedItem.getJSONObject("data");
			
			// Items whose type is neither news nor piet are skipped without error.
			if (rawFeedItem.getString("type").equals("news")) {
				// building news feed
				ArticleFeed feed = new ArticleFeed();
				feed.setName(SBSAPIUtils.getString(rawFeedItem, "name", null));
				feed.setType(SBSAPIUtils.getString(rawFeedItem, "type", null));
				feed.setMoreUrl(SBSAPIUtils.getString(rawData, "moreURL", null));
				JSONArray rawArticles = rawData.getJSONArray("articles");
				for (int j = 0; j < rawArticles.length(); j++) {
					JSONObject rawArticle = rawArticles.getJSONObject(j);
					ArticleFeed.Article article = new ArticleFeed.Article();
					article.setTitle(SBSAPIUtils.getString(rawArticle, "title", null));
					article.setSummary(SBSAPIUtils.getString(rawArticle, "summary", null));
					article.setPublishedAt(SBSAPIUtils.getDate(rawArticle, "publishedAt", null));
					article.setUrl(SBSAPIUtils.getString(rawArticle, "URL", null));
					feed.addItem(article);
				}
				feeds.add(feed);
				
			} else if (rawFeedItem.getString("type").equals("piet")) {
				// building piet feed
				ForecastFeed feed = new ForecastFeed();
				feed.setName(SBSAPIUtils.getString(rawFeedItem, "name", null));
				feed.setType(SBSAPIUtils.getString(rawFeedItem, "type", null));
				JSONArray rawForecasts = rawData.getJSONArray("forecast");
				for (int j = 0; j < rawForecasts.length(); j++) {
					JSONObject rawForecast = rawForecasts.getJSONObject(j);
					ForecastFeed.Forecast forecast = new ForecastFeed.Forecast();
					forecast.setDay(SBSAPIUtils.getDate(rawForecast, "day", null));
					// Missing numeric fields fall back to 0, so a forecast without high gets a
					// temperature of 0.
					forecast.setWeatherType(SBSAPIUtils.getInt(rawForecast, "type", 0));
					forecast.setTemperature(SBSAPIUtils.getInt(rawForecast, "high", 0));
					forecast.setWind(SBSAPIUtils.getString(rawForecast, "wind", null));
					feed.addItem(forecast);
				}
				feeds.add(feed);
			}
		}
		return feeds;
	}
}
