/*
 * SQLite helper for a database with one table of collected texts. init keeps a single static
 * helper, and the FavoriteDao methods reach that helper to insert and list rows. init must have
 * run, which App.onCreate does, before any dao call.
 */
package com.my.xze.network.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.my.xze.network.requests.bean.FavoriteRecords;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database, xze.db. init is called once, by the Application.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static AppDatabase instance;

    private AppDatabase(Context context) {
        super(context, "xze.db", null, 1);
    }

    /**
     * Synchronized, and it closes any earlier helper before replacing it, so calling it twice
     * leaves one open helper.
     */
    public static synchronized void init(Context context) {
        if (instance != null) {
            instance.close();
        }
        instance = new AppDatabase(context);
    }

    /**
     * The dao holds no state, so a fresh one each call costs little.
     */
    public static FavoriteDao getFavoriteDao() {
        return new FavoriteDao();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is first created; _id autoincrements, which makes it the
        // insertion order.
        db.execSQL("CREATE TABLE favorite_records (_id INTEGER PRIMARY KEY AUTOINCREMENT, record TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Collected chat texts, oldest first.
     */
    public static class FavoriteDao {

        public void insert(FavoriteRecords records) {
            ContentValues values = new ContentValues();
            values.put("record", records.record);
            // Only record is given, so SQLite assigns _id; a null record is stored as NULL and
            // later read back as null.
            instance.getWritableDatabase().insert("favorite_records", null, values);
        }

        public List<FavoriteRecords> getAll() {
            List<FavoriteRecords> list = new ArrayList<>();
            // try-with-resources closes the cursor even if reading a row throws.
            try (Cursor cursor = instance.getReadableDatabase()
                    .rawQuery("SELECT record FROM favorite_records ORDER BY _id", null)) {
                while (cursor.moveToNext()) {
                    FavoriteRecords records = new FavoriteRecords();
                    records.record = cursor.getString(0);
                    list.add(records);
                }
            }
            return list;
        }
    }
}
