// Stand-in for the PubNub Java client class Pubnub: realtime messages through a long-poll loop
// against the stand-in server (system property standin.url) instead of the PubNub network.
package nl.raltalin.plus.pubnub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

/**
 * subscribe() blocks in a loop of GET {standin.url}pubnub/subscribe/{channel}/{timetoken} and
 * hands every message to the callback; unsubscribe() ends the loop of that channel. The keys and
 * the SSL flag are not used: the server address is the one setting standin.url.
 */
public class Pubnub {

	/**
	 * Channel to the token of its running loop. A loop runs while its own token is the one
	 * stored, so an unsubscribe followed at once by a new subscribe ends the old loop and leaves
	 * the new one running.
	 */
	private final HashMap<String, Object> _subscriptions = new HashMap<String, Object>();

	public Pubnub(String publishKey, String subscribeKey, String secretKey, String cipherKey, boolean sslOn) {
	}

	/**
	 * Args: "channel" (String) and "callback" (Callback). Returns only after unsubscribe of the
	 * channel. Callbacks run on the calling thread.
	 */
	public void subscribe(HashMap<String, Object> args) throws InterruptedException {
		String channel = (String) args.get("channel");
		Callback callback = (Callback) args.get("callback");
		Object subscription = new Object();
		synchronized (_subscriptions) {
			_subscriptions.put(channel, subscription);
		}

		String timetoken = "0";
		boolean connected = false;
		while (_isSubscribed(channel, subscription)) {
			try {
				JSONArray reply = new JSONArray(_get(System.getProperty("standin.url", "http://127.0.0.1:8642/") + "pubnub/subscribe/" + URLEncoder.encode(channel, "UTF-8") + "/" + timetoken));
				JSONArray messages = reply.getJSONArray(0);
				timetoken = reply.getString(1);
				if (!connected) {
					connected = true;
					callback.connectCallback(channel);
				}
				for (int i = 0; i < messages.length() && _isSubscribed(channel, subscription); i++) {
					callback.subscribeCallback(channel, messages.get(i));
				}
			} catch (Exception e) {
				callback.errorCallback(channel, e.toString());
				Thread.sleep(1000);
			}
		}
		callback.disconnectCallback(channel);
	}

	/**
	 * Args: "channel". Ends that channel's loop (a running long-poll is left to finish; its
	 * messages are not delivered).
	 */
	public void unsubscribe(HashMap<String, Object> args) {
		synchronized (_subscriptions) {
			_subscriptions.remove(args.get("channel"));
		}
	}

	private boolean _isSubscribed(String channel, Object subscription) {
		synchronized (_subscriptions) {
			return _subscriptions.get(channel) == subscription;
		}
	}

	private String _get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The server holds a poll up to 10 s.
		connection.setReadTimeout(30000);
		try {
			return IOUtils.toString(connection.getInputStream(), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
