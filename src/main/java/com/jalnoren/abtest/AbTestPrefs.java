/*
 * Wraps one private SharedPreferences file that caches A/B values by test key and holds the
 * "endtest" flag. Every call looks the file up from the given context, and writes use commit, so
 * they finish before returning.
 */
package com.jalnoren.abtest;

import android.content.Context;
import android.content.SharedPreferences;

class AbTestPrefs {
    public static String PREFS_NAME = "jalnoren_abtest";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean containsKey(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit()
                .putString(key, value)
                .commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        getPrefs(context).edit()
                .putBoolean(key, value)
                .commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }
}
