/*
 * One carousel entry: a date and a text, each null until its setter is called.
 */
package nl.raltalin.plus.data.model.entity;

import java.util.Date;

public class NewsCarouselItem extends AbstractEntity
{
	private Date _date;
	private String _text;
	
	public Date getDate()
	{
		return _date;
	}
	
	public void setDate(Date date)
	{
		_date = date;
	}
	
	public String getText()
	{
		return _text;
	}
	
	public void setText(String text)
	{
		_text = text;
	}
}
