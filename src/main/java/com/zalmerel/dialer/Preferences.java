/*
 * Reads and writes single values in the app's default shared preferences, fetching the store from
 * the given context on every call. A null context makes each getter return the supplied default
 * and each setter do nothing, so callers without a context still get a usable value. Each write
 * uses commit, which saves synchronously before it returns.
 */
package com.zalmerel.dialer;

import android.content.Context;
import android.preference.PreferenceManager;

public final class Preferences {

    /**
     * value is returned both for a null context and when key has no stored entry.
     */
    public static String getString(Context context, String key, String value) {
        if (context == null) return value;
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, value);
    }

    public static int getInt(Context context, String key, int value) {
        if (context == null) return value;
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean value) {
        if (context == null) return value;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, value);
    }

    public static void putString(Context context, String key, String value) {
        if (context != null) PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {
        if (context != null) PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context != null) PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
