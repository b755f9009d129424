/*
 * Registry of named SQLite stores, each a single table whose columns come from the field and type
 * arrays passed to initDB, plus an autoincrement id. initDB opens the database and registers the
 * store, getDB hands it out by name and freeDB closes and unregisters it. Records travel as
 * DataRecord maps of text: createRecord fills defaults, putRecord inserts or updates, and the
 * query methods build a fresh record per row. Reads and writes on one store lock its database
 * object, and the registry methods lock the class.
 */
package com.lanvobex.lib.data;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvobex.lib.log.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

public class DataStore {

    public static final String CLASS_NAME = "DataStore";
    public static final String DEFAULT_COLUMN_TYPE = "TEXT";
    private final SQLiteDatabase mDatabase;
    private String[] mFields;
    private int mVersion;
    private String[] mTypes;
    private String mName;
    /**
     * Stores keyed by database name; guarded by the static synchronized methods at the end of the
     * class.
     */
    private static HashMap<String, DataStore> sStores = new HashMap<String, DataStore>();


    private DataStore(Context _context, final String _name, int _version, final String[] _fields, final String[] _types) {
        mFields = _fields;
        mVersion = _version;
        mName = _name;
        mTypes = _types;
        // Opening the writable database here runs the helper's onCreate or onUpgrade before the
        // constructor returns.
        mDatabase = new DatabaseHelper(_context).getWritableDatabase();
    }

    public void putRecord(final DataRecord _record, final boolean _new) {
        // Locking the database object serialises this store's reads and writes across threads.
        synchronized (mDatabase) {
            // insert new record and store the generated ID in it
            if (_new) {
                ContentValues cv = _record.toContentValues(false);
                AppLog.msg(CLASS_NAME, cv);
                long index = mDatabase.insert(DatabaseHelper.TABLE_NAME, null, cv);
                // The record must carry the id key, as records from createRecord do, because put
                // rejects unknown names; a failed insert gives -1, which is then written back as
                // the id.
                _record.put(DataRecord.ID_FIELD, "" + index);
                AppLog.msg(CLASS_NAME, "Insert to " + mName, "New ID: " + index);

            }
            // update existing record by its ID
            else {
                ContentValues cv = _record.toContentValues(true);
                // The id is read back from the values as the where argument, so the record must
                // hold the id assigned on insert or read from the table.
                mDatabase.update(DatabaseHelper.TABLE_NAME, cv, DataRecord.ID_FIELD + "=?", new String[]{(String) cv.get(DataRecord.ID_FIELD)});

            }
        }
    }

