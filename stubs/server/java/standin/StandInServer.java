// Stand-in for the outside servers the app talks to: the station's backend API (/api/),
// the PubNub realtime service (/pubnub/), Twitter (/twitter/), the Facebook graph (/facebook/),
// the Brightcove read API (/brightcove/) and the image host (/images/). One server on 127.0.0.1,
// answering from its data files (stubs/server/data, the station's content) and from what the app
// sent it. Its public members use JDK types only, so tests in any class loader can drive it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's calls to its backend, realtime, Twitter, Facebook, Brightcove and image hosts
 * from one loopback HttpServer, in place of those services. All content lives in memory: reset()
 * reloads it from the data files and drops everything posted since, and publish() both edits that
 * content and wakes waiting long polls. Unlike the real services, Twitter calls are identified by
 * a plain X-Standin-Token header rather than OAuth signatures, and Facebook calls carry no token
 * that is checked.
 */
public class StandInServer {
	private static final File DATA_DIR = new File("stubs/server/data");
	private static final File IMAGE_DIR = new File("stubs/server/images");
	private static final String[] DATA = {"config", "station", "runs", "pages", "guides", "feeds", "links", "twitter", "facebook", "videos", "users"};
	private static final String[] USER_FIELDS = {"displayName", "firstName", "middleName", "lastName", "birthday", "gender", "street", "houseNumber", "houseNumberExtra", "postalCode", "city", "email", "telephone"};
	private static final String USER_TOKEN = "X-SBS-SecondScreen-User-Token";
	private static final int PAGE_SIZE = 10;
	private static final long WAIT = 10000;

	private static StandInServer _instance;

	private final String _root;
	private final long _start;

	// The content (data files) and what the app has sent, reset by reset()
	private final Map<String, JSONObject> _data = new HashMap<String, JSONObject>();
	private final Map<Integer, JSONObject> _polls = new HashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> _quizzes = new HashMap<Integer, JSONObject>();
	private final Map<String, JSONObject> _sessions = new HashMap<String, JSONObject>();
	private final Map<Integer, Map<String, String>> _votes = new HashMap<Integer, Map<String, String>>();
	private final Map<Integer, List<JSONObject>> _submissions = new HashMap<Integer, List<JSONObject>>();
	private final List<JSONObject> _favorites = new ArrayList<JSONObject>();
	private final List<JSONObject> _shares = new ArrayList<JSONObject>();

	// Realtime messages: {channel, timetoken, message}
	private final Object _realtime = new Object();
	private final List<Object[]> _messages = new ArrayList<Object[]>();
	private final Map<String, Integer> _waiting = new HashMap<String, Integer>();
	private long _timetoken;

	private static class Failure extends Exception {
		final int status;
		final JSONObject body;

		Failure(int status, JSONObject body) {
			this.status = status;
			this.body = body;
		}
	}

	// --------------------------------------------------------------------------------
	// Public members
	// --------------------------------------------------------------------------------

	/**
	 * Starts the server once (port from system property standin.port, default 8642) and returns
	 * the running instance.
	 */
	public static synchronized StandInServer start() {
		if (_instance == null) {
			try {
				_instance = new StandInServer(Integer.getInteger("standin.port", 8642));
			} catch (Exception e) {
				throw new RuntimeException("Stand-in server could not start", e);
			}
		}
		return _instance;
	}

