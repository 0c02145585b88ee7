package nl.raltalin.plus.data.model.entity;

import java.io.Serializable;

/**
 * A signed-in account of one service (SBS, Twitter or Facebook). Serializable, because
 * UserStateModel stores it in the preferences.
 */
public class ServiceUser extends AbstractEntity implements Serializable
{
	private String _token;
	private String _displayName;
	private String _avatarURL;
	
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
	
	public String getAvatarURL()
	{
		return _avatarURL;
	}
	
	public void setAvatarURL(String value)
	{
		_avatarURL = value;
	}
}
