/*
 * Android Application subclass that, on creation, opens the private SharedPreferences file named
 * com.evbevik and keeps it in a static field.
 */
package com.evbevik;

import android.app.Application;
import android.content.SharedPreferences;

public class Common extends Application {
    public static final String APP_NAME = "com.evbevik";
    private static SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(APP_NAME, MODE_PRIVATE);
    }
}
