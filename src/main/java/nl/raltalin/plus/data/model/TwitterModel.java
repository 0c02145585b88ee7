/*
 * Runs tweet searches, timeline reads and account actions as AsyncTasks on the shared thread pool.
 * Search and paging go through the app's API client and return the parsed tweets plus the
 * next-page query. The timeline, posting and favoriting call the Twitter API directly through the
 * logged-in user's auth provider. Fetches return the started task and deliver a TwitterSearch to
 * the listener on the main thread, or null on any failure; posting and favoriting report no
 * result.
 */
package nl.raltalin.plus.data.model;

import android.os.AsyncTask;

import com.egeniq.utils.api.APIClient;

import java.net.URLEncoder;
import java.util.HashMap;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.TwitterSearch;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.util.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterModel {
	private static final boolean DEBUG = false;
	private static final String TAG = TwitterModel.class.getName();
	public interface OnFetchCompleteListener {
		public void onFetchCompleteListener(TwitterSearch twitterSearch);
		} 
	
	private APIClient _client;
	
	public TwitterModel(APIClient client) {
		_client = client;
	}
	
	/**
	 * Example: [#a, #b] gives "#a OR #b"; an empty array searches with an empty query.
	 */
	public AsyncTask<?,?,?> fetchTweetsForHashtags(String[] hashtags, final OnFetchCompleteListener listener) {
		String query = "";
		// join the hashtags with the OR operator
		
		for (String item : hashtags) {	
			if (!query.equals("")) {
				query += " OR ";
			}
			query+=item;
		}
		return _searchWithQuery(query, listener);
		
	}
	

	 /**
	  * Example: [x, y] gives "from:x OR from:y".
	  */
	 public AsyncTask<?,?,?> fetchTweetsForCelebrities(String[] celebrities, OnFetchCompleteListener listener) {
	 	String query = "";
		for (String celebrity:celebrities) {
			if (!query.equals("")) {
				query += " OR ";
			}
			query+="from:" + celebrity;
		}
		return _searchWithQuery(query, listener);
	 }


	 public AsyncTask<?,?,?> _searchWithQuery(final String query, final OnFetchCompleteListener listener) {
		AsyncTask<Void, Void, TwitterSearch> task = new AsyncTask<Void, Void, TwitterSearch>() {

			@Override
			protected TwitterSearch doInBackground(Void... params) {
				TwitterSearch twitterSearch;
				try {
					// The whole query is URL-encoded, so the spaces and # signs in it are escaped.
					JSONObject data = _client.get("search/twitter?q=" + URLEncoder.encode(query, "utf-8"));
					JSONObject searchMetadata = data.getJSONObject("search_metadata");

					twitterSearch = new TwitterSearch();
					twitterSearch.setTweets(SBSAPIUtils.getTweets(data, "statuses", null));
					// The next-page query defaults to an empty string, and loadMore appends it to
					// the search path.
					twitterSearch.setNextPageURL(SBSAPIUtils.getString(searchMetadata, "next_results", ""));
				} catch (Exception e) {
					// Any failure, including a missing search_metadata object, reports null
					// instead of a partial result.
					twitterSearch = null;
				}

				return twitterSearch;
			}
			
			protected void onPostExecute(TwitterSearch twitterSearch) {
				listener.onFetchCompleteListener(twitterSearch);		 
			};		
			
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
		return task;
	}

	public AsyncTask<?,?,?> loadMore(final TwitterSearch previousSearch, final OnFetchCompleteListener listener) {
	
		AsyncTask<Void, Void, TwitterSearch> task = new AsyncTask<Void, Void, TwitterSearch>() {

			@Override
			protected TwitterSearch doInBackground(Void... params) {
				TwitterSearch twitterSearch;
				try {
					// The stored next-page query is appended as it is, without further encoding;
					// an empty one requests the bare search path.
					JSONObject data = _client.get("search/twitter" + previousSearch.getNextPageURL());
					JSONObject searchMetadata = data.getJSONObject("search_metadata");

					twitterSearch = new TwitterSearch();
					twitterSearch.setTweets(SBSAPIUtils.getTweets(data, "statuses", null));
					twitterSearch.setNextPageURL(SBSAPIUtils.getString(searchMetadata, "next_results", ""));
				} catch (Exception e) {
					twitterSearch = null;
				}

				return twitterSearch;
			}
			
			protected void onPostExecute(TwitterSearch twitterSearch) {
				listener.onFetchCompleteListener(twitterSearch);		 
			};		
			
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
		return task;
	}

	public AsyncTask<?,?,?> fetchUserTimeline(final long sinceTweet, final long maxTweet, final OnFetchCompleteListener listener) {
		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		final AuthProvider twitterAuthProvider = userStateModel.getAuthProvider(UserStateModel.Service.TWITTER);
		// Without a Twitter login no task runs, the listener is never called, and null is
		// returned.
		if (twitterAuthProvider == null) return null;
		AsyncTask<Void, Void, TwitterSearch> task = new AsyncTask<Void, Void, TwitterSearch>() {

			@Override
			protected TwitterSearch doInBackground(Void... ignore) {
				TwitterSearch twitterSearch;
				try {
					// Retrieve the data.
					String URL = "https://api.twitter.com/1.1/statuses/home_timeline.json";
					// max_id and since_id are added only for a positive id, so 0 requests the newest page.
					if (maxTweet > 0) URL = URL + "?max_id=" + maxTweet;
					// Example: maxTweet 100 and sinceTweet 50 give ?max_id=100&since_id=50;
					// sinceTweet alone starts with ? instead.
					if (sinceTweet > 0) URL = URL + (maxTweet > 0 ? "&" : "?") + "since_id=" + sinceTweet;
					Response response = twitterAuthProvider.api(URL, "GET", null, null, null);
					String responseString = response.getResponseBodyAsString("UTF-8");
					// Get the home timeline tweets and convert them to a list
					// of tweets.
					JSONArray data = new JSONArray(responseString);

					twitterSearch = new TwitterSearch();
					twitterSearch.setTweets(SBSAPIUtils.getTimelineTweets(data, null));
					
				} catch (Exception e) {
					twitterSearch = null;
				}

				return twitterSearch;
			}
			
			protected void onPostExecute(TwitterSearch twitterSearch) {
				listener.onFetchCompleteListener(twitterSearch);		 
			};		
			
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
		return task;
	}
	
	public void tweet(final String tweetText, final boolean includeAppLink) {
		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		final AuthProvider twitterAuthProvider = userStateModel.getAuthProvider(UserStateModel.Service.TWITTER);
		// Without a Twitter login this returns without posting anything.
		if (twitterAuthProvider == null) return;
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... ignore) {
				String tweet = tweetText;
				// When requested, the app link is appended after two spaces.
				if (includeAppLink) tweet = tweet + "  " + "http://www.tvstation.example/secondscreenapp";
				try {
					// Errors are swallowed and there is no callback, so callers cannot tell
					// whether the tweet was sent.
					twitterAuthProvider.updateStatus(tweet);
				} catch (Exception e) {
				}
				return null;
			}
		
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
	} 
	
	public void favorite(final TwitterSearch.Tweet tweet) {
		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		final AuthProvider twitterAuthProvider = userStateModel.getAuthProvider(UserStateModel.Service.TWITTER);
		if (twitterAuthProvider == null) return;
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... ignore) {
				HashMap<String, String> params = new HashMap<String, String>();
				// The tweet id is sent as a string form parameter of a POST request; errors are
				// ignored, as in tweet.
				params.put("id", String.valueOf(tweet.getTweetId()));
				try {
					twitterAuthProvider.api("https://api.twitter.com/1.1/favorites/create.json", "POST", params, null, null);
				} catch (Exception e) {
				}
				return null;
			}
		
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task, new Void[0]);
	}
	
}
