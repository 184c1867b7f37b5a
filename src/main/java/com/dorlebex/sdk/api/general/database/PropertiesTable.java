/*
 * Stores key/value properties as text rows keyed by property name. It reads them back either all
 * at once into an SdkProperties or one key at a time as a JSONObject. insertAppProperties writes
 * every key of a properties object in one transaction, while insertProperty and loadProperty store
 * and parse a single JSON object under one key. Each method locks the instance, then the shared
 * lock, and balances openDatabase(true) with openDatabase(false) in a finally block. Keys are
 * unique, so writing an existing key replaces its value.
 */
package com.dorlebex.sdk.api.general.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.general.util.SdkProperties;

import java.util.Iterator;

import org.json.JSONObject;

public class PropertiesTable extends BaseDbTable {

    private static final String PROPERTIES_TABLE = "PropertiesTable";
    private static final String PROPERTIES_COLUMN_KEY = "COLUMN_PROPERTY_KEY";
    private static final String PROPERTIES_COLUMN_VALUE = "COLUMN_PROPERTY_VALUE";

    private final String tag = PropertiesTable.class.getName();


    public PropertiesTable(SdkDatabaseHelper helper, Object lock) {
        super(helper, lock);
    }

    public static synchronized void createTable(SQLiteDatabase db) {
        if (db != null) {
            // The key is the primary key, and both columns are plain TEXT, so every value is kept
            // as text.
            db.execSQL("CREATE TABLE " + PROPERTIES_TABLE + "(" + PROPERTIES_COLUMN_KEY + " TEXT PRIMARY KEY ," +
                    PROPERTIES_COLUMN_VALUE + " TEXT)");
        }
    }

    /**
     * Empty, so a version change leaves this table as it is.
     */
    public static synchronized void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when the table is empty or any error occurs. Otherwise every row becomes one
     * entry of a single JSONObject wrapped in SdkProperties.
     */
    public SdkProperties loadAppProperties() {
        synchronized (this) {
            SdkProperties properties = null;

            if (helper == null) {
                return null;
            }
            synchronized (lock) {
                SQLiteDatabase db = null;
                Cursor c = null;
                try {
                    db = helper.openDatabase(true);

                    String selection = null;
                    String selectionArgs[] = null;
                    String groupBy = null;
                    String having = null;
                    String orderBy = null;


                    c = db.query(PROPERTIES_TABLE, null, selection, selectionArgs, groupBy, having, orderBy);

                    if (c != null) {
                        if (c.getCount() > 0) {
                            JSONObject jsonObject = new JSONObject();
                            c.moveToFirst();
                            do {
                                // Values are put as strings, so a row written by insertProperty
                                // comes back here as JSON text rather than a nested object. For
                                // example, key k with stored value {"a":1} maps to the string
                                // "{\"a\":1}".
                                jsonObject.put(c.getString(c.getColumnIndex(PROPERTIES_COLUMN_KEY)), c.getString(c.getColumnIndex(PROPERTIES_COLUMN_VALUE)));
                            }
                            while (c.moveToNext());
                            properties = new SdkProperties(jsonObject);
                        }
                    }
                } catch (Exception e) {
                    Logger.printErrorLog(tag, "Error when trying to load app properties: " + e.getMessage());
                } finally {
                    if (c != null) c.close();
                    helper.openDatabase(false);
                }
                // The logged count is always 0 here, not the number of rows read.
                logOperation(Operation.LOAD, "loadAppProperties", PROPERTIES_TABLE, 0);
                return properties;
            }
        }
    }

