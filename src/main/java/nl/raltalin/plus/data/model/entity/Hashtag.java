/*
 * Holds one hashtag record: a numeric id, the tag text, a name, a time kept as a plain string, and
 * live and current flags. These are plain get and set properties; nothing here checks their
 * values.
 */
package nl.raltalin.plus.data.model.entity;

public class Hashtag extends AbstractEntity
{
	private int _id;
	private String _hashtag;
	private String _name;
	private String _time;
	private boolean _live;
	private boolean _current;
	
	public void setId(int id)
	{
		_id = id;
	}
	
	public int getId()
	{
		return _id;
	}
	
	public void setHashtag(String hashtag)
	{
		_hashtag = hashtag;
	}
	
	public String getHashtag()
	{
		return _hashtag;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public void setTime(String time)
	{
		_time = time;
	}
	
	public String getTime()
	{
		return _time;
	}
	
	public void setLive(boolean live)
	{
		_live = live;
	}
	
	public boolean isLive()
	{
		return _live;
	}
	
	public void setCurrent(boolean current)
	{
		_current = current;
	}
	
	public boolean isCurrent()
	{
		return _current;
	}
}
