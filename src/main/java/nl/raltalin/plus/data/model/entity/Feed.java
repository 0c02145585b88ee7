/*
 * Generic base for named, typed feeds that collect items of one type in the order they are added,
 * along with an address for loading more.
 */
package nl.raltalin.plus.data.model.entity;

import java.util.ArrayList;

public abstract class Feed<T> extends AbstractEntity
{	
	private String _name;
	private String _type;
	private String _moreurl;
	/**
	 * Created with the feed, so addItem and getItems work on a fresh feed; getItems returns this
	 * live list, so callers can change it.
	 */
	private ArrayList<T> _items = new ArrayList<T>();
	
	
	public Feed()
	{
		
	}
	
	public Feed(String name, String type, String moreurl)
	{
		setName(name);
		setType(type);
		setMoreUrl(moreurl);
	}
	
	public void addItem(T item)
	{
		_items.add(item);
	}
	
	public ArrayList<T> getItems()
	{
		return _items;
	} 
	
	public String getName()
	{
		return _name;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	public String getType()
	{
		return _type;
	}
	
	public void setType(String type)
	{
		_type = type;
	}
	
	public String getMoreUrl()
	{
		return _moreurl;
	}
	
	public void setMoreUrl(String moreurl)
	{
		_moreurl = moreurl;
	}
	
	@Override
	public String toString()
	{
		return super.toString() + "\nName: " + getName()
				   + "\nType: " + getType()
				   + "\nMore url: " + getMoreUrl()
				   + "\nItems:\n" + getItems().toString()
				   + "\n\n";
	}
}