	private StandInServer(int port) throws Exception {
		_start = System.currentTimeMillis() / 60000 * 60000;
		_root = "http://127.0.0.1:" + port + "/";
		_timetoken = System.currentTimeMillis() * 10000;
		reset();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "standin");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::_handle);
		// The dispatcher thread takes the daemon flag of the thread that starts it, so the server
		// does not keep the JVM alive.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}

	/**
	 * The server root, e.g. "http://127.0.0.1:8642/".
	 */
	public String url() {
		return _root;
	}

	/**
	 * Reloads the data files and forgets sessions, registered users, votes, submissions, posted
	 * tweets, favourites, shares and realtime messages.
	 */
	public synchronized void reset() {
		try {
			for (String name : DATA) {
				_load(name, new String(Files.readAllBytes(new File(DATA_DIR, name + ".json").toPath()), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new RuntimeException("Stand-in data could not be read from " + DATA_DIR.getAbsolutePath(), e);
		}
		_sessions.clear();
		_votes.clear();
		_submissions.clear();
		_favorites.clear();
		_shares.clear();
		synchronized (_realtime) {
			_messages.clear();
		}
	}

	/**
	 * The current content of a data file (config, station, runs, pages, guides, feeds, links,
	 * twitter, facebook, videos, users) as JSON text, with the changes made since.
	 */
	public synchronized String data(String name) {
		return String.valueOf(_data.get(name));
	}

	/**
	 * Replaces a data file's content (JSON text or a JSONObject), e.g. a config with a
	 * placeholder or a station without a menu.
	 */
	public synchronized void setData(String name, Object json) {
		try {
			_load(name, String.valueOf(json));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Publishes a realtime message (a JSONObject or its text, {"type": s, "params": any}) on a
	 * channel, and applies it to the content: "current" and "stationUpdate" on main, open/close
	 * on detail.poll:<id>, open/close/next/reveal/pollclose on detail.quiz:<id>.
	 */
	public void publish(String channel, Object message) {
		JSONObject json;
		try {
			json = new JSONObject(String.valueOf(message));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		synchronized (this) {
			_apply(channel, json);
		}
		synchronized (_realtime) {
			_timetoken = Math.max(_timetoken + 1, System.currentTimeMillis() * 10000);
			_messages.add(new Object[] {channel, _timetoken, json});
			_realtime.notifyAll();
		}
	}

	/**
	 * True while a subscriber waits for messages on the channel (a long poll with a timetoken).
	 */
	public boolean hasSubscriber(String channel) {
		synchronized (_realtime) {
			Integer waiting = _waiting.get(channel);
			return waiting != null && waiting > 0;
		}
	}

	/**
	 * The votes on a poll: voter ("user:<id>" or the anonymous token) to the value sent.
	 */
	public synchronized Map<String, String> votes(int pollId) {
		return new LinkedHashMap<String, String>(_votesFor(pollId));
	}

	/**
	 * The quiz submissions as JSON text: {"user", "acceptConditions", "acceptExtraCondition", "response"}.
	 */
	public synchronized List<String> quizSubmissions(int quizId) {
		return _texts(_submissions.get(quizId));
	}

	/**
	 * The stored account with this e-mail address as JSON text (all fields, also password,
	 * verified and connections), or null.
	 */
	public synchronized String user(String email) {
		JSONObject user = _userByEmail(email);
		return user == null ? null : user.toString();
	}

	/**
	 * All tweets, the sample ones and those posted since, newest first, as Twitter JSON text.
	 */
	public synchronized List<String> tweets() {
		List<String> texts = new ArrayList<String>();
		try {
			for (JSONObject tweet : _tweets()) {
				texts.add(_tweetJSON(tweet, null).toString());
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return texts;
	}

	/**
	 * The Facebook feed shares: {"id", "params": {form fields}} as JSON text.
	 */
	public synchronized List<String> shares() {
		return _texts(_shares);
	}

	// --------------------------------------------------------------------------------
	// HTTP
	// --------------------------------------------------------------------------------

	private void _handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String method = exchange.getRequestMethod();
			Map<String, String> query = _form(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				if (path.startsWith("/api/")) {
					Map<String, String> form = _form(body);
					String token = exchange.getRequestHeaders().getFirst(USER_TOKEN);
					String apiPath = _decode(path.substring(5));
					if (apiPath.contains("?")) {
						// a query that came encoded into the path (page names may carry one)
						query.putAll(_form(apiPath.substring(apiPath.indexOf('?') + 1)));
						apiPath = apiPath.substring(0, apiPath.indexOf('?'));
					}
					_send(exchange, 200, _api(method, apiPath, query, form, token));
				} else if (path.startsWith("/pubnub/subscribe/")) {
					String[] parts = path.substring(18).split("/");
					_subscribe(exchange, _decode(parts[0]), Long.parseLong(parts[1]));
				} else if (path.startsWith("/twitter/")) {
					query.putAll(_form(body));
					_send(exchange, 200, _twitter(path.substring(9), query, exchange.getRequestHeaders().getFirst("X-Standin-Token")));
				} else if (path.startsWith("/facebook/search")) {
					_send(exchange, 200, _facebookSearch(query));
				} else if (path.equals("/facebook/feed") && method.equals("POST")) {
					_send(exchange, 200, _facebookShare(_form(body)));
				} else if (path.startsWith("/brightcove/videos/")) {
					_send(exchange, 200, _brightcove(path.substring(19)));
				} else if (path.startsWith("/images/") && path.endsWith(".png")) {
					_image(exchange, path.substring(8));
				} else {
					throw _error(404, "not_found", "Unknown path " + path);
				}
			} catch (Failure failure) {
				_send(exchange, failure.status, failure.body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				_send(exchange, 500, new JSONObject().put("error", new JSONObject().put("code", "unknown").put("message", String.valueOf(e))));
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	private void _send(HttpExchange exchange, int status, Object json) throws IOException {
		_send(exchange, status, String.valueOf(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private void _send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private void _image(HttpExchange exchange, String name) throws Exception {
		File file = new File(IMAGE_DIR, name);
		if (name.contains("/") || name.contains("..") || !file.isFile()) {
			_send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
		} else {
			_send(exchange, 200, Files.readAllBytes(file.toPath()), "image/png");
		}
	}

	private static Map<String, String> _form(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (!pair.isEmpty()) {
					int equals = pair.indexOf('=');
					map.put(_decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : _decode(pair.substring(equals + 1)));
				}
			}
		}
		return map;
	}

	private static String _decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String _encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static Failure _error(int status, String code, String message) throws JSONException {
		return new Failure(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
	}

	private static List<String> _texts(List<JSONObject> list) {
		List<String> texts = new ArrayList<String>();
		if (list != null) {
			for (JSONObject json : list) {
				texts.add(json.toString());
			}
		}
		return texts;
	}

	// --------------------------------------------------------------------------------
	// Content: rendering the data into API JSON
	// --------------------------------------------------------------------------------

	/**
	 * Takes a data file's text; tweets and posts get their time ("now-N" at created_at or
	 * created_time) as a number, which posted ones get from the clock.
	 */
	private void _load(String name, String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		for (String[] feed : new String[][] {{"twitter", "tweets", "created_at"}, {"facebook", "posts", "created_time"}}) {
			JSONArray items = name.equals(feed[0]) ? json.getJSONArray(feed[1]) : new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				if (item.has(feed[2])) item.put("time", _time((String) item.remove(feed[2])));
			}
		}
		_data.put(name, json);
		_index();
	}

	private JSONObject _data(String name) {
		return _data.get(name);
	}

	/**
	 * Finds the polls (objects with a voteURL) and quizzes (objects with a submitURL) in the runs
	 * and pages.
	 */
	private void _index() throws JSONException {
		_polls.clear();
		_quizzes.clear();
		_index(_data("runs"));
		_index(_data("pages"));
	}

	private void _index(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			if (json.has("voteURL")) _polls.put(json.getInt("id"), json);
			if (json.has("submitURL")) _quizzes.put(json.getInt("id"), json);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				_index(json.get(keys.next()));
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				_index(array.get(i));
			}
		}
	}

	/**
	 * Copies data into API JSON: "now", "now+N", "now-N" (minutes from the server's start) become
	 * dates, "img:<name>" becomes an image with its formats, "$ROOT/" becomes the server root; a
	 * poll gets its results so far, and its correct answers only once revealed.
	 */
	private Object _render(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject in = (JSONObject) value;
			JSONObject out = new JSONObject();
			for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
				String key = keys.next();
				out.put(key, _render(in.get(key)));
			}
			if (in.has("voteURL")) {
				Object results = _results(in);
				if (results != null) out.put("results", results);
				if (!in.optString("status").equals("revealed")) out.remove("correctAnswers");
			}
			return out;
		} else if (value instanceof JSONArray) {
			JSONArray in = (JSONArray) value;
			JSONArray out = new JSONArray();
			for (int i = 0; i < in.length(); i++) {
				out.put(_render(in.get(i)));
			}
			return out;
		} else if (value instanceof String) {
			String text = (String) value;
			if (text.matches("now([+-]\\d+)?")) return _date(_time(text), "yyyy-MM-dd'T'HH:mm:ssZ", "Europe/Amsterdam");
			if (text.startsWith("img:")) return _imageJSON(text.substring(4));
			return text.replace("$ROOT/", _root);
		}
		return value;
	}

	private long _time(String text) {
		return _start + (text.length() > 3 ? Long.parseLong(text.substring(text.charAt(3) == '+' ? 4 : 3)) : 0) * 60000;
	}

	private static String _date(long time, String format, String zone) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
		formatter.setTimeZone(TimeZone.getTimeZone(zone));
		return formatter.format(new Date(time));
	}

	private JSONObject _imageJSON(String name) throws JSONException {
		return new JSONObject()
			.put("url", _root + "images/" + name + "-[format].png")
			.put("formats", new JSONArray()
				.put(new JSONObject().put("name", "thumb").put("width", 320).put("height", 180))
				.put(new JSONObject().put("name", "large").put("width", 960).put("height", 540)));
	}

	private static JSONObject _byId(JSONArray array, int id) throws JSONException {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.getJSONObject(i).optInt("id") == id) return array.getJSONObject(i);
		}
		return null;
	}

	// --------------------------------------------------------------------------------
	// SBS API
	// --------------------------------------------------------------------------------

	private synchronized JSONObject _api(String method, String path, Map<String, String> query, Map<String, String> form, String token) throws Exception {
		boolean post = method.equals("POST");
		String[] parts = path.split("/");
		try {
			if (path.equals("config")) return (JSONObject) _render(_data("config"));
			if (path.equals("sessions") && post) return _createSession(form);
			if (path.equals("users") && post) return _register(form);
			if (path.equals("users/;recoverpassword") && post) return _recoverPassword(form);
			if (path.equals("users/@me")) return post ? _updateUser(token, form) : _userJSON(_session(token), token);
			if (path.equals("users/@me/connection") && post) return _connect(token, form);
			if (path.equals("guides")) return (JSONObject) _render(_data("guides"));
			if (path.equals("search/twitter")) return _searchTweets(query);
			if (parts.length == 2 && parts[0].equals("runs")) return _run(Integer.parseInt(parts[1]));
			if (parts.length == 3 && parts[0].equals("polls") && parts[2].equals("votes") && post) return _vote(Integer.parseInt(parts[1]), token, form);
			if (parts.length == 3 && parts[0].equals("quizzes") && parts[2].equals("submissions") && post) return _submitQuiz(Integer.parseInt(parts[1]), token, form);
			if (parts.length >= 2 && parts[0].equals("stations") && parts[1].equals(_data("station").optString("code"))) {
				if (parts.length == 2) return (JSONObject) _render(_data("station"));
				if (parts.length == 4 && parts[2].equals("runs") && parts[3].equals("timeline")) return _timeline();
				if (parts.length == 4 && parts[2].equals("pages")) return _page(parts[3], query);
				if (parts.length == 3 && parts[2].equals("feeds")) return (JSONObject) _render(_data("feeds"));
				if (parts.length == 3 && parts[2].equals("links")) return (JSONObject) _render(_data("links"));
			}
		} catch (NumberFormatException e) {
			// an id that is no number: nothing there
		}
		throw _error(404, "not_found", "Nothing at " + path);
	}

	private JSONObject _timeline() throws JSONException {
		JSONObject timeline = (JSONObject) _render(_data("runs"));
		JSONArray runs = timeline.getJSONArray("runs");
		for (int i = 0; i < runs.length(); i++) {
			JSONArray items = runs.getJSONObject(i).getJSONArray("items");
			for (int j = 0; j < items.length(); j++) {
				items.getJSONObject(j).remove("layers");
				// the API sends every item's buzz keywords, an empty list when it has none
				if (!items.getJSONObject(j).has("buzzKeywords")) items.getJSONObject(j).put("buzzKeywords", new JSONArray());
			}
		}
		return timeline;
	}

	private JSONObject _run(int id) throws Exception {
		JSONObject run = _byId(_data("runs").getJSONArray("runs"), id);
		if (run == null) throw _error(404, "not_found", "No run " + id);
		return (JSONObject) _render(run);
	}

	private JSONObject _page(String name, Map<String, String> query) throws Exception {
		if (name.equals("kijkdetail")) {
			JSONObject video = _video(query.get("videoId"));
			if (video == null) throw _error(404, "not_found", "No video " + query.get("videoId"));
			int id = video.getInt("id");
			JSONArray widgets = new JSONArray()
				.put(new JSONObject().put("id", id * 10 + 1).put("type", "video").put("column", 0).put("row", 0)
					.put("params", new JSONObject().put("thumb", video.get("thumb")).put("title", video.get("name")).put("banner", "").put("videoId", id)))
				.put(new JSONObject().put("id", id * 10 + 2).put("type", "content").put("column", 0).put("row", 1).put("params", new JSONObject())
					.put("html", "<h2>" + video.getString("name") + "</h2><p>" + video.getString("description") + "</p>"));
			JSONObject layer = new JSONObject().put("id", 84).put("type", "grid").put("name", "kijkdetail").put("column", 0).put("row", 0)
				.put("columns", 1).put("rows", 2).put("widgets", widgets);
			return (JSONObject) _render(new JSONObject().put("columns", 1).put("rows", 1).put("layers", new JSONArray().put(layer)));
		}
		JSONObject page = _data("pages").optJSONObject(name);
		if (page == null) throw _error(404, "not_found", "No page " + name);
		return (JSONObject) _render(page);
	}

	private JSONObject _video(String id) throws JSONException {
		try {
			return _byId(_data("videos").getJSONArray("videos"), Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// Accounts ------------------------------------------------------------------------

	private JSONArray _users() throws JSONException {
		return _data("users").getJSONArray("users");
	}

	private JSONObject _userByEmail(String email) {
		try {
			for (int i = 0; email != null && i < _users().length(); i++) {
				if (_users().getJSONObject(i).optString("email").equalsIgnoreCase(email.trim())) return _users().getJSONObject(i);
			}
			return null;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private JSONObject _userByConnection(String service, String serviceToken) throws JSONException {
		for (int i = 0; i < _users().length(); i++) {
			JSONObject connections = _users().getJSONObject(i).optJSONObject("connections");
			if (connections != null && serviceToken.equals(connections.optString(service, null))) return _users().getJSONObject(i);
		}
		return null;
	}

	private JSONObject _newUser() throws JSONException {
		int id = 0;
		for (int i = 0; i < _users().length(); i++) {
			id = Math.max(id, _users().getJSONObject(i).getInt("id"));
		}
		JSONObject user = new JSONObject().put("id", id + 1).put("verified", true).put("connections", new JSONObject());
		_users().put(user);
		return user;
	}

	private String _newSession(JSONObject user) {
		String token = UUID.randomUUID().toString();
		_sessions.put(token, user);
		return token;
	}

	private JSONObject _session(String token) throws JSONException, Failure {
		JSONObject user = token == null ? null : _sessions.get(token);
		if (user == null) throw _error(401, "user_token_required", "Not logged in");
		return user;
	}

	private JSONObject _userJSON(JSONObject user, String token) throws JSONException {
		JSONObject json = new JSONObject().put("id", user.getInt("id")).put("token", token);
		for (String field : USER_FIELDS) {
			json.put(field, user.optString(field, ""));
		}
		return json;
	}

	private static String _value(Map<String, String> form, String name) {
		String value = form.get(name);
		return value == null ? "" : value.trim();
	}

	private static boolean _isEmail(String email) {
		return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private static void _checkService(String service) throws JSONException, Failure {
		if (!service.equals("twitter") && !service.equals("facebook")) throw _error(400, "invalid_service", "Unknown service " + service);
	}

	private JSONObject _createSession(Map<String, String> form) throws Exception {
		JSONObject user;
		if (form.containsKey("service")) {
			String service = _value(form, "service");
			String serviceToken = _value(form, "token");
			_checkService(service);
			if (serviceToken.isEmpty()) throw _error(401, "invalid_credentials", "No service token");
			user = _userByConnection(service, serviceToken);
			if (user == null) {
				if (_value(form, "displayName").isEmpty()) throw _error(400, "display_name_required", "Display name required");
				user = _newUser().put("displayName", _value(form, "displayName"));
				user.getJSONObject("connections").put(service, serviceToken);
			}
		} else {
			String email = _value(form, "email");
			String password = form.containsKey("password") ? form.get("password") : "";
			if (email.isEmpty()) throw _error(400, "email_required", "E-mail required");
			if (password.isEmpty()) throw _error(400, "password_required", "Password required");
			user = _userByEmail(email);
			if (user == null || !password.equals(user.optString("password"))) throw _error(401, "invalid_credentials", "Wrong e-mail or password");
			if (!user.optBoolean("verified")) throw _error(403, "account_not_verified", "Account not verified");
		}
		return new JSONObject().put("user", _userJSON(user, _newSession(user)));
	}

	private JSONObject _register(Map<String, String> form) throws Exception {
		String email = _value(form, "email");
		String password = form.containsKey("password") ? form.get("password") : "";
		String displayName = _value(form, "displayName");
		if (email.isEmpty()) throw _error(400, "email_required", "E-mail required");
		if (password.isEmpty()) throw _error(400, "password_required", "Password required");
		if (displayName.isEmpty()) throw _error(400, "display_name_required", "Display name required");
		if (!_isEmail(email)) throw _error(400, "invalid_email", "Invalid e-mail address");
		if (password.length() < 6) throw _error(400, "invalid_password", "Password needs at least 6 characters");
		if (displayName.length() < 2 || displayName.length() > 30) throw _error(400, "invalid_display_name", "Display name needs 2 to 30 characters");
		if (_userByEmail(email) != null) throw _error(409, "duplicate_email", "E-mail address already registered");
		for (int i = 0; i < _users().length(); i++) {
			if (_users().getJSONObject(i).optString("displayName").equalsIgnoreCase(displayName)) throw _error(409, "invalid_display_name", "Display name taken");
		}
		JSONObject user = _newUser().put("email", email).put("password", password).put("displayName", displayName);
		return new JSONObject().put("token", _newSession(user));
	}

	private JSONObject _recoverPassword(Map<String, String> form) throws Exception {
		String email = _value(form, "email");
		if (email.isEmpty()) throw _error(400, "email_required", "E-mail required");
		if (!_isEmail(email) || _userByEmail(email) == null) throw _error(400, "invalid_email", "Unknown e-mail address");
		return new JSONObject().put("email", email);
	}

	private JSONObject _updateUser(String token, Map<String, String> form) throws Exception {
		JSONObject user = _session(token);
		String birthday = _value(form, "birthday");
		if (!birthday.isEmpty()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			format.setLenient(false);
			try {
				if (!birthday.matches("\\d{4}-\\d{2}-\\d{2}") || format.parse(birthday).after(new Date())) throw _error(400, "invalid_birthday", "Invalid birthday");
			} catch (ParseException e) {
				throw _error(400, "invalid_birthday", "Invalid birthday");
			}
		}
		String postalCode = _value(form, "postalCode").toUpperCase(Locale.ENGLISH);
		if (!postalCode.isEmpty() && !postalCode.matches("[1-9][0-9]{3} ?[A-Z]{2}")) throw _error(400, "invalid_postalcode", "Invalid postal code");
		String email = _value(form, "email");
		if (form.containsKey("email")) {
			if (email.isEmpty() && user.has("password")) throw _error(400, "email_required", "E-mail required");
			if (!email.isEmpty() && !_isEmail(email)) throw _error(400, "invalid_email", "Invalid e-mail address");
			JSONObject other = _userByEmail(email);
			if (other != null && other != user) throw _error(409, "duplicate_email", "E-mail address already registered");
		}
		for (String field : USER_FIELDS) {
			if (form.containsKey(field)) user.put(field, _value(form, field));
		}
		if (form.containsKey("postalCode")) user.put("postalCode", postalCode.replace(" ", ""));
		return _userJSON(user, token);
	}

	private JSONObject _connect(String token, Map<String, String> form) throws Exception {
		JSONObject user = _session(token);
		String service = _value(form, "service");
		String serviceToken = _value(form, "token");
		_checkService(service);
		if (serviceToken.isEmpty()) throw _error(401, "invalid_credentials", "No service token");
		JSONObject other = _userByConnection(service, serviceToken);
		if (other != null) other.getJSONObject("connections").remove(service);
		user.getJSONObject("connections").put(service, serviceToken);
		if (user.optString("displayName").isEmpty()) user.put("displayName", _value(form, "displayName"));
		return _userJSON(user, token);
	}

	// Polls and quizzes ------------------------------------------------------------

	private Map<String, String> _votesFor(int pollId) {
		Map<String, String> votes = _votes.get(pollId);
		if (votes == null) {
			votes = new LinkedHashMap<String, String>();
			_votes.put(pollId, votes);
		}
		return votes;
	}

	private JSONObject _vote(int pollId, String token, Map<String, String> form) throws Exception {
		JSONObject poll = _polls.get(pollId);
		if (poll == null) throw _error(404, "not_found", "No poll " + pollId);
		JSONObject user = token == null ? null : _sessions.get(token);
		String voter;
		if (user != null) {
			voter = "user:" + user.getInt("id");
		} else if (poll.optBoolean("anonymous") && token != null && !token.isEmpty()) {
			voter = token;
		} else {
			throw _error(401, "user_token_required", "User is not logged in");
		}
		if (poll.optString("status").equals("closed")) throw _error(403, "poll_closed", "The poll is closed");
		String value = _value(form, "value");
		if (!_isValidAnswer(poll, value)) throw _error(400, "invalid_value", "Invalid answer " + value);
		_votesFor(pollId).put(voter, value);

		JSONObject reply = new JSONObject().put("id", pollId).put("value", value);
		Object results = _results(poll);
		if (results != null) {
			reply.put("results", results);
		} else {
			reply.put("answer", value).put("votes", _votesFor(pollId).size());
		}
		return reply;
	}

	private boolean _isValidAnswer(JSONObject poll, String value) throws JSONException {
		String type = poll.optString("type");
		try {
			if (type.equals("open")) return !value.isEmpty();
			if (type.equals("rating")) return Integer.parseInt(value) >= 0;
			if (type.equals("slider")) {
				float number = Float.parseFloat(value);
				return number >= poll.optDouble("rangeStart", 0) && number <= poll.optDouble("rangeEnd", 0);
			}
			JSONArray options = poll.getJSONArray("options");
			for (int i = 0; i < options.length(); i++) {
				if (String.valueOf(options.getJSONObject(i).getInt("id")).equals(value)) return true;
			}
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Results in the shape each poll type reads: vote, multioption, hotornot: [{"id", "votes"}]
	 * per option in option order; rating: [{"average": int, "votes"}]; slider: {"average", "votes"};
	 * open: none.
	 */
	private Object _results(JSONObject poll) throws JSONException {
		String type = poll.optString("type");
		Map<String, String> votes = _votesFor(poll.getInt("id"));
		if (type.equals("vote") || type.equals("multioption") || type.equals("hotornot")) {
			JSONArray results = new JSONArray();
			JSONArray options = poll.getJSONArray("options");
			for (int i = 0; i < options.length(); i++) {
				String id = String.valueOf(options.getJSONObject(i).getInt("id"));
				int count = 0;
				for (String value : votes.values()) {
					if (value.equals(id)) count++;
				}
				results.put(new JSONObject().put("id", options.getJSONObject(i).getInt("id")).put("votes", count));
			}
			return results;
		}
		if (!type.equals("rating") && !type.equals("slider")) return null;
		double sum = 0;
		for (String value : votes.values()) {
			sum += Double.parseDouble(value);
		}
		double average = votes.isEmpty() ? 0 : sum / votes.size();
		if (type.equals("rating")) return new JSONArray().put(new JSONObject().put("average", Math.round(average)).put("votes", votes.size()));
		if (type.equals("slider")) return new JSONObject().put("average", average).put("votes", votes.size());
		return null;
	}

	private JSONObject _submitQuiz(int quizId, String token, Map<String, String> form) throws Exception {
		JSONObject quiz = _quizzes.get(quizId);
		if (quiz == null) throw _error(404, "not_found", "No quiz " + quizId);
		JSONObject user = _session(token);
		if (!_value(form, "acceptConditions").equals("true")) throw _error(400, "conditions_not_accepted", "Conditions not accepted");
		if (quiz.optBoolean("extraConditionRequired") && !_value(form, "acceptExtraCondition").equals("true")) throw _error(400, "extra_condition_not_accepted", "Extra condition not accepted");
		JSONArray required = quiz.optJSONArray("requiredFields");
		for (int i = 0; required != null && i < required.length(); i++) {
			String field = required.getString(i).equals("streetName") ? "street" : required.getString(i);
			if (user.optString(field, "").isEmpty()) throw _error(400, "missing_fields", "Profile field missing: " + required.getString(i));
		}

		String voter = "user:" + user.getInt("id");
		JSONObject correctAnswers = new JSONObject();
		JSONObject answers = new JSONObject();
		int score = 0;
		JSONArray questions = quiz.getJSONArray("questions");
		for (int i = 0; i < questions.length(); i++) {
			JSONObject question = questions.getJSONObject(i);
			String id = String.valueOf(question.getInt("id"));
			String answer = _votesFor(question.getInt("id")).get(voter);
			if (answer != null) answers.put(id, answer);
			JSONArray correct = question.optJSONArray("correctAnswers");
			if (correct != null && correct.length() > 0) {
				correctAnswers.put(id, _render(correct));
				for (int j = 0; j < correct.length(); j++) {
					if (answer != null && (answer.equals(String.valueOf(correct.getJSONObject(j).opt("optionId"))) || answer.equals(correct.getJSONObject(j).optString("answer")))) {
						score++;
						break;
					}
				}
			}
		}
		JSONObject response = new JSONObject().put("id", quizId).put("correctAnswers", correctAnswers).put("answers", answers)
			.put("score", score).put("questionCount", questions.length());

		List<JSONObject> submissions = _submissions.get(quizId);
		if (submissions == null) {
			submissions = new ArrayList<JSONObject>();
			_submissions.put(quizId, submissions);
		}
		for (Iterator<JSONObject> iterator = submissions.iterator(); iterator.hasNext(); ) {
			if (iterator.next().getInt("user") == user.getInt("id")) iterator.remove();
		}
		submissions.add(new JSONObject().put("user", user.getInt("id")).put("acceptConditions", _value(form, "acceptConditions").equals("true"))
			.put("acceptExtraCondition", _value(form, "acceptExtraCondition").equals("true")).put("response", response));
		return response;
	}

	// --------------------------------------------------------------------------------
	// Realtime
	// --------------------------------------------------------------------------------

	private void _subscribe(HttpExchange exchange, String channel, long timetoken) throws Exception {
		JSONArray messages = new JSONArray();
		long latest = timetoken;
		synchronized (_realtime) {
			if (timetoken == 0) {
				latest = _timetoken;
			} else {
				Integer waiting = _waiting.get(channel);
				_waiting.put(channel, waiting == null ? 1 : waiting + 1);
				try {
					long until = System.currentTimeMillis() + WAIT;
					while (!_hasNewer(channel, timetoken) && System.currentTimeMillis() < until) {
						// A long poll is held here for at most WAIT (10 s) before an empty reply,
						// far shorter than the hold of PubNub's own subscribe.
						_realtime.wait(Math.max(1, until - System.currentTimeMillis()));
					}
				} finally {
					_waiting.put(channel, _waiting.get(channel) - 1);
				}
				for (Object[] message : _messages) {
					if (message[0].equals(channel) && (Long) message[1] > timetoken) {
						messages.put(message[2]);
						latest = (Long) message[1];
					}
				}
			}
		}
		_send(exchange, 200, new JSONArray().put(messages).put(String.valueOf(latest)));
	}

	private boolean _hasNewer(String channel, long timetoken) {
		for (Object[] message : _messages) {
			if (message[0].equals(channel) && (Long) message[1] > timetoken) return true;
		}
		return false;
	}

	/**
	 * What a published message changes in the content, so later fetches agree with it.
	 */
	private void _apply(String channel, JSONObject message) {
		try {
			String type = message.optString("type");
			JSONObject params = message.optJSONObject("params");
			if (channel.equals("main") && type.equals("current") && params != null) {
				JSONArray runs = _data("runs").getJSONArray("runs");
				JSONObject run = _byId(runs, params.optInt("runGuid", -1));
				JSONObject item = run == null ? null : _byId(run.optJSONArray("items"), params.optInt("itemGuid", -1));
				if (item != null) {
					for (int i = 0; i < runs.length(); i++) {
						JSONObject other = runs.getJSONObject(i);
						if (other != run && other.optString("status").equals("current")) other.put("status", "aired");
						JSONArray items = other.getJSONArray("items");
						for (int j = 0; j < items.length(); j++) {
							if (items.getJSONObject(j) != item && items.getJSONObject(j).optString("status").equals("current")) items.getJSONObject(j).put("status", "aired");
						}
					}
					run.put("status", "current");
					item.put("status", "current").put("openStatus", "open");
				}
			} else if (channel.equals("main") && type.equals("stationUpdate") && params != null && params.has("plusStatus")) {
				_data("station").put("plusStatus", params.getString("plusStatus"));
			} else if (channel.startsWith("detail.poll:")) {
				JSONObject poll = _polls.get(Integer.parseInt(channel.substring(12)));
				if (poll != null && (type.equals("open") || type.equals("close"))) poll.put("status", type.equals("open") ? "open" : "closed");
			} else if (channel.startsWith("detail.quiz:")) {
				JSONObject quiz = _quizzes.get(Integer.parseInt(channel.substring(12)));
				JSONObject poll = params == null ? null : _polls.get(params.optInt("pollId"));
				if (quiz != null && (type.equals("open") || type.equals("close"))) quiz.put("status", type.equals("open") ? "open" : "closed");
				if (quiz != null && type.equals("next") && poll != null) quiz.put("currentPoll", poll);
				if (type.equals("reveal") && poll != null) poll.put("status", "revealed");
				if (type.equals("pollclose") && poll != null) poll.put("status", "closed");
			}
		} catch (JSONException | NumberFormatException e) {
			// a message the content has no place for: only delivered
		}
	}

	// --------------------------------------------------------------------------------
	// Twitter
	// --------------------------------------------------------------------------------

	private List<JSONObject> _tweets() throws JSONException {
		List<JSONObject> tweets = new ArrayList<JSONObject>();
		JSONArray all = _data("twitter").getJSONArray("tweets");
		for (int i = 0; i < all.length(); i++) {
			tweets.add(all.getJSONObject(i));
		}
		tweets.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
		return tweets;
	}

	private JSONObject _account(String screenName) throws JSONException {
		JSONArray accounts = _data("twitter").getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("screen_name").equalsIgnoreCase(screenName)) return accounts.getJSONObject(i);
		}
		return null;
	}

	private JSONObject _tweetJSON(JSONObject tweet, JSONObject viewer) throws JSONException {
		JSONObject account = _account(tweet.getString("user"));
		boolean favorited = false;
		for (JSONObject favorite : _favorites) {
			favorited |= viewer != null && favorite.getString("screen_name").equals(viewer.getString("screen_name")) && favorite.getLong("id") == tweet.getLong("id");
		}
		// Only a handful of the fields Twitter sends for a status are filled in; entities, reply
		// and retweet fields and most user fields are absent, so app code that reads them gets
		// nothing from this server.
		return new JSONObject()
			.put("id", tweet.getLong("id"))
			.put("id_str", String.valueOf(tweet.getLong("id")))
			.put("text", tweet.getString("text"))
			.put("created_at", _date(tweet.getLong("time"), "EEE MMM dd HH:mm:ss Z yyyy", "UTC"))
			.put("favorited", favorited)
			.put("user", new JSONObject()
				.put("screen_name", account.getString("screen_name"))
				.put("name", account.getString("name"))
				.put("profile_image_url", _render(account.getString("image"))));
	}

	private static boolean _matches(JSONObject tweet, String query) {
		String text = tweet.optString("text").toLowerCase(Locale.ENGLISH);
		// Only " OR " splits the query, and the rest of each term, spaces included, is matched as
		// one substring, unlike Twitter search, where words separated by spaces must all appear in
		// any order; "goal SBS6" here matches only that exact phrase.
		for (String term : query.split(" OR ")) {
			term = term.trim().toLowerCase(Locale.ENGLISH);
			if (term.startsWith("from:")) {
				if (term.substring(5).replaceFirst("^@", "").equals(tweet.optString("user").toLowerCase(Locale.ENGLISH))) return true;
			} else if (term.startsWith("#")) {
				if (Pattern.compile("(^|\\W)" + Pattern.quote(term) + "(\\W|$)").matcher(text).find()) return true;
			} else if (!term.isEmpty() && text.contains(term)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The API's Twitter search: stored tweets with one of the query's hashtags, words or from:
	 * names, newest first, a page at a time; search_metadata.next_results asks for the next page.
	 */
	private JSONObject _searchTweets(Map<String, String> query) throws JSONException {
		String q = query.containsKey("q") ? query.get("q") : "";
		int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : PAGE_SIZE;
		long maxId = query.containsKey("max_id") ? Long.parseLong(query.get("max_id")) : Long.MAX_VALUE;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject tweet : _tweets()) {
			if (tweet.getLong("id") <= maxId && _matches(tweet, q)) found.add(tweet);
		}
		JSONArray statuses = new JSONArray();
		for (int i = 0; i < found.size() && i < count; i++) {
			statuses.put(_tweetJSON(found.get(i), null));
		}
		JSONObject metadata = new JSONObject().put("query", q).put("count", count);
		if (found.size() > count) {
			metadata.put("next_results", "?max_id=" + (found.get(count - 1).getLong("id") - 1) + "&q=" + _encode(q) + "&count=" + count);
		}
		return new JSONObject().put("statuses", statuses).put("search_metadata", metadata);
	}

	private static Failure _twitterError(int status, int code, String message) throws JSONException {
		return new Failure(status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
	}

	/**
	 * Twitter's own API, called for the signed-in user (known by the X-Standin-Token header; a new
	 * token is a new account of that screen name, following SBS6).
	 */
	private synchronized Object _twitter(String path, Map<String, String> params, String token) throws Exception {
		// Twitter rejects unknown tokens with this same error, but here only a missing or empty
		// token is rejected; any other token not found among the accounts becomes a new account,
		// named after the token and following SBS6.
		if (token == null || token.isEmpty()) throw _twitterError(401, 89, "Invalid or expired token.");
		JSONObject viewer = null;
		JSONArray accounts = _data("twitter").getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (token.equals(accounts.getJSONObject(i).optString("token", null))) viewer = accounts.getJSONObject(i);
		}
		if (viewer == null) {
			viewer = new JSONObject().put("screen_name", token).put("name", token).put("image", "$ROOT/images/grey-thumb.png").put("token", token)
				.put("following", new JSONArray().put("SBS6"));
			accounts.put(viewer);
		}

		if (path.equals("1.1/statuses/home_timeline.json")) {
			long maxId = params.containsKey("max_id") ? Long.parseLong(params.get("max_id")) : Long.MAX_VALUE;
			int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
			List<String> shown = new ArrayList<String>();
			shown.add(viewer.getString("screen_name").toLowerCase(Locale.ENGLISH));
			JSONArray following = viewer.getJSONArray("following");
			for (int i = 0; i < following.length(); i++) {
				shown.add(following.getString(i).toLowerCase(Locale.ENGLISH));
			}
			JSONArray timeline = new JSONArray();
			for (JSONObject tweet : _tweets()) {
				if (timeline.length() < count && tweet.getLong("id") <= maxId && shown.contains(tweet.getString("user").toLowerCase(Locale.ENGLISH))) {
					timeline.put(_tweetJSON(tweet, viewer));
				}
			}
			return timeline;
		}
		if (path.equals("1.1/favorites/create.json")) {
			long id = Long.parseLong(params.containsKey("id") ? params.get("id") : "0");
			JSONObject tweet = null;
			for (JSONObject candidate : _tweets()) {
				if (candidate.getLong("id") == id) tweet = candidate;
			}
			if (tweet == null) throw _twitterError(404, 144, "No status found with that ID.");
			if (_tweetJSON(tweet, viewer).getBoolean("favorited")) throw _twitterError(403, 139, "You have already favorited this status.");
			_favorites.add(new JSONObject().put("screen_name", viewer.getString("screen_name")).put("id", id));
			return _tweetJSON(tweet, viewer);
		}
		if (path.equals("1.1/statuses/update.json")) {
			String status = params.containsKey("status") ? params.get("status") : "";
			if (status.trim().isEmpty()) throw _twitterError(400, 38, "Missing required parameter: status.");
			JSONArray tweets = _data("twitter").getJSONArray("tweets");
			// A posted tweet takes the highest stored id plus one and the clock's time, so ids
			// stay sequential and it sorts first; Twitter's own status ids are not sequential
			// numbers.
			JSONObject tweet = new JSONObject().put("id", _tweets().get(0).getLong("id") + 1).put("user", viewer.getString("screen_name"))
				.put("text", status).put("time", System.currentTimeMillis());
			tweets.put(tweet);
			return _tweetJSON(tweet, viewer);
		}
		throw _twitterError(404, 34, "Sorry, that page does not exist.");
	}

	// --------------------------------------------------------------------------------
	// Facebook, Brightcove
	// --------------------------------------------------------------------------------

	/**
	 * Graph post search: the stored posts whose message, description or name holds one of the
	 * "|"-separated keywords, newest first, 25 at a time.
	 */
	private synchronized JSONObject _facebookSearch(Map<String, String> query) throws JSONException {
		String q = query.containsKey("q") ? query.get("q") : "";
		int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
		List<JSONObject> posts = new ArrayList<JSONObject>();
		JSONArray all = _data("facebook").getJSONArray("posts");
		for (int i = 0; i < all.length(); i++) {
			JSONObject post = all.getJSONObject(i);
			String text = (post.optString("message") + " " + post.optString("description") + " " + post.optString("name")).toLowerCase(Locale.ENGLISH);
			for (String keyword : q.split("\\|")) {
				if (!keyword.trim().isEmpty() && text.contains(keyword.trim().toLowerCase(Locale.ENGLISH))) {
					posts.add(post);
					break;
				}
			}
		}
		posts.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		JSONArray data = new JSONArray();
		for (int i = offset; i < posts.size() && i < offset + 25; i++) {
			JSONObject post = (JSONObject) _render(posts.get(i));
			post.put("created_time", _date((Long) post.remove("time"), "yyyy-MM-dd'T'HH:mm:ss+0000", "UTC"));
			data.put(post);
		}
		JSONObject paging = new JSONObject();
		if (posts.size() > offset + 25) paging.put("next", _root + "facebook/search/?q=" + _encode(q) + "&type=post&offset=" + (offset + 25));
		return new JSONObject().put("data", data).put("paging", paging);
	}

	private synchronized JSONObject _facebookShare(Map<String, String> form) throws JSONException {
		String id = "share_" + (_shares.size() + 1);
		// Unlike the Graph API, no access token, target or required field is checked: any form is
		// stored as given and answered with an id built from the share count, such as "share_1".
		_shares.add(new JSONObject().put("id", id).put("params", new JSONObject(form)));
		return new JSONObject().put("id", id).put("post_id", id);
	}

	private synchronized JSONObject _brightcove(String id) throws Exception {
		JSONObject video = _video(id);
		if (video == null) throw new Failure(404, new JSONObject().put("error", "Video " + id + " not found"));
		// Only id, name and FLVURL are returned, a small part of the fields Brightcove's read API
		// gives for a video.
		return new JSONObject().put("id", video.getLong("id")).put("name", video.getString("name")).put("FLVURL", _render(video.getString("FLVURL")));
	}
}
