package com.melnelio.application;

import android.app.Application;
import android.content.Context;

/**
 * The application object (android:name in the manifest). Gives code that runs without a
 * context of its own (Settings, DBUtils, MLocation, the senders) the application context.
 */
public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public Context getContext() {
        return getApplicationContext();
    }
}