    public void insertAppProperties(SdkProperties properties) {
        synchronized (this) {
            // Null or empty properties return before any database reference is taken, so nothing
            // is opened or logged.
            if (helper == null || properties == null || properties.getJsonObject() == null || properties.getJsonObject().length() <= 0) {
                return;
            }
            synchronized (lock) {
                SQLiteDatabase db = null;
                int insertCounter = 0;
                try {
                    db = helper.openDatabase(true);

                    db.beginTransaction();

                    // One ContentValues is reused. Each pass overwrites the same two keys before
                    // its insert, so no value carries over between rows.
                    ContentValues initialValues = new ContentValues();
                    JSONObject propertiesJsonObject = properties.getJsonObject();
                    Iterator<String> iterator = propertiesJsonObject.keys();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        initialValues.put(PROPERTIES_COLUMN_KEY, key);
                        // getString returns the value's text form, so numbers and booleans are
                        // stored as text.
                        initialValues.put(PROPERTIES_COLUMN_VALUE, propertiesJsonObject.getString(key));

                        // Existing keys are replaced, and insertCounter counts each insert that
                        // did not return -1. With keys a and b written, it ends at 2.
                        int rowId = (int) db.insertWithOnConflict(PROPERTIES_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                        if (rowId != -1) {
                            insertCounter++;
                        }
                    }
                    db.yieldIfContendedSafely();

                    // This is reached only if every key was written. Any failure skips it, so
                    // endTransaction rolls back all keys from this call together.
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    Logger.printErrorLog(tag, "Error when trying to insert app properties : " + e.getMessage());
                } finally {
                    if (db != null) {
                        // endTransaction runs only while a transaction is open, so it is skipped
                        // when beginTransaction itself failed.
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }
                    }
                    helper.openDatabase(false);
                }
                logOperation(Operation.INSERT, "insertAppProperties", PROPERTIES_TABLE, insertCounter);
            }
        }
    }

    /**
     * Stores the whole JSONObject as its JSON text under one key, replacing any earlier value;
     * loadProperty parses it back.
     */
    public void insertProperty(String property, JSONObject jsonObject) {
        synchronized (this) {
            if (helper == null || jsonObject == null || property == null) {
                return;
            }

            synchronized (lock) {
                SQLiteDatabase db = null;
                try {
                    db = helper.openDatabase(true);

                    db.beginTransaction();

                    ContentValues initialValues = new ContentValues();

                    initialValues.put(PROPERTIES_COLUMN_KEY, property);
                    initialValues.put(PROPERTIES_COLUMN_VALUE, jsonObject.toString());

                    db.insertWithOnConflict(PROPERTIES_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);

                    db.yieldIfContendedSafely();

                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    Logger.printErrorLog(tag, "Error when trying to insert properties : " + e.getMessage());
                } finally {
                    if (db != null) {
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }
                    }
                    helper.openDatabase(false);
                }
                // Logs a count of 0 whether or not the row was written.
                logOperation(Operation.INSERT, "insertProperties", PROPERTIES_TABLE, 0);
            }
        }
    }

    public JSONObject loadProperty(String property) {
        synchronized (this) {
            JSONObject jsonObject = null;
            if (helper == null || property == null) {
                return null;
            }
            synchronized (lock) {
                SQLiteDatabase db = null;
                Cursor c = null;
                try {
                    db = helper.openDatabase(true);

                    String selection = PROPERTIES_COLUMN_KEY + "=?";
                    String selectionArgs[] = {property};
                    String groupBy = null;
                    String having = null;
                    String orderBy = null;

                    c = db.query(PROPERTIES_TABLE, null, selection, selectionArgs, groupBy, having, orderBy);

                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            // The stored text must parse as a JSON object. A plain value such as
                            // abc, written by insertAppProperties, throws here; the error is
                            // logged and the method returns null.
                            jsonObject = new JSONObject(c.getString(c.getColumnIndex(PROPERTIES_COLUMN_VALUE)));
                        }
                    }
                } catch (Exception e) {
                    Logger.printErrorLog(tag, "Error when trying to load properties: " + e.getMessage());
                } finally {
                    if (c != null) c.close();
                    helper.openDatabase(false);
                }
                logOperation(Operation.LOAD, "loadProperties", PROPERTIES_TABLE, 0);
                return jsonObject;
            }
        }
    }
}
