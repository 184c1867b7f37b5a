/*
 * Shared base for the SDK's table classes. It holds the database helper and the lock object that
 * every table built by that helper shares, and it offers a debug logger and a whole-table delete.
 * Subclasses wrap their database work in synchronized (lock) and pair every openDatabase(true)
 * with a later openDatabase(false), which keeps the helper's reference count balanced.
 */
package com.dorlebex.sdk.api.general.database;

import android.database.sqlite.SQLiteDatabase;

import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.general.util.SdkConfig;

public class BaseDbTable {

    private final String tag = BaseDbTable.class.getSimpleName();

    public enum Operation {
        INSERT,
        UPDATE,
        DELETE,
        LOAD
    }

    protected SdkDatabaseHelper helper;
    protected final Object lock;

    public BaseDbTable(SdkDatabaseHelper helper, Object lock) {
        this.helper = helper;
        this.lock = lock;
    }

    /**
     * Builds a one-line debug message from the operation, method name, table name and count.
     * Nothing is built or printed unless SdkConfig.isLogEnabled is set.
     */
    protected static void logOperation(Operation operation, String method, String tableName, int objectCount) {
        if (SdkConfig.isLogEnabled) {
            String logMessage = "";
            switch (operation) {
                case INSERT:
                    logMessage = "KD (" + method + ")  : Inserted [" + objectCount + "] items into " + tableName + "DB Table";
                    break;
                case UPDATE:
                    logMessage = "KD (" + method + ") :  Updated [" + objectCount + "] items at " + tableName + "DB Table";
                    break;
                case DELETE:
                    logMessage = "KD (" + method + ") :  Deleted [" + objectCount + "] items from " + tableName + "DB Table";
                    break;
                case LOAD:
                    logMessage = "KD (" + method + ") :  Loaded [" + objectCount + "] items from " + tableName + "DB Table";
                    break;
                default:
                    break;
            }
            Logger.printDebugLog("Dorlebex DataBase Print Log", logMessage);
        }
    }

    public void clearTable(String tableName) {
        if (helper != null) {
            synchronized (lock) {
                SQLiteDatabase db = helper.openDatabase(true);

                int rowCout = db.delete(tableName, null, null);
                // A -1 result is clamped to 0, so the log never shows a negative count.
                if (rowCout == -1) {
                    rowCout = 0;
                }
                logOperation(Operation.DELETE, "clearTable", tableName, rowCout);
                // Releases the reference taken above. When no other caller still holds one, the
                // helper closes the connection.
                helper.openDatabase(false);
            }
        }
    }
}
