/*
 * Episode of a show: a numeric id, a code, a name and the Show it belongs to, each set separately.
 */
package nl.raltalin.plus.data.model.entity;

public class Episode extends AbstractEntity
{
	/**
	 * An int, so 0 until setGuid runs.
	 */
	private int _guid;
	private String _code;
	private String _name;
	private Show _show;
	
	public void setGuid(int guid)
	{
		_guid = guid;
	}
	
	public void setCode(String code)
	{
		_code = code;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	/**
	 * Null when the run's episode JSON has no show.
	 */
	public Show getShow()
	{
		return _show;
	}
	
	public void setShow(Show show)
	{
		_show = show;
	}
}
