/*
 * Keeps log entries in a SQLite database through the platform open helper, which runs onCreate on
 * first open and onUpgrade when DATABASE_VERSION rises. saveLogEvent turns one LogEntryModel into
 * one row and stamps it with the save time and the level name.
 */
package cz.bellano.android.app.ecko.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The app's log in SQLite, one row a log entry.
 */
public class LogControllerDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "Log.db";
    public static final String TABLE_NAME = "log";
    private static final int DATABASE_VERSION = 1;

    public LogControllerDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives each insert a new key, and created_at holds epoch milliseconds.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER,"
                + " level TEXT, tag TEXT, message TEXT, throwable TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the version discards every stored entry and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void saveLogEvent(LogEntryModel entry) {
        ContentValues values = new ContentValues();
        // This is the moment of saving, because the entry itself carries no time.
        values.put("created_at", System.currentTimeMillis());
        values.put("level", LogEntryModel.getLevelName(entry.getPriority()));
        values.put("tag", entry.getTag());
        values.put("message", entry.getMessage());
        // With no throwable the column is left out of the insert, so it stays NULL.
        if (entry.getThrowable() != null) {
            values.put("throwable", Log.getStackTraceString(entry.getThrowable()));
        }
        // Opens the database on first use; insert returns -1 on failure instead of throwing.
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }
}
