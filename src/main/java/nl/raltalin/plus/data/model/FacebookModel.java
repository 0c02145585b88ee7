/*
 * Searches Facebook posts matching any of a set of keywords and reports the parsed result
 * asynchronously. fetchFacebookPosts builds the search path and hands it to an
 * AsyncFacebookRunner. The runner's callbacks parse the JSON into a FacebookSearch or report null,
 * posting either result to a Handler bound to the thread that constructed this model.
 */
package nl.raltalin.plus.data.model;

import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.FacebookSearch;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookModel {
	
	private static final String TAG = FacebookModel.class.getName();
	
	private Facebook _facebook;
	private AsyncFacebookRunner _asyncFacebookRunner;
	/**
	 * Handler() binds to the constructing thread's Looper, so this model must be created on a
	 * thread that has one, and listeners run on that thread.
	 */
	private Handler _handler = new Handler();
	
	public FacebookModel(Facebook facebook){
		_facebook = facebook;
		_asyncFacebookRunner = new AsyncFacebookRunner(_facebook);
	}
	public interface OnFetchCompleteListener {
		void onFetchCompleteListener(FacebookSearch posts);
	}
	
	public void fetchFacebookPosts(String[] buzzKeywords, final OnFetchCompleteListener listener){
		// build the query
		String facebookQuery = "";
		for (String keyword : buzzKeywords) {
			// Keywords are joined with " | ": {"a", "b"} gives "a | b", which the encoding below
			// turns into q=a+%7C+b.
			if (!facebookQuery.equals(""))
				facebookQuery += " | ";
			facebookQuery += keyword;
		}
		try{
			// URLEncoder.encode may throw UnsupportedEncodingException; the outer catch then calls
			// the listener with null directly on the calling thread instead of through the
			// handler.
			facebookQuery = String.format("/search/?q=%s&type=post&locale=nl_NL", URLEncoder.encode(facebookQuery, "utf-8"));
		
			// The four failure callbacks below and a response that is no JSON report null through
			// the handler, as success is reported.
			final Runnable failed = new Runnable() {
				@Override
				public void run() {
					listener.onFetchCompleteListener(null);
				}
			};
			_asyncFacebookRunner.request(facebookQuery, new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					Log.d(TAG, "onMalformed URL");
					_handler.post(failed);
				}
				@Override
				public void onIOException(IOException e, Object state) {
					Log.d(TAG, "onIOX");
					_handler.post(failed);
				}
				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					Log.d(TAG, "onFileNotFound");
					_handler.post(failed);
				}
				@Override
				public void onFacebookError(FacebookError e, Object state) {
					Log.d(TAG, "onFacebookError");
					_handler.post(failed);
				}
				@Override
				public void onComplete(String response, Object state) {
					try {
						JSONObject rawResponse = new JSONObject(response);
						
						final FacebookSearch facebookSearch = new FacebookSearch();
						// The paging object is optional; without it the next-page URL stays unset.
						JSONObject raw = SBSAPIUtils.getObject(rawResponse, "paging", null);
						if(raw != null){
							facebookSearch.setNextPageURL(SBSAPIUtils.getString(raw, "next", null));
						}
						facebookSearch.setPosts(SBSAPIUtils.getFacebookPosts(rawResponse, "data", null));
						// Success is delivered through the handler, as are failures.
						_handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onFetchCompleteListener(facebookSearch);
							}
						});
					} catch (JSONException e) {
						// null on error
						_handler.post(failed);
					}
				}
			});
		}catch(Exception e){
			listener.onFetchCompleteListener(null);
		}
	}
}
