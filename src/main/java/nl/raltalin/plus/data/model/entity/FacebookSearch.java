/*
 * Holds one page of search results: posts with their text, date and author name, plus the address
 * of the next page. It is a plain holder, and setPosts stores the given list itself, not a copy.
 */
package nl.raltalin.plus.data.model.entity;

import java.util.ArrayList;
import java.util.Date;

public class FacebookSearch extends AbstractEntity
{
	public static class Post
	{
		private String _text;
		private Date _date;
		private String _username;
		
		public String getText()
		{
			return _text;
		}
		
		public void setText(String text)
		{
			_text = text;
		}
		
		public Date getDate()
		{
			return _date;
		}
		
		public void setDate(Date date)
		{
			_date = date;
		}
		
		public String getUsername()
		{
			return _username;
		}
		
		public void setUsername(String username)
		{
			_username = username;
		}
	}
	
	private ArrayList<Post> _posts;
	/**
	 * Stored as given; nothing here checks or follows this address.
	 */
	private String _nextPageURL;
	
	public void setPosts(ArrayList<Post> posts)
	{
		_posts = posts;
	}
	
	public ArrayList<Post> getPosts()
	{
		return _posts;
	}
	
	public void setNextPageURL(String nextPageURL)
	{
		_nextPageURL = nextPageURL;
	}
	
	public String getNextPageURL()
	{
		return _nextPageURL;
	}
}
