/*
 * A show's numeric id, name and type; of these only the name has a getter.
 */
package nl.raltalin.plus.data.model.entity;

public class Show extends AbstractEntity
{
	private int _guid;
	private String _name;
	private String _type;
	
	public void setGuid(int guid)
	{
		_guid = guid;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	public void setType(String type)
	{
		_type = type;
	}
}
