/*
 * Application subclass that stores itself in a static field, then hands its context to the
 * preferences helper and the database at startup.
 */
package com.my.xze;

import android.app.Application;

import com.my.xze.network.db.AppDatabase;
import com.my.xze.utils.SPUtils;

/**
 * Hands the preferences, the database and the chat client the application's context.
 */
public class App extends Application {
    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the inits, so App.instance is set before anything reads it.
        instance = this;
        SPUtils.init(this);
        AppDatabase.init(this);
    }
}
