package nl.raltalin.plus.data.model.entity;

/**
 * A realtime message received on a channel. Params is the message's JSON value as parsed
 * (usually a JSONObject, sometimes a JSONArray).
 */
public class Message extends AbstractEntity
{
	private final String _channel;
	private final String _type;
	private final Object _params;
	
	public Message(String channel, String type, Object params)
	{
		_channel = channel;
		_type = type;
		_params = params;
	}
	
	public String getChannel()
	{
		return _channel;
	}
	
	public String getType()
	{
		return _type;
	}
	
	public Object getParams()
	{
		return _params;
	}
}
