/*
 * Static wrapper over SharedPreferences that init gives the application context, which
 * App.onCreate does before any use. put stores Boolean values as booleans and everything else as
 * text. get picks the reader from the type of its default value, so a key must be read with the
 * same kind of default it was written with.
 */
package com.my.xze.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preferences holding booleans and strings; the type follows the default or the value
 * given. Without a file name the file is "share_data".
 */
public class SPUtils {
    private static final String FILE_NAME = "share_data";
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void put(String key, Object value) {
        put(FILE_NAME, key, value);
    }

    public static void put(String file, String key, Object value) {
        // MODE_PRIVATE limits the file to this app.
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Anything else is stored as its String.valueOf text: Integer 5 becomes "5" and is
            // read back only as that string.
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a get right after sees the value.
        editor.apply();
    }

    public static Object get(String key, Object defaultValue) {
        return get(FILE_NAME, key, defaultValue);
    }

    public static Object get(String file, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        // A non-Boolean default must be a String or null; any other type fails this cast.
        return sp.getString(key, (String) defaultValue);
    }
}
