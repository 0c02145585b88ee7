/*
 * Feed whose entries are articles, each a mutable holder of a title, summary, publish date and URL
 * that stay null until set.
 */
package nl.raltalin.plus.data.model.entity;

import java.util.Date;

public class ArticleFeed extends Feed<ArticleFeed.Article>
{
	public static class Article
	{
		private String _title;
		private String _summary;
		/**
		 * The caller's Date object is stored as is, so changing that object later also changes
		 * this article's date.
		 */
		private Date _publishedAt;
		private String _url;
		
		public String getTitle()
		{
			return _title;
		}
		
		public void setTitle(String title)
		{
			_title = title;
		}
		
		public String getSummary()
		{
			return _summary;
		}
		
		public void setSummary(String summary)
		{
			_summary = summary;
		}
		
		public Date getPublishedAt()
		{
			return _publishedAt;
		}
		
		public void setPublishedAt(Date publishedAt)
		{
			_publishedAt = publishedAt;
		}
		
		public void setUrl(String url)
		{
			_url = url;
		}
	}
}
