/*
 * Exposes one SQLite table, tb_cost, through a content provider so monitoring records can be
 * inserted, read, updated and deleted by Uri. attachInfo builds the authority from the package
 * name plus .monitor, and sets the static content Uri, before onCreate creates MonitorDbHelper.
 * Every operation matches the Uri against the single table code 1; any other Uri gets null or 0.
 * query copies the database rows into an in-memory MatrixCursor so the database cursor can be
 * closed before returning.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MonitorProvider extends ContentProvider {

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Static so other classes can reach it without the provider instance; null until the system
     * attaches this provider.
     */
    private static Uri contentUri = null;
    private MonitorDbHelper dbHelper = null;

    public static Uri getContentUri() {
        return contentUri;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // The authority is derived from the host app's package name and must match the authority
        // declared for this provider, or no Uri will match.
        String authority = context.getPackageName() + ".monitor";
        String url = "content://" + authority + "/" + "tb_cost";
        contentUri = Uri.parse(url);
        uriMatcher.addURI(authority, "tb_cost", 1);
    }

    @Override
    public boolean onCreate() {
        // The database is opened on each call through getWritableDatabase, not here.
        dbHelper = new MonitorDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays null when the Uri does not match, so callers then get null rather than an empty
        // cursor.
        MatrixCursor matrixCursor = null;
        if (uri == null) {
            return null;
        }
        Cursor result = null;
        try {
            final int code = uriMatcher.match(uri);
            switch (code) {
                case 1:
                    // Reads also use the writable database; the projection, filter and order come
                    // straight from the caller.
                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                    result = database.query("tb_cost", projection, selection, selectionArgs, null, null, sortOrder);
                    break;
            }
            if (result != null) {
                // The copy keeps the result's column set and uses its row count as the initial
                // capacity.
                matrixCursor = new MatrixCursor(result.getColumnNames(), result.getCount());
                int idIndex = result.getColumnIndex("call_id");
                int timestampIndex = result.getColumnIndex("clientTimestamp");
                int uidIndex = result.getColumnIndex("uid");
                int cmdIndex = result.getColumnIndex("cmd");
                int errorCodeIndex = result.getColumnIndex("errorCode");
                int costIndex = result.getColumnIndex("cost");
                int appVersionIndex = result.getColumnIndex("appVersion");
                int kwaiGameSdkVersionIndex = result.getColumnIndex("kwaiGameSDKVersion");
                int apnTypeIndex = result.getColumnIndex("apnType");
                while (result.moveToNext()) {
                    // A row that fails to convert keeps the values added so far, and copying
                    // continues with the next row.
                    try {
                        // Each value goes to its own column; columns the query did not return are skipped.
                        MatrixCursor.RowBuilder row = matrixCursor.newRow();
                        // Values are read in the types chosen here: ids and timestamps as long,
                        // cost and apnType as int, the rest as strings.
                        if (idIndex >= 0) row.add("call_id", result.getLong(idIndex));
                        if (timestampIndex >= 0) row.add("clientTimestamp", result.getLong(timestampIndex));
                        if (uidIndex >= 0) row.add("uid", result.getString(uidIndex));
                        if (cmdIndex >= 0) row.add("cmd", result.getString(cmdIndex));
                        if (errorCodeIndex >= 0) row.add("errorCode", result.getString(errorCodeIndex));
                        if (costIndex >= 0) row.add("cost", result.getInt(costIndex));
                        if (appVersionIndex >= 0) row.add("appVersion", result.getString(appVersionIndex));
                        if (kwaiGameSdkVersionIndex >= 0) row.add("kwaiGameSDKVersion", result.getString(kwaiGameSdkVersionIndex));
                        if (apnTypeIndex >= 0) row.add("apnType", result.getInt(apnTypeIndex));
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        } finally {
            // The database cursor is closed even when copying throws, so only the MatrixCursor
            // outlives the call.
            if (result != null) {
                result.close();
            }
        }
        return matrixCursor;
    }

    @Override
    public String getType(Uri uri) {
        final int code = uriMatcher.match(uri);
        switch (code) {
            case 1:
                // A fixed label is returned for the table Uri instead of a MIME type.
                return "MONITOR_LOG";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        if (uri != null) {
            final int code = uriMatcher.match(uri);
            switch (code) {
                case 1:
                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                    long id = database.insert("tb_cost", null, contentValues);
                    // The new row id is appended to the content Uri; e.g. row 7 gives the tb_cost
                    // Uri followed by /7.
                    return ContentUris.withAppendedId(getContentUri(), id);
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri != null) {
            final int code = uriMatcher.match(uri);
            switch (code) {
                case 1:
                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                    // Returns the number of rows removed; a null selection removes every row.
                    return database.delete("tb_cost", selection, selectionArgs);
            }
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        if (uri != null) {
            final int code = uriMatcher.match(uri);
            switch (code) {
                case 1:
                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                    // Returns the number of rows changed; a null selection updates every row.
                    return database.update("tb_cost", contentValues, selection, selectionArgs);
            }
        }
        return 0;
    }
}
