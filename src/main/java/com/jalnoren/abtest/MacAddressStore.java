package com.jalnoren.abtest;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last wlan0 MAC address seen by DeviceInfo under the key "mac", in its own private
 * preferences file written with commit, so the device key stays stable when the address cannot be
 * read.
 */
class MacAddressStore {
    public static String PREFS_NAME = "jalnoren_macaddress";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit()
                .putString(key, value)
                .commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }
}
