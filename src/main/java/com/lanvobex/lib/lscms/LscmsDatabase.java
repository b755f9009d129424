/*
 * Stores cached content objects in one SQLite table of id, revision, category and JSON data, and
 * reports every insert and delete to LscmsController as an event. init creates the single instance
 * once and records the database file name; the file is opened lazily on first use and kept open.
 * Each public operation locks on the open SQLiteDatabase object, so operations from different
 * threads run one at a time, and events are sent while that lock is held.
 */
package com.lanvobex.lib.lscms;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvobex.lib.log.AppLog;

import java.util.HashMap;

import org.json.JSONException;

public class LscmsDatabase {
    public static final String CLASS_NAME = "LscmsDatabase";
    private static LscmsDatabase ourInstance = null;

    public static final String[] COLUMNS_ID_REVISION = new String[]{"id", "revision"};
    public static final String[] COLUMNS_ALL = new String[]{"id", "revision", "cat", "data"};

    private static String sName = null;

    private SQLiteDatabase mDb;
    private Context mContext;

    public static void init(Application iContext, String iName) {
        if (ourInstance == null) {
            ourInstance = new LscmsDatabase(iContext);
        }
        // sName is read only when the database is first opened, so a name set by a later init has
        // no effect once mDb exists.
        sName = iName;
        AppLog.msg(CLASS_NAME, "Starting to use database: " + iName );
    }

    public static LscmsDatabase getInstance() {
        if (ourInstance == null) {
            throw new IllegalStateException("You need to call INIT to set application context for database");
        }
        return ourInstance;
    }

    private LscmsDatabase(Context iContext) {
        mContext = iContext;
    }

    /**
     * Synchronized so two threads cannot both see mDb as null and open the file twice.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (mDb == null) {
            mDb = new DatabaseHelper(mContext, sName).getWritableDatabase();
        }
        return mDb;
    }

    /**
     * Inserts object into database (assumes it doesn't yet exist in there) and notifies LSCMS controller about it
     * @param iObj
     */
    public void insertObject(LscmsObject iObj) {
        // The database lock is taken before sendEvent takes the controller's lock, which fixes the
        // order in which the two are acquired.
        synchronized (getDatabase()) {
            ContentValues cv = new ContentValues();
            cv.put("id", iObj.getId());
            cv.put("revision", iObj.getRevision());
            cv.put("cat", iObj.getCat());
            cv.put("data", iObj.getJsonRepresentation());
            // The table has no key, so inserting an id already present adds a second row; callers
            // must delete the old row first, as updateCategory does for updated ids.
            getDatabase().insert(DatabaseHelper.TABLE_NAME, null, cv);

            // Generate event
            LscmsController.getInstance().sendEvent(iObj.getCat(), iObj.getId(), ILscmsEventListener.TYPE_ELEMENT_INSERT);
        }
    }

    /**
     * Deletes object from the database and notifies LSCMS controller about it
     * @param iId
     * @param iCat
     */
    public void delete(int iId, String iCat) {
        synchronized (getDatabase()) {
            // The id is bound as text; the INTEGER affinity of the id column makes SQLite convert
            // it before comparing.
            String[] where = new String[] {iId + "", iCat};
            // The delete count is not checked, so the TYPE_ELEMENT_DELETE event is sent even if no
            // row matched.
            getDatabase().delete(DatabaseHelper.TABLE_NAME, "id=? AND cat=?", where);

            // Generate event
            LscmsController.getInstance().sendEvent(iCat, iId, ILscmsEventListener.TYPE_ELEMENT_DELETE);
        }
    }

    /**
     * Returns Hashmap of existing ids (Key) with revision (value) for category
     * @param iCategory
     * @return Not null HashMap
     */
    public HashMap<Integer, Integer> getIdRevisionMap(String iCategory) {
        synchronized (getDatabase()) {
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.query(DatabaseHelper.TABLE_NAME, COLUMNS_ID_REVISION, "cat=?", new String[]{iCategory}, null, null, null);
            HashMap<Integer, Integer> ret = new HashMap<Integer, Integer>();
            while (cursor.moveToNext()) {
                // If an id appears in several rows, the row read last decides its revision in the
                // map.
                ret.put(cursor.getInt(0), cursor.getInt(1));
            }

            cursor.close();
            return ret;
        }
    }

    /**
     * Returns all elements from category in the database
     * @param iCategory
     * @return Non-null LscmsObjectList
     */
    public LscmsObjectList getCategory (String iCategory) {
        synchronized (getDatabase()) {
            LscmsObjectList objects = new LscmsObjectList();
            SQLiteDatabase db = getDatabase();

            // Rows come back highest revision first; a row whose data is not valid JSON is left
            // out of the result, and the assert fails only when assertions are enabled.
            Cursor cursor = db.query(DatabaseHelper.TABLE_NAME, COLUMNS_ALL, "cat=?", new String[]{iCategory}, null, null, "revision DESC");
            while (cursor.moveToNext()) {
                try {
                    LscmsObject object = new LscmsObject(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
                    objects.addObject(object);
                } catch (JSONException e) {
                    // invalid json
                    assert false : "Invalid JSON from DB";
                }
            }

            cursor.close();
            return objects;
        }
    }

    /**
     * Returns object by id from category in the database (or null if no object found)
     * @param iCategory
     * @param iId
     * @return LscmsObject or null
     */
    public LscmsObject getItem (String iCategory, int iId) {
        synchronized (getDatabase()) {
            LscmsObject object = null;
            SQLiteDatabase db = getDatabase();

            Cursor cursor = db.query(DatabaseHelper.TABLE_NAME, COLUMNS_ALL, "cat=? AND id=?", new String[]{iCategory, iId+""}, null, null, null);
            // The loop ends at the first row that parses; a row with invalid JSON is skipped and
            // the next one tried, and null is returned if none match or none parse.
            while (cursor.moveToNext()) {
                try {
                    object = new LscmsObject(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
                    break; // Dirty, but we need only one row
                } catch (JSONException e) {
                    // invalid json
                    assert false : "Invalid JSON from DB";
                }
            }

            cursor.close();
            return object;
        }
    }

private class DatabaseHelper extends SQLiteOpenHelper {
    public static final int VERSION = 4;
    public static final String TABLE_NAME = "items";
    String mName = null;

    public DatabaseHelper(Context iContext, String iDatabaseName) {
        super(iContext, iDatabaseName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Dropping before creating lets onCreate succeed even if a table of that name is already
        // present.
        destroyDatabase(sqLiteDatabase);
        createDatabase(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any upgrade to version 4 discards all cached rows; the next updateCategory then sees an
        // empty local map and downloads every item again.
        if (oldVersion < VERSION) {
            destroyDatabase(sqLiteDatabase);
            createDatabase(sqLiteDatabase);
        }
    }

    private void createDatabase(SQLiteDatabase iDb) {
        iDb.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER, revision INTEGER, cat TEXT, data LONGTEXT )");
    }

    private void destroyDatabase(SQLiteDatabase iDb) {
        iDb.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}

}
