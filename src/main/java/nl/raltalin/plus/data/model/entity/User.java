/*
 * Mutable holder for the signed-in user's id, token, names, birth date, gender, address and
 * contact fields, each with a getter and setter that store and return the value as given, without
 * checks or conversion. It is Serializable with no declared serialVersionUID, so Java derives one
 * from the class's shape; adding, removing or retyping a field changes that id, and copies stored
 * before the change can no longer be read back.
 */
package nl.raltalin.plus.data.model.entity;

import java.io.Serializable;

/**
 * The signed-in SBS user. Serializable, because UserStateModel stores it in the preferences.
 * Birth date is "yyyy-MM-dd", gender "M" or "F"; JSON is the raw user JSON.
 */
public class User extends AbstractEntity implements Serializable
{
	/**
	 * An int, so 0 rather than null until setGuid is called.
	 */
	private int _guid;
	/**
	 * The token is an ordinary field, so serializing the user stores it along with the profile.
	 */
	private String _token;
	private String _displayName;
	private String _firstName;
	private String _middleName;
	private String _lastName;
	private String _birthDate;
	private String _gender;
	private String _streetName;
	private String _houseNumber;
	private String _houseNumberExtra;
	private String _postalCode;
	private String _city;
	private String _email;
	private String _telephone;
	/**
	 * The raw JSON is held apart from the parsed fields: setting one side leaves the other
	 * unchanged, so both must be written to keep them in step.
	 */
	private String _json;
	
	public int getGuid()
	{
		return _guid;
	}
	
	public void setGuid(int value)
	{
		_guid = value;
	}
	
	public String getToken()
	{
		return _token;
	}
	
	public void setToken(String value)
	{
		_token = value;
	}
	
	public String getDisplayName()
	{
		return _displayName;
	}
	
	public void setDisplayName(String value)
	{
		_displayName = value;
	}
	
	public String getFirstName()
	{
		return _firstName;
	}
	
	public void setFirstName(String value)
	{
		_firstName = value;
	}
	
	public String getMiddleName()
	{
		return _middleName;
	}
	
	public void setMiddleName(String value)
	{
		_middleName = value;
	}
	
	public String getLastName()
	{
		return _lastName;
	}
	
	public void setLastName(String value)
	{
		_lastName = value;
	}
	
	public String getBirthDate()
	{
		return _birthDate;
	}
	
	public void setBirthDate(String value)
	{
		_birthDate = value;
	}
	
	public String getGender()
	{
		return _gender;
	}
	
	public void setGender(String value)
	{
		_gender = value;
	}
	
	public String getStreetName()
	{
		return _streetName;
	}
	
	public void setStreetName(String value)
	{
		_streetName = value;
	}
	
	public String getHouseNumber()
	{
		return _houseNumber;
	}
	
	public void setHouseNumber(String value)
	{
		_houseNumber = value;
	}
	
	public String getHouseNumberExtra()
	{
		return _houseNumberExtra;
	}
	
	public void setHouseNumberExtra(String value)
	{
		_houseNumberExtra = value;
	}
	
	public String getPostalCode()
	{
		return _postalCode;
	}
	
	public void setPostalCode(String value)
	{
		_postalCode = value;
	}
	
	public String getCity()
	{
		return _city;
	}
	
	public void setCity(String value)
	{
		_city = value;
	}
	
	public String getEmail()
	{
		return _email;
	}
	
	public void setEmail(String value)
	{
		_email = value;
	}
	
	public String getTelephone()
	{
		return _telephone;
	}
	
	public void setTelephone(String value)
	{
		_telephone = value;
	}
	
	public String getJSON()
	{
		return _json;
	}
	
	public void setJSON(String value)
	{
		_json = value;
	}
}
