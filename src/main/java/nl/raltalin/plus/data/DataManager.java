/*
 * Owns the app's SQLite database: a nested SQLiteOpenHelper creates or upgrades the quiz and poll
 * tables by delegating to the two models' static hooks, and getWritableDatabase opens the database
 * once and hands the same handle to every caller.
 */
package nl.raltalin.plus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nl.raltalin.plus.data.model.PollModel;
import nl.raltalin.plus.data.model.QuizModel;

public class DataManager {
	
	private static final boolean DEBUG = false;
	private static final String TAG = DataManager.class.getName();
	
	private static final String DATABASE_NAME = "sbssecondscreen.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
	 * next open.
	 */
	private static final int DATABASE_VERSION = 3; 
	
	private final DatabaseHelper _helper;
	private SQLiteDatabase _writableDatabase;
	
	public DataManager(Context context) {
		_helper = new DatabaseHelper(context);
	}
	
    /**
     * Synchronized so concurrent first calls cannot both open the database; later calls return the
     * cached handle.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (_writableDatabase == null) {
            _writableDatabase = _helper.getWritableDatabase();
        }
        return _writableDatabase;
    }

	private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            QuizModel.onCreate(db);
            PollModel.onCreate(db);
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Called once per open with the version pair, so each model decides for itself which
            // steps to run between oldVersion and newVersion.
            QuizModel.onUpgrade(db, oldVersion, newVersion);
            PollModel.onUpgrade(db, oldVersion, newVersion);
        }
	}
}
