/*
 * Holds one page of tweet search results together with the URL for the following page. Each Tweet
 * is a plain holder for a tweet's id, text, date, author name and avatar URL. No field is set in a
 * constructor, so a new search returns null from both getters until they are set.
 */
package nl.raltalin.plus.data.model.entity;

import java.util.ArrayList;
import java.util.Date;

public class TwitterSearch extends AbstractEntity {
	
	// private
	private String _nextPageURL;
	/**
	 * Null until setTweets is called, and kept by reference rather than copied.
	 */
	private ArrayList<Tweet> _tweets;

	// setters
	public void setTweets(ArrayList<Tweet> tweets) {
		_tweets = tweets;
	}
	
	public void setNextPageURL(String nextPageURL) {
		_nextPageURL = nextPageURL;
	}
	
	// getters
	
	public ArrayList<Tweet> getTweets() {
		return _tweets;
	}
	
	public String getNextPageURL() {
		return _nextPageURL;
	}
	
	/**
	 * Because it is static, it can be built without a TwitterSearch instance; unlike its outer
	 * class it does not extend AbstractEntity.
	 */
	public static class Tweet {

		// private
		private long _tweetId;
		private String _text;
		private Date _date;
		private String _username;
		private String _avatarURL;
		
		// setters
		public void setTweetId(long tweetId) {
			_tweetId = tweetId;
		}
		
		public void setText(String text) {
			_text = text;
		}
		
		public void setDate(Date date) {
			_date = date;
		}
		
		public void setUsername(String username) {
			_username = username;
		}
		
		public void setAvatarURL(String avatarURL) {
			_avatarURL = avatarURL;
		}
		
		// getters		
		public long getTweetId() {
			return _tweetId;
		}
		
		public String getText() {
			return _text;
		}
		
		public Date getDate() {
			return _date;
		}
		
		public String getUsername() {
			return _username;
		}
		
		public String getAvatarURL() {
			return _avatarURL;
		}
		
	}
	
}
