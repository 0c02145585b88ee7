// Stand-in for comScore's DAx tracker: sends nothing; keeps the events it was notified of,
// so the tracking can be seen (getEvents()).
package com.comscore.analytics;

import android.content.Context;

import com.comscore.applications.EventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DAx {

	/**
	 * One notify() call: the event type and a copy of its labels.
	 */
	public static class Event {
		public final EventType type;
		public final HashMap<String, String> labels;

		public Event(EventType type, HashMap<String, String> labels) {
			this.type = type;
			this.labels = labels;
		}
	}

	private static DAx _instance;

	private final List<Event> _events = new ArrayList<Event>();

	public static synchronized DAx getInstance() {
		if (_instance == null) {
			_instance = new DAx();
		}
		return _instance;
	}

	public void setAppContext(Context appContext) {
	}

	public void setSalt(String salt) {
	}

	public void setPixelURL(String pixelURL) {
	}

	public synchronized void notify(EventType type, HashMap<String, String> labels) {
		_events.add(new Event(type, new HashMap<String, String>(labels)));
	}

	/**
	 * The notified events, oldest first (a copy).
	 */
	public synchronized List<Event> getEvents() {
		return new ArrayList<Event>(_events);
	}
}
