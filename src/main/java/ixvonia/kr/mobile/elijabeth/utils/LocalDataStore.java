/*
 * Process-wide key-value store over one private SharedPreferences file; getInstance returns null
 * until init has run, and reads of absent keys give an empty string or false.
 */
package ixvonia.kr.mobile.elijabeth.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalDataStore {

    private static LocalDataStore instance;
    private final SharedPreferences mPreferences;

    private LocalDataStore(Context context) {
        mPreferences = context.getSharedPreferences("elijabeth", Context.MODE_PRIVATE);
    }

    /**
     * Package-private, so only classes in the utils package can call it; a second call replaces
     * the instance.
     */
    static void init(Context context) {
        instance = new LocalDataStore(context);
    }

    public static LocalDataStore getInstance() {
        return instance;
    }

    public String getValueString(String key) {
        return mPreferences.getString(key, "");
    }

    public boolean getValueBoolean(String key) {
        return mPreferences.getBoolean(key, false);
    }

    public void setValueString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        mPreferences.edit().putString(key, value).apply();
    }

    public void setValueBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void preferenceClear() {
        mPreferences.edit().clear().apply();
    }
}
