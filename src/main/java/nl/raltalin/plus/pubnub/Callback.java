package nl.raltalin.plus.pubnub;

/**
 * The Callback is used to receive callback events.
 * These {boolean return types} are used to cancel an event by returning false.
 */
public interface Callback {

    /**
     * PubNub successfully connected for the first time.
     *
     * @param channel
     *            name of channel which posted the event
     */

    public void connectCallback(String channel);

    /**
     * PubNub connection can be closed manual or by timeout
     *
     * @param channel
     *            name of channel which posted the event
     */

    public void disconnectCallback(String channel);

    /**
     * PubNub reconnect succeeded after trying to connect
     *
     * @param channel
     *            name of channel which posted the event
     */

    public void reconnectCallback(String channel);

    /**
     * PubNub successfully received a message object.
     *
     * @param channel
     *            name of channel which posted the event
     * @param message
     *            publish an object on a channel.
     * @return true to continue the incoming message,
     *         false to cancel the incoming message
     */
    public boolean subscribeCallback(String channel, Object message);

    /**
     * PubNub successfully received a presence object.
     *
     * @param channel
     *            name of channel which posted the event
     * @param message
     *            The Presence Connection provides callback notification for
     *            presence events. These presence
     *            changes include join/leave status, heartbeat status and
     *            occupancy reporting for all specified
     *            channels or wildcard channels.
     * @return true to continue the incoming message,
     *         false to cancel the incoming message
     */
    public boolean presenceCallback(String channel, Object message);

    /**
     * PubNub error occurred.
     *
     * @param channel
     *            name of channel which posted the event
     * @param message
     *            An error string or object.
     */
    public void errorCallback(String channel, Object message);

}
