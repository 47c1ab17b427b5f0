/*
 * Wraps one app-private preferences file behind static getters and setters. init must run before
 * any other method, because they all use the static sp field.
 */
package com.syletia.jhbfh.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储，未设置的字符串返回""
 */
public class SharedPreferencesUtils {
    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("jhbfh", Context.MODE_PRIVATE);
    }

    public static String getStringValue(String key) {
        return sp.getString(key, "");
    }

    public static void putStringValue(String key, String value) {
        // apply writes to disk in the background, but reads made through this class right
        // afterwards already see the new value.
        sp.edit().putString(key, value).apply();
    }

    public static boolean getBooleanValue(String key) {
        // Unset booleans read as false.
        return sp.getBoolean(key, false);
    }

    public static void putBooleanValue(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public static void putIntValue(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public static void clearAll() {
        sp.edit().clear().apply();
    }
}
