/*
 * Holds one cached content item: its id, revision, status and category, plus a map of string
 * attributes that is written to and read from a JSON object. The JSON constructor and
 * getJsonRepresentation form the round trip used for the database's data column.
 */
package com.lanvobex.lib.lscms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LscmsObject implements Serializable {
    public static final String CLASS_NAME = "LscmsObject";

    public static final ArrayList<String> IGNORED_KEYS = new ArrayList<String>();
    static {
        IGNORED_KEYS.add("id");
        IGNORED_KEYS.add("revision");
        IGNORED_KEYS.add("status");
    }

    HashMap<String, String> mAttributes;
    int mId;
    int mRevision;
    int mStatus;
    String mCat;

    /**
     * Constructor of active object with empty attributes
     * @param iId
     * @param iRevision
     * @param iCat
     */
    public LscmsObject (int iId, int iRevision, String iCat) {
        mId = iId;
        mRevision = iRevision;
        // Objects built this way are marked active with status 1, the only status
        // LscmsObjectList.getIdRevisionMap keeps.
        mStatus = 1;
        mCat = iCat;
        mAttributes = new HashMap<String, String>();
    }

    /**
     * Constructor of object without any attributes
     * @param iId
     * @param iRevision
     * @param iStatus
     * @param iCat
     */
    public LscmsObject (int iId, int iRevision, int iStatus, String iCat) {
        mId = iId;
        mRevision = iRevision;
        mStatus = iStatus;
        mCat = iCat;
        // No attribute map is created, so the attribute and JSON methods need an object from one
        // of the other two constructors.
        mAttributes = null;
    }

    public LscmsObject(int iId, int iRevision, String iCat, String iJsonrepresentation) throws JSONException {
        this(iId, iRevision, iCat);

        // Each top-level key of the JSON text becomes one attribute; text that is not a JSON
        // object throws JSONException, which LscmsDatabase catches per row.
        JSONObject item = new JSONObject(iJsonrepresentation);
        Iterator<String> objectIter = item.keys();
        String objectKey;

        while (objectIter.hasNext()) {
            objectKey = objectIter.next();
            putAttribute(objectKey, item.getString(objectKey));
        }
    }

    public void putAttribute(String iName, String iValue) {
        mAttributes.put(iName, iValue);
    }

    public String getAttribute(String iName) {
        return mAttributes.get(iName);
    }

    public void clearAttribute(String iName) {
        mAttributes.remove(iName);
    }

    public String getJsonRepresentation() {
        // Builds a JSON object from the attribute map only; id, revision, status and category are
        // not part of it, as the database keeps id, revision and category in their own columns.
        return new JSONObject(mAttributes).toString();
    }

    public int getId() {
        return mId;
    }

    public int getRevision() {
        return mRevision;
    }

    public String getCat() {
        return mCat;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "LscmsObject{" +
                "mCat='" + mCat + '\'' +
                ", mId=" + mId +
                ", mRevision=" + mRevision +
                '}';
    }
}
