/*
 * A named guide entry at a given date and time, shown as its start time followed by its name.
 */
package nl.raltalin.plus.data.model.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GuideEntry extends AbstractEntity 
{	
	private Date _date;
	private String _name;
	
	public GuideEntry()
	{
	}
	
	public GuideEntry(Date date, String name)
	{
		_date = date;
		_name = name;
	}
	
	public Date getDate()
	{
		return _date;
	}
	
	public String getStartTime()
	{
		// Formats only the hours and minutes on a 24-hour clock in the default time zone, for
		// example 14:05; a null date makes format throw.
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		return timeFormat.format(getDate());
	}
	
	public void setDate(Date date)
	{
		_date = date;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public void setName(String name)
	{
		_name = name;
	}

	@Override
	public String toString() {
		return getStartTime() + " : " + getName();
	}
}