    public DataRecord getRecord(final String _fieldName, final String _value) {
        DataRecord result = null;
        synchronized (mDatabase) {
            // Only the first matching row is used; every column, id included, is copied as text,
            // and no match gives null.
            Cursor cursor = mDatabase.query(DatabaseHelper.TABLE_NAME, null, _fieldName + "=?", new String[]{_value}, null, null, null);
            if (cursor.moveToFirst()) {
                result = new DataRecord();
                String[] columnNames = cursor.getColumnNames();
                for (String columnName : columnNames) {
                    result.putNew(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                }
            }
            cursor.close();
        }
        return result;
    }

    public void deleteRecord(final DataRecord _record) {
        // The record's id text must parse as a long.
        deleteRecord(Long.parseLong(_record.get(DataRecord.ID_FIELD)));
    }

    /**
     * @param _index item ID from field
     */
    public void deleteRecord(long _index) {
        synchronized (mDatabase) {
            mDatabase.delete(DatabaseHelper.TABLE_NAME, DataRecord.ID_FIELD + "=?", new String[]{"" + _index});
        }
    }


    /**
     * No filter, so every row is returned in the database's order.
     */
    public ArrayList<DataRecord> getRecords() {
        return getRecords(null, null, null);
    }
    public ArrayList<DataRecord> getRecords(final String _sortByField) {
        return getRecords(null, null, _sortByField);
    }

    /**
     * Requests all records from DB matching given criteria
     *
     * @param _fields name of column to compare
     * @param _values value or column to compare with
     * @param _orderBy field to order by
     */
    public ArrayList<DataRecord> getRecords(final String[] _fields, final String[] _values, final String _orderBy) {
        String searchFilter = null;
        if (_fields != null && _values != null) {
            if (_fields.length != _values.length)
                throw new IllegalArgumentException("Keys count not equal to values count");
            // For fields {x,y} the filter becomes "x=? AND y=?". Empty arrays give an empty filter
            // string, not null.
            final int last = _fields.length - 1;
            searchFilter = "";

            for (int i = 0; i <= last; i++) {
                searchFilter = searchFilter + _fields[i] + "=?";
                if (i != last) searchFilter += " AND ";
            }
        }

        ArrayList<DataRecord> results = new ArrayList<DataRecord>();
        synchronized (mDatabase) {
            // A null filter, from null field or value arrays, selects every row; _orderBy is
            // passed through as the ORDER BY clause.
            Cursor cursor = mDatabase.query(DatabaseHelper.TABLE_NAME, null, searchFilter, _values, null, null, _orderBy);
            while (cursor.moveToNext()) {
                DataRecord result = new DataRecord();
                String[] columnNames = cursor.getColumnNames();
                for (String columnName : columnNames) {
                    result.putNew(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                }
                results.add(result);
            }
            cursor.close();
            return results;
        }
    }


    /**
     * Requests all records from DB matching given criteria
     *
     * @param _fields name of column to compare
     * @param _mins    minimal value to compare with
     * @param _maxs    maximum value to compare with
     */
    public ArrayList<DataRecord> getRecordsByRange(final String[] _fields, final String[] _mins, final String[] _maxs, final String _orderBy) {

        String searchFilter = null;
        // Each field adds an inclusive range test with two arguments, interleaved as min then max:
        // fields {a, b} give a>=? AND a<=? AND b>=? AND b<=? with values {minA, maxA, minB, maxB}.
        String[] searchValues = new String[_fields.length * 2];
        if (_fields != null && _mins != null && _maxs != null) {
            if (_fields.length != _mins.length || _fields.length != _maxs.length)
                throw new IllegalArgumentException("Keys count not equal to values count");
            final int last = _fields.length - 1;
            searchFilter = "";

            for (int i = 0; i <= last; i++) {
                searchFilter = searchFilter + _fields[i] + ">=? AND " + _fields[i] + "<=? ";
                if (i != last) searchFilter += " AND ";
                searchValues[i * 2] = _mins[i];
                searchValues[i * 2 + 1] = _maxs[i];
            }
        }

        ArrayList<DataRecord> results = new ArrayList<DataRecord>();
        synchronized (mDatabase) {
            Cursor cursor = mDatabase.query(DatabaseHelper.TABLE_NAME, null, searchFilter, searchValues,
                    null, null, _orderBy);
            while (cursor.moveToNext()) {
                DataRecord result = new DataRecord();
                String[] columnNames = cursor.getColumnNames();
                for (String columnName : columnNames) {
                    result.putNew(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                }
                results.add(result);
            }
            cursor.close();
            return results;
        }
    }

    /**
     * requests all ids from database matching criteria
     */
    public ArrayList<Long> getIDs(final String[] _fields, final String[] _values, final String _orderBy) {
        String searchFilter = null;
        if (_fields != null && _values != null) {
            if (_fields.length != _values.length)
                throw new IllegalArgumentException("Keys count not equal to values count");
            final int last = _fields.length - 1;
            searchFilter = "";

            for (int i = 0; i <= last; i++) {
                searchFilter = searchFilter + _fields[i] + "=?";
                if (i != last) searchFilter += " AND ";
            }
        }

        ArrayList<Long> results = new ArrayList<Long>();
        synchronized (mDatabase) {
            // Same filter rules as getRecords, but only the id column is fetched and read as a
            // long.
            Cursor cursor = mDatabase.query(DatabaseHelper.TABLE_NAME, new String[]{DataRecord.ID_FIELD}, searchFilter, _values, null, null, _orderBy);
            while (cursor.moveToNext()) {
                results.add(cursor.getLong(0));
            }
            cursor.close();
            return results;
        }
    }

    /**
     * Fields get type defaults in column order, so mTypes[i] must describe mFields[i]; id starts
     * at -1 until putRecord with _new true replaces it with the generated key.
     */
    public DataRecord createRecord() {
        DataRecord r = new DataRecord();
        for (int i = 0; i < mFields.length; i++) {
            Object defVal = getDefaultValueFor(mTypes[i]);
            r.putNew(mFields[i], defVal);
        }
        r.putNew(DataRecord.ID_FIELD, -1);
        return r;
    }

    /**
     * Matches substrings of the declared type in order, so INTEGER and BIGINT give 0, VARCHAR
     * gives an empty string and DOUBLE gives 0f, stored by putNew as 0.0. Unrecognised types fall
     * back to the empty string.
     */
    private Object getDefaultValueFor(String _sqlDataType) {
        String fieldType = _sqlDataType.toLowerCase();
        Object result = "";
        if (fieldType.contains("int")) {
            result = 0;
        } else if (fieldType.contains("text") || fieldType.contains("char") || fieldType.contains("clob")) {
            result = "";
        } else if (fieldType.contains("blob")) {
            result = 0;
        } else if (fieldType.contains("real") || fieldType.contains("floa") || fieldType.contains("doub")) {
            result = 0f;
        } else if (fieldType.contains("num")) {
            result = 0;
        }
        return result;
    }

    /**
     * Reached only through freeDB and re-initialisation in initDB, which also remove the store
     * from the registry.
     */
    private void close() {
        mDatabase.close();
    }

    /**
     * Must be paired with endTransaction on the same thread; these calls do not take the store's
     * lock.
     */
    public void startTransaction() {
        mDatabase.beginTransaction();
    }

    /**
     * Passing false skips setTransactionSuccessful, so endTransaction rolls back every change made
     * since startTransaction.
     */
    public void endTransaction(final boolean _success) {
        if (_success) {
            mDatabase.setTransactionSuccessful();
        }
        mDatabase.endTransaction();
    }

    /**
     * Database helper class with a single table holding all records.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public static final String TABLE_NAME = "datastore";

        /**
         * The file is named from the store name, so a store called notes uses notes.datastore.db.
         */
        public DatabaseHelper(Context _context) {
            super(_context, mName + "." + TABLE_NAME + ".db", null, mVersion);// a version change triggers onUpgrade, which recreates the table
        }

        @Override
        public void onCreate(SQLiteDatabase _sqLiteDatabase) {
            // Dropping first lets creation succeed even if a table of that name already exists in
            // the file.
            destroyDatabase(_sqLiteDatabase);
            createDatabase(_sqLiteDatabase);

        }

        @Override
        public void onUpgrade(SQLiteDatabase _sqLiteDatabase, int _oldVersion, int _newVersion) {
            // Upgrading discards every stored row, since the table is dropped and rebuilt from the
            // current fields.
            destroyDatabase(_sqLiteDatabase);
            createDatabase(_sqLiteDatabase);
        }

        private void createDatabase(final SQLiteDatabase _db) {
            AppLog.msg(DataStore.CLASS_NAME, "Creating database " + mName);
            // Fields {name, age} with types {TEXT, INTEGER} give CREATE TABLE datastore (id
            // INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, age INTEGER).
            String sqlCreateStatement = "CREATE TABLE " + TABLE_NAME + " (" + DataRecord.ID_FIELD + " INTEGER PRIMARY KEY AUTOINCREMENT";
            int counter = 0;
            // we can do this because we check in initDB() that number of fields equals number of types
            for (String field : mFields) {
                sqlCreateStatement = sqlCreateStatement + ", " + field + " " + mTypes[counter++];
            }
            sqlCreateStatement += ")";
            _db.execSQL(sqlCreateStatement);
        }

        private void destroyDatabase(final SQLiteDatabase _db) {
            AppLog.msg(DataStore.CLASS_NAME, "Dropping database " + mName);
            _db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
    }

    /**
     * Without types every column is declared TEXT, so new records default to empty strings.
     */
    public static synchronized void initDB(final Application _application, String _dbName, int _version, final String[] _fields) {
        initDB(_application, _dbName, _version, _fields, null);
    }

    /**
     * Re-initialising a name closes the old database and replaces the store. Each call opens
     * a writable database at once, which may run onCreate or onUpgrade.
     */
    public static synchronized void initDB(final Application _application, String _dbName, int _version, final String[] _fields, final String[] _types) {
        // if database already is initialized drop it from the map and close it
        if (sStores.containsKey(_dbName)) {
            sStores.remove(_dbName).close();
        }
        // if types are not provided then just assume all are strings. NOTE that this means that database is not strong typed
        String[] types = _types;
        if (types == null) {
            types = new String[_fields.length];
            for (int i = 0; i < types.length; i++) types[i] = DEFAULT_COLUMN_TYPE;
        }
        // check that field and types array have equal length
        assert (_fields.length == types.length);
        // put this store into hashmap for reusability
        sStores.put(_dbName, new DataStore(_application, _dbName, _version, _fields, types));
    }

    /**
     * Returns null for a name not registered or already freed.
     */
    public static synchronized DataStore getDB(final String _dbName) {
        return sStores.get(_dbName);
    }

    /**
     * The name must be registered; the database is closed before the entry is removed.
     */
    public static synchronized void freeDB(final String _dbName) {
        DataStore dataStore = sStores.get(_dbName);
        dataStore.close();
        sStores.remove(_dbName);
    }
}
