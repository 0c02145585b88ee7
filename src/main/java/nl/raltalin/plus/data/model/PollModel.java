/*
 * Sends a poll vote to the poll's vote URL on a background task and, once the server answers with
 * a JSON object, records the chosen value in a local SQLite table keyed by poll id and, when
 * logged in, by user token. vote builds the form body, checks login and poll fields in
 * doInBackground, and posts through the API client. onPostExecute, on the UI thread, stores the
 * answer before calling the listener. getPersistedResponse reads that row back under the same
 * logged-in rule, so an answer stored while logged out is only found while logged out. onCreate
 * and onUpgrade create and rebuild the table.
 */
package nl.raltalin.plus.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.Settings;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.message.BasicHeader;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.egeniq.utils.api.APIClient;
import com.egeniq.utils.api.APIException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.DataManager;
import nl.raltalin.plus.data.model.entity.poll.AbstractPoll;

import org.json.JSONObject;

/**
 * Model for {@link AbstractPoll}.
 * Votes on polls and persists the given answers locally.
 */
public class PollModel {
	
	/**
	 * The TAG used for logging.
	 */
	private static final String TAG = PollModel.class.getName();
	
	/**
	 * This flag is a logging switch.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * Performs the POST in vote.
	 */
	private final APIClient _APIClient;
	/**
	 * Decides whether a vote needs login and which user token keys the stored row; consulted on
	 * both the background and UI thread.
	 */
	private final UserStateModel _userStateModel;
	protected final DataManager _dataManager;
	/**
	 * Only used to reach the content resolver for the device id that forms the anonymous token.
	 */
	private Context _context;
	
	/**
	 * Table and column names shared by onCreate, the query in getPersistedResponse and the replace
	 * in _persistPollResponse; the id column reuses BaseColumns._ID.
	 */
	private static final String	TABLE = "poll";
	private static final String GUID = BaseColumns._ID;
	private static final String USER_TOKEN = "user_token";
	private static final String DATA = "data";

	// ------------------------------------------------------------------------
	// Database
	// ------------------------------------------------------------------------
	
