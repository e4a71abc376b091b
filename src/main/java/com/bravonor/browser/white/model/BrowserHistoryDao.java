/*
 * Keeps history and favourites in one web_info table told apart by the type column, behind a
 * single shared instance. insert writes the row id back to the entry, and all reads go through one
 * private query that maps every row to a BrowserWebInfo, newest date first and, on equal dates,
 * the later insert first.
 */
package com.bravonor.browser.white.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * SQLite store of history (type 100) and favourites (type 101).
 */
public class BrowserHistoryDao {
    private static BrowserHistoryDao instance;
    private final Context context;
    private final SQLiteOpenHelper helper;

    public BrowserHistoryDao(Context context) {
        // Holding the application context keeps an Activity from being held by the shared
        // instance.
        this.context = context.getApplicationContext();
        helper = new SQLiteOpenHelper(this.context, "browser_web_info.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE web_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, date INTEGER, type INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * One store per application.
     */
    public static synchronized BrowserHistoryDao getInstance(Context context) {
        // Rebuilt only when called with a different application context; synchronized so two
        // threads cannot create two instances at once.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BrowserHistoryDao(context);
        }
        return instance;
    }

    /**
     * Saves the entry and sets its id.
     */
    public void insert(BrowserWebInfo info) {
        ContentValues values = new ContentValues();
        values.put("name", info.name);
        values.put("url", info.url);
        values.put("date", info.date);
        values.put("type", info.type);
        // SQLiteDatabase.insert returns -1 on failure, so the id is -1 when the row was not saved.
        info.id = helper.getWritableDatabase().insert("web_info", null, values);
    }

    /**
     * Entries of this type and url saved on the same day as time.
     */
    public List<BrowserWebInfo> query(int type, long time, String url) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        // Local midnight to next midnight: for a time of 15:30 the range covers that whole day, so
        // a row at 23:59 matches and one at the next midnight does not.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        // Adding a calendar day rather than a fixed 86400000 ms keeps the bound at midnight on
        // days with a clock change.
        day.add(Calendar.DAY_OF_MONTH, 1);
        // The numbers go in as strings; the INTEGER columns convert them for comparison, so the
        // date range compares numerically.
        return query("type = ? AND url = ? AND date >= ? AND date < ?",
                String.valueOf(type), url, String.valueOf(start), String.valueOf(day.getTimeInMillis()));
    }

    /**
     * Entries of this type, newest first.
     */
    public List<BrowserWebInfo> query(int type) {
        return query("type = ?", String.valueOf(type));
    }

    public void clear(int type) {
        helper.getWritableDatabase().delete("web_info", "type = ?", new String[]{String.valueOf(type)});
    }

    private List<BrowserWebInfo> query(String selection, String... args) {
        List<BrowserWebInfo> list = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query("web_info", null, selection, args,
                null, null, "date DESC, _id DESC");
        while (cursor.moveToNext()) {
            BrowserWebInfo info = new BrowserWebInfo();
            info.id = cursor.getLong(cursor.getColumnIndex("_id"));
            info.name = cursor.getString(cursor.getColumnIndex("name"));
            info.url = cursor.getString(cursor.getColumnIndex("url"));
            info.date = cursor.getLong(cursor.getColumnIndex("date"));
            info.type = cursor.getInt(cursor.getColumnIndex("type"));
            list.add(info);
        }
        cursor.close();
        return list;
    }
}
