/*
 * Base for typed SharedPreferences wrappers: a subclass calls initialize with a file name, and
 * then the getters and setters read and write that one private preferences file. Getters catch any
 * exception and return the caller's default, which covers a tag stored under a different type and
 * a file not yet initialized. Setters, remove and clearAll save with apply, so a change shows in
 * memory at once while the disk write happens in the background.
 */
package com.samsung.android.mediacontroller.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.mediacontroller.MediaControlApp;

public abstract class BasePreference {

    public static final long NOT_SET_DATE = -1;

    private SharedPreferences mPreference = null;

    protected SharedPreferences getPreference() {
        return mPreference;
    }

    /**
     * Must run before any setter, contains, remove or clearAll, because those use mPreference with
     * no null check.
     */
    protected void initialize(String prefName) {
        mPreference = MediaControlApp.instance.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences throws ClassCastException when the tag holds another type, and the catch
     * turns that into defValue.
     */
    public String getString(String tag, String defValue) {
        String value;
        try {
            value = mPreference.getString(tag, defValue);
        } catch (Exception e) {
            value = defValue;
        }
        return value;
    }

    public void setString(String tag, String value) {
        mPreference.edit().putString(tag, value).apply();
    }

    public int getInt(String tag, int defValue) {
        int value;
        try {
            value = mPreference.getInt(tag, defValue);
        } catch (Exception e) {
            value = defValue;
        }
        return value;
    }

    public void setInt(String tag, int value) {
        mPreference.edit().putInt(tag, value).apply();
    }

    public boolean getBoolean(String tag, boolean defValue) {
        boolean value;
        try {
            value = mPreference.getBoolean(tag, defValue);
        } catch (Exception e) {
            value = defValue;
        }
        return value;
    }

    public void setBoolean(String tag, boolean value) {
        mPreference.edit().putBoolean(tag, value).apply();
    }

    public long getLong(String tag, long defValue) {
        long value;
        try {
            value = mPreference.getLong(tag, defValue);
        } catch (Exception e) {
            value = defValue;
        }
        return value;
    }

    public void setLong(String tag, long value) {
        mPreference.edit().putLong(tag, value).apply();
    }

    public boolean contains(String tag) {
        return mPreference.contains(tag);
    }

    public void remove(String tag) {
        mPreference.edit().remove(tag).apply();
    }

    public void clearAll() {
        mPreference.edit().clear().apply();
    }
}
