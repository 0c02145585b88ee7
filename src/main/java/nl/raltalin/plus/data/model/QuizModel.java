/*
 * Submits a quiz with its two condition flags to the quiz's submit URL on a background task and
 * keeps the server's JSON reply in a local SQLite table keyed by quiz id and user token.
 * submitQuiz validates login and quiz fields in doInBackground, posts the form, and onPostExecute
 * stores the reply before calling the listener on the UI thread. getPersistedResponse reads the
 * stored text back and parses it into a JSONObject. onCreate and onUpgrade create and rebuild the
 * table.
 */
package nl.raltalin.plus.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.egeniq.utils.api.APIClient;
import com.egeniq.utils.api.APIException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.DataManager;
import nl.raltalin.plus.data.model.entity.Quiz;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for {@link Quiz}.
 * Submits quizzes and persists the returned responses locally.
 */
public class QuizModel {
	
	/**
	 * The TAG used for logging.
	 */
	private static final String TAG = QuizModel.class.getName();
	
	/**
	 * This flag is a logging switch.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Performs the POST in submitQuiz.
	 */
	private final APIClient _APIClient;
	/**
	 * Gates submission on login and supplies the token that keys stored rows.
	 */
	private final UserStateModel _userStateModel;
	protected final DataManager _dataManager;
	
	/**
	 * Names shared by onCreate, getPersistedResponse and _persistQuizResponse; the id column
	 * reuses BaseColumns._ID.
	 */
	private static final String	TABLE = "quiz";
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
		// The quiz id alone is the primary key, so at most one reply is kept per quiz.
		String query = "CREATE TABLE " + TABLE + "(" +
				GUID + " " + "INTEGER PRIMARY KEY, " +
				DATA + " " + "TEXT NOT NULL, " +
				USER_TOKEN + " " + "TEXT )";
		database.execSQL(query);
	}
	
	
	/**
	 * Version numbers are ignored; every upgrade discards stored replies.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(database);
	}
	
	// ------------------------------------------------------------------------
	// Life cycle
	// ------------------------------------------------------------------------
	
	public QuizModel(APIClient client, UserStateModel userStateModel, DataManager dataManager) {
		_APIClient = client;
		_userStateModel = userStateModel;
		_dataManager = dataManager;
	}
	
	// --------------------------------------------------------------------------------
	// Voting poll
	// --------------------------------------------------------------------------------
	
	/**
	 * Submit the {@link Quiz}. Requires a logged in user.
	 * @param quiz
	 * @param acceptConditions
	 * @param acceptExtraConditions
	 * @param completeListener
	 */
	public void submitQuiz(final Quiz quiz, final boolean acceptConditions, final boolean acceptExtraConditions, final OnVoteListener completeListener) {
		// Three form fields are sent; the booleans become the text true or false, and the third
		// field is named acceptExtraCondition.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("id", String.valueOf(quiz.getId())));
		parameters.add(new BasicNameValuePair("acceptConditions", String.valueOf(acceptConditions)));
		parameters.add(new BasicNameValuePair("acceptExtraCondition", String.valueOf(acceptExtraConditions)));
		
		AsyncTask<Void, Void, Object> asyncTask = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				// Unlike polls, a quiz always requires login, and this check comes before the id
				// and URL checks.
				if (!_userStateModel.isLoggedIn()) {
					return new APIException("user_token_required", "User is not logged in");
				} else if (quiz.getId() == Integer.MIN_VALUE) {
					return new APIException("unknown_error", "An unknown error occured");
				} else if (quiz.getSubmitURL().equals("")) {
					return new APIException("unknown_error", "An unknown error occured");
				} else {
					String URL = quiz.getSubmitURL();
					try {
						HttpEntity entity = new UrlEncodedFormEntity(parameters);
						// Posted without extra headers, unlike an anonymous poll vote.
						return _APIClient.post(URL, entity, false);
					} catch (UnsupportedEncodingException e) {
						// An encoding failure becomes a default APIException so onVoteError still
						// reports it.
						return new APIException();
					} catch (APIException e) {
						return e;
					}
				}
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// The whole server reply is stored, not the submitted flags, and before the
				// listener runs so it can read it back.
				if (result instanceof JSONObject) {
					_persistQuizResponse(quiz.getId(), (JSONObject)result);
					completeListener.onVoteComplete((JSONObject)result);
				} else {
					// Any other result is read as an APIException and reported through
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
	 * Get the response for a quiz when previously persisted.
	 * @param quizId
	 * @return
	 */
	public  JSONObject getPersistedResponse(int quizId) {
		Cursor cursor;
		// Logged in, only the current user's token matches; logged out, only rows stored without a
		// token match.
		if (_userStateModel.isLoggedIn()) {
			cursor = _dataManager.getWritableDatabase().query(TABLE, 
					new String[] { DATA },
					GUID + " = ? AND " + USER_TOKEN + " = ?", 
					new String[] { String.valueOf(quizId), _userStateModel.getUser().getToken() }, 
					null, 
					null,  
					null, 
					null);
		} else {
			cursor = _dataManager.getWritableDatabase().query(TABLE, 
					new String[] { DATA },
					GUID + " = ? AND " + USER_TOKEN + " IS NULL", 
					new String[] { String.valueOf(quizId) }, 
					null, 
					null,  
					null, 
					null);
		}
		
		// Stays null when no row matches or the stored text does not parse as JSON.
		JSONObject JSONResponse = null;
		if (cursor.moveToFirst()) {
			String stringResponse = cursor.getString(cursor.getColumnIndex(DATA));
			cursor.close();
			try {
				JSONResponse = new JSONObject(stringResponse);
			} catch (JSONException e) {
				/*
				 * Should not occur as we persist the object - should be valid.
				 */
			} 
		} else {
			cursor.close();
		}
		return JSONResponse;
	}
	
	/**
	 * Store a quiz response.
	 * It is read back by {@link #getPersistedResponse(int)}.
	 * @param quizId
	 * @param response
	 */
	private void _persistQuizResponse(int quizId, JSONObject response) {
		// setTransactionSuccessful only follows a replace that did not throw, so endTransaction
		// commits or rolls back accordingly.
		_dataManager.getWritableDatabase().beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(BaseColumns._ID, quizId);
			// Stored as JSON text, which getPersistedResponse parses back into a JSONObject.
			values.put(DATA, response.toString());
			// Logged out, the token column is left NULL, matching the IS NULL query.
			if (_userStateModel.isLoggedIn()) {
				values.put(USER_TOKEN, _userStateModel.getUser().getToken());
			} 
			// Inserts the row, or overwrites an existing one with this quiz id.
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
	 * Listener interface of submit method.
	 * 
	 */
	public static interface OnVoteListener {
		/**
		 * Callback indicating the submission is completed.
		 * @param result
		 */
		void onVoteComplete(JSONObject result);
		
		/**
		 * Callback inidcating an error has been encountered submitting a quiz.
		 * @param code
		 * @param message
		 */
		void onVoteError(String code, String message);
	}
}
