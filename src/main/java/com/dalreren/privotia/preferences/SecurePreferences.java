package com.dalreren.privotia.preferences;

// Stand-in for the secure (encrypting) preferences store the app was built with, whose source is
// not in the project. This one is a plain SharedPreferences file: it encrypts nothing.

import android.content.Context;
import android.content.SharedPreferences;

public class SecurePreferences {
    static final String PREFS_NAME = "secure_prefs";
    final SharedPreferences mPrefs;

    public SecurePreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor edit() {
        return mPrefs.edit();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }
}
