package nl.raltalin.plus.data.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.data.model.entity.Message;
import nl.raltalin.plus.pubnub.Callback;
import nl.raltalin.plus.pubnub.Pubnub;

import org.json.JSONObject;

/**
 * Model for handling PubNub subscriptions
 *
 */
public class MessageModel {

	public static final boolean DEBUG = false;
	public static final String TAG = MessageModel.class.getName();

    /**
     * Listeners are called on the thread that constructed the model, through this handler.
     */
    private final Handler _handler = new Handler();
    
	private Pubnub _pubnub;
    /**
     * This is a plain ArrayList that dispatch reads on the handler thread. Add and remove
     * listeners from that same thread.
     */
    private ArrayList<MessageListenerHolder> _listeners = new ArrayList<MessageListenerHolder>();

	/**
	 * Creates a new Realtime message model
	 * 
	 * @param config
	 */
	public MessageModel(Config config) {
		// Only the subscribe key and the SSL flag come from config.
		_pubnub = new Pubnub("", config.getPubnubSubscribeKey(), "", "", config.getPubnubUseSSL());
        _listeners = new ArrayList<MessageListenerHolder>();
	}

    /**
     * Returns an ArrayList of listeners that match both channel and type criteria.
     * If one of the params is null, the property is ignored.
     *
     * @param channel
     * @param type
     * @return
     */
    private ArrayList<MessageListenerHolder> _getListeners(String channel, String type) {
        ArrayList<MessageListenerHolder> matchingListeners = new ArrayList<MessageListenerHolder>();
        for (MessageListenerHolder holder : _listeners) {
            // A null argument matches any value. A holder registered with null only matches a null
            // query.
            if (((channel == null) || channel.equals(holder.channel)) && ((type == null) || type.equals(holder.type))) {
                matchingListeners.add(holder);
            }
        }
        return matchingListeners;
    }

    /**
     * Trigger listeners for the message received.
     *
     * @param message
     */
    private void _onMessageReceived(Message message) {
        // Matches are copied to a new list first. A listener can therefore remove itself during
        // dispatch without disturbing iteration over _listeners.
        ArrayList<MessageListenerHolder> matchingListeners = _getListeners(message.getChannel(), message.getType());
        for (MessageListenerHolder holder : matchingListeners) {
            holder.listener.onMessageReceived(message);
        }
    }

    /**
     * Interface to trigger when new messages arrive.
     *
     */
    public interface OnMessageReceivedListener {

    	/**
    	 * Called when the message was received
    	 * @param message
    	 */
        public void onMessageReceived(Message message);
    }
    
    /**
     * Registers the specified listener to receive messages from the
     * given channel with the specified type
     * 
     * @param channel
     * @param type
     * @param listener
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addListener(String channel, String type, OnMessageReceivedListener listener) {
        MessageListenerHolder messageListener = new MessageListenerHolder();
        messageListener.channel = channel;
        messageListener.type = type;
        messageListener.listener = listener;
        _listeners.add(messageListener);

        // A count of exactly one means this is the first listener on the channel, so only that one
        // starts a subscription thread. Later listeners share it.
        ArrayList<MessageListenerHolder> channelListeners = _getListeners(channel, null);
        if (channelListeners.size() == 1) {
            // we need to start listening to this channel
            new ChannelSubscription(channel).start();
        }
    }

    /**
     * Removes a listener from the realtime updates listener
     * 
     * @param channel
     * @param type
     * @param listener
     */
    public void removeListener(String channel, String type, OnMessageReceivedListener listener) {
        // Removes every holder with this channel, type and the same listener instance, duplicates
        // included.
        ArrayList<MessageListenerHolder> exactListeners = _getListeners(channel, type);
        for (MessageListenerHolder holder : exactListeners) {
            if (holder.listener == listener) {
                _listeners.remove(holder);
            }
        }

        // Once no listener remains on the channel, the channel is unsubscribed. This also happens
        // when the listener was never registered.
        ArrayList<MessageListenerHolder> channelListeners = _getListeners(channel, null);
        if (channelListeners.isEmpty()) {
            // no more registered listeners; stop listening to channel
            HashMap<String, Object> subscribeArgs = new HashMap<String, Object>(1);
            subscribeArgs.put("channel", channel);
            _pubnub.unsubscribe(subscribeArgs);
        }
    }

    /**
     * Private class listening to a single channel on its own thread
     */
    private class ChannelSubscription extends Thread implements Callback {

        private final String _channel;

        public ChannelSubscription(String channel) {
            _channel = channel;
        }

		@Override
        public void run() {
        	try {
	            HashMap<String, Object> subscribeArgs = new HashMap<String, Object>(2);
	            subscribeArgs.put("channel", _channel);
	            subscribeArgs.put("callback", this);
	            _pubnub.subscribe(subscribeArgs);
	        } catch (Exception error) {
	        	// catch & forget
	        }
        }

        @Override
        public boolean subscribeCallback(String channel, Object msg) { 
        	try {
        		// assume the incoming message is a JSONObject
	            JSONObject jsonObject = (JSONObject) msg;

	            // create the message
	            String type = jsonObject.getString("type");
	            Object params = jsonObject.get("params");
	            final Message message = new Message(channel, type, params);

	            // call the listeners
	            _handler.post(new Runnable() {
					@Override
					public void run() {
						_onMessageReceived(message);
					}
				});
        	} catch (Exception error) {
        		// catch & forget
        	}
        	return true;
        }

        @Override
        public void connectCallback(String channel) { }
        
        @Override
        public void disconnectCallback(String channel) { }
        
        @Override
        public void reconnectCallback(String channel) { }
        
        @Override
        public void errorCallback(String channel, Object message) { }
        
        @Override
        public boolean presenceCallback(String channel, Object message) {
            return true;
        }
    }
    
    /**
     * Holder for each listener. This class contains the listener itself, and the
     * channel / type it was registered for.
     */
    private static class MessageListenerHolder {
        public String channel;
        public String type;
        public OnMessageReceivedListener listener;
    }
}
