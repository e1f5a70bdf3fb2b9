/*
 * Stores cost-monitoring records in a local SQLite database, all_cost_report.db at schema version
 * 2. It holds a single table, tb_cost, keyed by _id, with a separate call_id that callers supply.
 * Any version change, up or down, drops the table and recreates it empty. Rows are added one at a
 * time, read back above a given call_id in clientTimestamp order, and removed up to a given
 * call_id.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.ArrayList;
import java.util.List;

public class MonitorDbHelper extends SQLiteOpenHelper {
    /**
     * Used by onCreate and by both version handlers; call_id and clientTimestamp default to 0 when
     * an insert leaves them out.
     */
    private String createTableSql = "CREATE TABLE IF NOT EXISTS tb_cost (_id INTEGER PRIMARY KEY, " +
            "call_id INTEGER DEFAULT 0, clientTimestamp INTEGER DEFAULT 0, " +
            "appVersion VARCHAR, uid VARCHAR, errorCode VARCHAR, cmd VARCHAR, apnType VARCHAR, kwaiGameSDKVersion VARCHAR, cost VARCHAR)";

    private String dropTableSql = "DROP TABLE IF EXISTS tb_cost";

    MonitorDbHelper(Context context) {
        super(context, "all_cost_report.db", null, 2);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both statements share one transaction: if either throws, the error is only logged,
        // setTransactionSuccessful is skipped and endTransaction rolls both back.
        try {
            db.beginTransaction();
            db.execSQL(dropTableSql);
            db.execSQL(createTableSql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Flog.error("monitor", " onDowngrade " + e.getMessage());
        } catch (Throwable e) {
            Flog.error("monitor", " onDowngrade " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored rows are discarded here, not migrated.
        db.execSQL(dropTableSql);
        db.execSQL(createTableSql);
        Flog.debug("monitor", "create new Table success");

    }


    long insertRecord(ContentValues values) {
        // Returns the new row id, or -1 when SQLite reports an insert error.
        return getWritableDatabase().insert("tb_cost", null, values);
    }


    int deleteRecord(long min_id) {
        // The same value fills both placeholders, so this removes every call_id at or below
        // min_id: min_id 7 deletes call_ids 7, 3 and 0 but keeps 8.
        return getWritableDatabase().delete("tb_cost", "call_id<? or call_id =?", new String[]{"" + min_id, "" + min_id});
    }


    List<ContentValues> queryRecords(int limit, long start_id) {
        // A limit of zero or less leaves strLimit null, which makes the SQL query unbounded.
        String strLimit = null;
        if (limit > 0) {
            strLimit = limit + "";
        }

        List<ContentValues> values = new ArrayList<ContentValues>();

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(
                    "tb_cost",
                    new String[]{"call_id", "clientTimestamp", "uid", "cmd", "errorCode", "cost", "appVersion",
                            "kwaiGameSDKVersion", "apnType"},
                    "call_id>?",
                    new String[]{"" + start_id},
                    null,
                    null,
                    "clientTimestamp asc",
                    strLimit);

            if (cursor != null && cursor.getCount() > 0) {
                int colCallId = cursor.getColumnIndex("call_id");
                int colClientTimestamp = cursor.getColumnIndex("clientTimestamp");
                int colUid = cursor.getColumnIndex("uid");
                int colCmd = cursor.getColumnIndex("cmd");
                int colErrorCode = cursor.getColumnIndex("errorCode");
                int colCost = cursor.getColumnIndex("cost");
                int colAppVersion = cursor.getColumnIndex("appVersion");
                int colkwaiGameSDKVersion = cursor.getColumnIndex("kwaiGameSDKVersion");
                int colApnType = cursor.getColumnIndex("apnType");

                while (cursor.moveToNext()) {
                    // Whatever the limit, collection stops once more than 50 records have been
                    // gathered, so at most 51 come back; a row that fails to read is skipped and
                    // the loop goes on.
                    try {
                        if (values.size() > 50) {
                            break;
                        }
                        ContentValues record = new ContentValues();
                        record.put("call_id", cursor.getLong(colCallId));
                        record.put("clientTimestamp", cursor.getLong(colClientTimestamp));
                        record.put("uid", cursor.getString(colUid));
                        record.put("cmd", cursor.getString(colCmd));
                        record.put("errorCode", cursor.getString(colErrorCode));
                        record.put("cost", cursor.getInt(colCost));
                        record.put("appVersion", cursor.getString(colAppVersion));
                        record.put("kwaiGameSDKVersion", cursor.getString(colkwaiGameSDKVersion));
                        record.put("apnType", cursor.getInt(colApnType));
                        values.add(record);
                    } catch (Exception e) {

                    }


                }
            }
        } finally {
            // Closing in finally also covers a failing query; that exception still reaches the
            // caller, since only per-row errors are caught.
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }
}