	/**
	 * Helper method, to fill the initial database tables.
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		// The poll id alone is the integer primary key, so the table holds at most one row per
		// poll whatever the user token is.
		String query = "CREATE TABLE " + TABLE + "(" +
				GUID + " " + "INTEGER PRIMARY KEY, " +
				DATA + " " + "TEXT NOT NULL, " +
				USER_TOKEN + " " + "TEXT )";
		database.execSQL(query);
	}
	
	
	/**
	 * Both version numbers are ignored: any upgrade drops the table with its saved answers and
	 * recreates it empty.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(database);
	}
	
	// ------------------------------------------------------------------------
	// Life cycle
	// ------------------------------------------------------------------------
	
	public PollModel(APIClient client, UserStateModel userStateModel, DataManager dataManager, Context context) {
		_APIClient = client;
		_userStateModel = userStateModel;
		_dataManager = dataManager;
		_context = context;
	}
	
	// --------------------------------------------------------------------------------
	// Voting poll
	// --------------------------------------------------------------------------------
	
	/**
	 * Vote on the {@link AbstractPoll}.
	 * Anonymous polls may be voted on without being logged in.
	 * 
	 * @param poll
	 * @param value
	 * @param completeListener
	 */
	public void vote(final AbstractPoll<?> poll, final Object value, final OnVoteListener completeListener) {
		// The form body has a single field, value, holding String.valueOf of the answer, so a null
		// value is sent as the text null.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("value", String.valueOf(value)));
		
		AsyncTask<Void, Void, Object> asyncTask = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				// Checks run in order and each failure returns an APIException instead of
				// throwing, so the error reaches onPostExecute on the UI thread; a non-anonymous
				// poll without login fails first with user_token_required.
				if (!_userStateModel.isLoggedIn() && ! poll.isAnonymous()) {
					return new APIException("user_token_required", "User is not logged in");
				} else if (poll.getId() == Integer.MIN_VALUE) {
					return new APIException("unknown_error", "An unknown error occured");
				} else if (poll.getVoteURL().equals("")) {
					return new APIException("unknown_error", "An unknown error occured");
				} else {
					String URL = poll.getVoteURL();
					String anonymousUserToken;
					
					BasicHeader[] headers = new BasicHeader[1];
					
					BasicHeader header;
					// Only an anonymous poll voted while logged out gets the token header, built
					// as ANONYMOUS_USER_ followed by the device's ANDROID_ID.
					if (poll.isAnonymous() && ! _userStateModel.isLoggedIn()) {
						anonymousUserToken = "ANONYMOUS_USER_" + Settings.Secure.getString(_context.getContentResolver(),Settings.Secure.ANDROID_ID); 
						header = new BasicHeader("X-SBS-SecondScreen-User-Token", anonymousUserToken);
						headers[0] = header;
					}
					
					try {
						HttpEntity entity = new UrlEncodedFormEntity(parameters);
						// The response is returned as is; onPostExecute treats only a JSONObject
						// as success.
						return _APIClient.post(URL, entity, false, headers);
					} catch (UnsupportedEncodingException e) {
						// An encoding failure becomes a default APIException so it is still
						// reported through onVoteError.
						return new APIException();
					} catch (APIException e) {
						return e;
					}
				}
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// The answer is stored before onVoteComplete runs, so a listener that calls
				// getPersistedResponse already sees it.
				if (result instanceof JSONObject) {
					_persistPollResponse(poll.getId(), value);
					completeListener.onVoteComplete((JSONObject)result);
				} else {
					// Any other result is read as an APIException and its code and message go to
					// onVoteError.
					APIException e = (APIException)result;
					completeListener.onVoteError(e.getCode(), e.getMessage());
				}
			}
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(asyncTask);
	}
	
	// --------------------------------------------------------------------------------
	// Voting persisted poll
	// --------------------------------------------------------------------------------
	
	/**
	 * Get the response for a poll when previously persisted.
	 * @param pollId
	 * @return
	 */
	public  String getPersistedResponse(int pollId) {
		Cursor cursor;
		// Logged in, only the row with the current user's token matches; logged out, only rows
		// stored without a token match.
		if (_userStateModel.isLoggedIn()) {
			cursor = _dataManager.getWritableDatabase().query(TABLE, 
					new String[] { DATA },
					GUID + " = ? AND " + USER_TOKEN + " = ?", 
					new String[] { String.valueOf(pollId), _userStateModel.getUser().getToken() }, 
					null, 
					null,  
					null, 
					null);
		} else {
			cursor = _dataManager.getWritableDatabase().query(TABLE, 
					new String[] { DATA },
					GUID + " = ? AND " + USER_TOKEN + " IS NULL", 
					new String[] { String.valueOf(pollId) }, 
					null, 
					null,  
					null, 
					null);
		}
		
		String jsonResponse;
		// The cursor is closed on both branches; null is returned when the poll has no stored
		// answer for the current login state.
		if (cursor.moveToFirst()) {
			jsonResponse = cursor.getString(cursor.getColumnIndex(DATA));
			cursor.close();
		} else {
			cursor.close();
			jsonResponse = null;
		} 
		
		return jsonResponse;
	}
	
	/**
	 * Store a poll response.
	 * It is read back by {@link #getPersistedResponse(int)}.
	 * @param pollId
	 * @param response
	 */
	private void _persistPollResponse(int pollId, Object response) {
		// setTransactionSuccessful is reached only if replace does not throw, so endTransaction in
		// finally commits on success and rolls back otherwise.
		_dataManager.getWritableDatabase().beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(BaseColumns._ID, pollId);
			// Stored as the same String.valueOf text sent to the server, and getPersistedResponse
			// returns it as that string.
			values.put(DATA, String.valueOf(response));
			// Logged out, USER_TOKEN is left out and stored as NULL, which is what the IS NULL
			// branch of getPersistedResponse matches.
			if (_userStateModel.isLoggedIn()) {
				values.put(USER_TOKEN, _userStateModel.getUser().getToken());
			} 
			// replace inserts, or overwrites an existing row with this poll id, so a repeat vote
			// keeps only the latest answer.
			_dataManager.getWritableDatabase().replace(TABLE, null, values);
			_dataManager.getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			// Ignored, the response is simply not persisted
		} finally {
			_dataManager.getWritableDatabase().endTransaction();
		}
	}
	
	// --------------------------------------------------------------------------------
	// Listeners
	// --------------------------------------------------------------------------------
	
	/**
	 * Listener interface of vote method.
	 * 
	 */
	public static interface OnVoteListener {
		/**
		 * Callback indicating the vote is completed.
		 * @param result
		 */
		void onVoteComplete(JSONObject result);
		
		/**
		 * Callback inidcating an error has been encountered voting a poll.
		 * @param code
		 * @param message
		 */
		void onVoteError(String code, String message);
	}
}
