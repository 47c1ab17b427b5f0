/*
 * Application entry point that initializes the shared-preferences helper at startup and exposes
 * one Gson instance for JSON work across the app.
 */
package com.syletia.jhbfh;

import android.app.Application;

import com.google.gson.Gson;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

public class App extends Application {
    private static Gson gson = new Gson();

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferencesUtils.init(this);
    }

    public static Gson getGson() {
        return gson;
    }
}
