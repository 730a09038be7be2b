// Stand-in for Google Play services' DataMap: named values of a data item; a missing number reads 0.
package com.google.android.gms.wearable;

import java.util.HashMap;

public class DataMap {
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public long getLong(String key) {
        // A value stored under another type throws ClassCastException here, whereas the library's
        // DataMap logs it and returns the default.
        Long v = (Long) values.get(key);
        return v == null ? 0 : v;
    }

    public int getInt(String key) {
        Integer v = (Integer) values.get(key);
        return v == null ? 0 : v;
    }

    public float getFloat(String key) {
        Float v = (Float) values.get(key);
        return v == null ? 0 : v;
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public Asset getAsset(String key) {
        return (Asset) values.get(key);
    }
}
