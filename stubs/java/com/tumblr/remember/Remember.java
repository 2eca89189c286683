// Stand-in for com.tumblr.remember.Remember (a key-value store, not served): a working replacement
// over one SharedPreferences file. init(Context, name) must run first (the Application does it);
// writes are applied in the background and seen at once by later reads, from any thread.
package com.tumblr.remember;

import android.content.Context;
import android.content.SharedPreferences;

public class Remember {

    private static SharedPreferences preferences;

    private Remember() {
    }

    /** Uses the SharedPreferences file of this name (private mode) from now on. */
    public static void init(Context context, String sharedPreferencesName) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String fallback) {
        return preferences.getString(key, fallback);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static long getLong(String key, long fallback) {
        return preferences.getLong(key, fallback);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean fallback) {
        return preferences.getBoolean(key, fallback);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
