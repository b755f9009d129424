/*
 * Row of a DataStore held as a map from column name to text. DataStore fills records through
 * putNew, so the key set is fixed before callers use put, which rejects names not already present;
 * the numeric getters parse the stored text on each call.
 */
package com.lanvobex.lib.data;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Iterator;

public class DataRecord {
    public static final String ID_FIELD = "id";

    HashMap<String, String> mFields = new HashMap<String, String>();

    /**
     * put element value in map. Element name must be in field list defined by DataStore
     */
    public void put(String name, Object value) {
        if(!mFields.containsKey(name)){
            throw new IllegalArgumentException("Key is not defined in this data store");
        }
        // The value is stored as its toString text, so a null value throws NullPointerException
        // and 5 is kept as "5".
        mFields.put(name, value.toString());
    }

    /**
     * put element with any name
     */
    protected void putNew(String key, Object value) {
        mFields.put(key, value.toString());
    }

    public String get(String name) {
        return mFields.get(name);
    }

    /**
     * These parse on every call; an absent key or non-numeric text makes them throw.
     */
    public int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    public long getLong(String key) {
        return Long.parseLong(get(key));
    }

    public float getFloat(String key) {
        return Float.parseFloat(get(key));
    }

    public double getDouble(String key) {
        return Double.parseDouble(get(key));
    }

    /**
     * Leaving out id lets the database assign one on insert; with it, the id goes into the update
     * values too.
     */
    protected ContentValues toContentValues(boolean includeId) {
        ContentValues cv = new ContentValues();
        Iterator<String> iterator = mFields.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if(!includeId && key.equals(ID_FIELD))continue;
            cv.put(key, mFields.get(key));
        }
        return cv;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DataRecord: {");
        for (String key : mFields.keySet()) {
            builder.append(key).append(":").append(mFields.get(key)).append("  ");
        }
        builder.append("}");
        return builder.toString();
    }
}
