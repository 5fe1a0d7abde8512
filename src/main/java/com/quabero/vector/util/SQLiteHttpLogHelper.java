/*
 * Stores HTTP request log records in one SQLite table through a single shared instance obtained
 * from getInstance. HttpLog objects are written with objToCv and read back with cursorToHttpLog,
 * which depends on the column order set in onCreate. Each public method is synchronized on that
 * instance and opens the database, does its work and closes it again, so calls through the
 * instance run one at a time. An upgrade or removeAll drops the table and recreates it empty,
 * discarding every stored log.
 */
package com.quabero.vector.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quabero.vector.object.HttpLog;

import java.util.ArrayList;

public class SQLiteHttpLogHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "http_log_db";
    static final String TABLE_NAME = "http_log";

    /**
     * Raising this number makes onUpgrade drop the table, so stored logs do not survive a version
     * bump.
     */
    static final Integer DATABASE_VERSION = 9;

    static final String KEY_ID = "id";
    static final String KEY_SEND = "send";
    static final String KEY_OPERATION = "operation";
    static final String KEY_PARAMETERS = "parameters";
    static final String KEY_START = "start";
    static final String KEY_STOP = "stop";
    static final String KEY_SIZE = "size";
    static final String KEY_ERROR_MESSAGE = "errorMessage";

    /**
     * The one instance getInstance hands out; only the Context from the first call ever reaches
     * SQLiteOpenHelper.
     */
    private static SQLiteHttpLogHelper sqLiteInstance;

    private SQLiteHttpLogHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized SQLiteHttpLogHelper getInstance(Context context) {
        if (sqLiteInstance == null) {
            sqLiteInstance = new SQLiteHttpLogHelper(context);
        }

        return sqLiteInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here must match the indexes 0–7 that cursorToHttpLog reads, because reads
        // use SELECT *. id is INTEGER PRIMARY KEY, so SQLite assigns it on insert when no value is
        // given.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_SEND + " INTEGER,"
                + KEY_OPERATION + " TEXT,"
                + KEY_PARAMETERS + " TEXT,"
                + KEY_START + " INTEGER,"
                + KEY_STOP + " INTEGER,"
                + KEY_SIZE + " INTEGER,"
                + KEY_ERROR_MESSAGE + " TEXT"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: existing rows are discarded and an empty table is built in their place.
        removeAll(db);
        onCreate(db);
    }

    /**
     * Unlike the private overload, this recreates the table after dropping it, so later add and
     * query calls still find it.
     */
    public synchronized void removeAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        removeAll(db);
        onCreate(db);
        db.close();
    }

    private void removeAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private ContentValues objToCv(HttpLog object) {
        // id is never put, so insert lets SQLite pick a new id and update leaves the id column
        // alone.
        ContentValues values = new ContentValues();
        // Stored as 1 or 0; cursorToHttpLog treats only 1 as true.
        int i = object.isSend() ? 1:0;
        values.put(KEY_SEND, i);
        values.put(KEY_OPERATION, object.getOperation());
        values.put(KEY_PARAMETERS, object.getParameters());
        values.put(KEY_START, object.getStart());
        values.put(KEY_STOP, object.getStop());
        values.put(KEY_SIZE, object.getSize());
        values.put(KEY_ERROR_MESSAGE, object.getErrorMessage());
        return values;
    }

    private HttpLog cursorToHttpLog(Cursor cursor) {
        HttpLog object = new HttpLog();
        // Positional reads assume the onCreate order: id, send, operation, parameters, start,
        // stop, size, errorMessage.
        object.setId(cursor.getInt(0));
        object.setSend((cursor.getInt(1) == 1));
        object.setOperation(cursor.getString(2));
        object.setParameters(cursor.getString(3));
        object.setStart(cursor.getLong(4));
        object.setStop(cursor.getLong(5));
        object.setSize(cursor.getInt(6));
        object.setErrorMessage(cursor.getString(7));
        return object;
    }

    public synchronized void add(HttpLog object) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = objToCv(object);
        // The row id insert returns is not read, so the passed object keeps whatever id it already
        // had.
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public synchronized void update(HttpLog object) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = objToCv(object);
        // Matches by the object's id; when no row has that id, nothing is written.
        db.update(TABLE_NAME, values, KEY_ID + "=" + object.getId(), null);
        db.close();
    }

    public synchronized HttpLog getHttpLog(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id=" + String.valueOf(id), null);

        HttpLog object = null;

        // object stays null when no row has the id, and null is what the caller gets.
        if (cursor != null && cursor.moveToFirst()) {
            object = cursorToHttpLog(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }

        db.close();

        return object;
    }

    /**
     * Despite the name, only entries that pass the filter in the private overload are returned.
     */
    public synchronized ArrayList<HttpLog> getAllHttpLog() {
        return getAllHttpLog("SELECT * FROM " + TABLE_NAME);
    }

    /**
     * Not synchronized itself; its only caller here is the synchronized public overload. It keeps
     * rows that are not sent and for which HttpLog.isExpired is false, in the order the query
     * yields them.
     */
    private ArrayList<HttpLog> getAllHttpLog(String query) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<HttpLog> list = new ArrayList<HttpLog>();
        HttpLog object;
        Cursor cursor = db.rawQuery(query, null);

        // The count check guards the do-while, which reads the first row before testing
        // moveToNext; an empty table returns an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                object = cursorToHttpLog(cursor);
                if (!object.isExpired() && !object.isSend()) {
                    list.add(object);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        db.close();

        return list;
    }
}
