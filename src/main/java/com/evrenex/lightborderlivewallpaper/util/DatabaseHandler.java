/*
 * Adds, looks up and deletes favourite wallpapers in a single SQLite table. getFavRowByName and
 * RemoveFav expect the key string built the same way addtoFavorite builds it, so equal ids in
 * different categories stay separate rows.
 */
package com.evrenex.lightborderlivewallpaper.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrenex.lightborderlivewallpaper.entity.Content;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourite wallpapers, one row each, keyed by name "<category>_<id>".
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wallpaper.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_FAVORITE = "favorite";
    private static final String KEY_NAME = "name";
    private static final String KEY_ID = "id";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_PATH = "path";
    private static final String KEY_TYPE = "type";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FAVORITE + " (" + KEY_NAME + " TEXT PRIMARY KEY, "
                + KEY_ID + " INTEGER, " + KEY_CATEGORY + " TEXT, " + KEY_PATH + " TEXT, "
                + KEY_TYPE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every saved favourite and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE);
        onCreate(db);
    }

    /**
     * Because name is the primary key, the list holds zero or one Content; an empty list means the
     * wallpaper is not a favourite.
     */
    public List<Content> getFavRowByName(String name) {
        List<Content> list = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a column throws.
        // getColumnIndexOrThrow fails at once if the table lacks a column.
        try (Cursor cursor = getReadableDatabase().query(TABLE_FAVORITE, null, KEY_NAME + " = ?",
                new String[]{name}, null, null, null)) {
            while (cursor.moveToNext()) {
                list.add(new Content(
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_CATEGORY)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_PATH)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TYPE))));
            }
        }
        return list;
    }

    public void addtoFavorite(Content content) {
        ContentValues values = new ContentValues();
        // Example: category "nature" with id 7 gives the key "nature_7".
        values.put(KEY_NAME, content.getCategory() + "_" + content.getId());
        values.put(KEY_ID, content.getId());
        values.put(KEY_CATEGORY, content.getCategory());
        values.put(KEY_PATH, content.getPath());
        values.put(KEY_TYPE, content.getWpType());
        // CONFLICT_REPLACE makes a repeated add overwrite the existing row instead of failing, so
        // one wallpaper never has two rows.
        getWritableDatabase().insertWithOnConflict(TABLE_FAVORITE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void RemoveFav(String name) {
        // Deleting a name that has no row changes nothing.
        getWritableDatabase().delete(TABLE_FAVORITE, KEY_NAME + " = ?", new String[]{name});
    }
}
