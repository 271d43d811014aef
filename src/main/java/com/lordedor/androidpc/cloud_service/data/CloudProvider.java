/*
 * Serves each cloud URI from one SQLite table of the same name in cloud.db, created from SCHEMA on
 * first open. Each call maps the URI's first path segment to a table through table(), runs the
 * plain SQL operation and then notifies observers of the exact URI given. Because
 * "document/loading" maps to the document table but notifies under its own URI, an observer of the
 * document URI hears those changes only if it registered for descendants.
 */
package com.lordedor.androidpc.cloud_service.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The tables behind CloudConstants' URIs, one SQLite table per URI; the loading-document URI
 * shares the document table. Every change is told to the URI's observers.
 */
public class CloudProvider extends ContentProvider {

    /**
     * The folder and cache tables share these columns; cache adds a query column, so search
     * results and folder listings can be written by the same row-building code.
     */
    private static final String FOLDER_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, folder_id TEXT, "
            + "document_id TEXT, document_name TEXT, parent_id TEXT, is_dir INTEGER, size INTEGER, update_time INTEGER, "
            + "revision_id TEXT, local_path TEXT";

    /**
     * SCHEMA serves two purposes: it creates the tables, and table() checks URIs against it.
     * Renaming a table here changes which URIs the provider accepts.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, service_type TEXT, account_name TEXT, user_name TEXT, "
                    + "account_id TEXT, access_token TEXT, refresh_token TEXT, session_id TEXT, server_url TEXT, user_id TEXT, "
                    + "user_plan TEXT, primary_account INTEGER DEFAULT 0, update_time INTEGER, permission_data TEXT)",
            "CREATE TABLE document (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, loding_type INTEGER, "
                    + "loding_state INTEGER DEFAULT 0, local_path TEXT, document_id TEXT, document_name TEXT, parent_id TEXT, "
                    + "edit_packagename TEXT, task_id INTEGER DEFAULT 0, document_focused_page INTEGER DEFAULT 0, is_locked TEXT, "
                    + "progress REAL DEFAULT 0)",
            "CREATE TABLE opened_document (_id INTEGER PRIMARY KEY AUTOINCREMENT, local_path TEXT, opened_type INTEGER DEFAULT 0, "
                    + "task_id INTEGER DEFAULT 0)",
            "CREATE TABLE file (_id INTEGER PRIMARY KEY AUTOINCREMENT, local_path TEXT, update_time INTEGER)",
            "CREATE TABLE document_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, document_id TEXT, "
                    + "revision_id TEXT, local_path TEXT, focus_page INTEGER DEFAULT 0, opened_time INTEGER)",
            "CREATE TABLE folder (" + FOLDER_COLUMNS + ")",
            "CREATE TABLE cache (" + FOLDER_COLUMNS + ", query TEXT)" };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database is opened lazily by the first getReadableDatabase or getWritableDatabase
        // call, so onCreate does no disk work. The schema version stays at 1.
        helper = new SQLiteOpenHelper(getContext(), "cloud.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The statements run in array order on the first open only; a table added later to
                // SCHEMA would not reach an existing database while the version stays 1.
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        for (String sql : SCHEMA) {
            // The trailing space in the prefix keeps "document" from matching "CREATE TABLE
            // document_info ", and the reverse.
            if (sql.startsWith("CREATE TABLE " + table + " ")) {
                return table;
            }
        }
        // Any segment not named in SCHEMA fails every call, including getType, with this
        // exception.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        // Observers registered on exactly this URI, or on an ancestor with notifyForDescendants,
        // are told; the null observer means none is skipped.
        context.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping, having or limit is offered: the caller's selection and sort go straight to
        // SQLite on the URI's table.
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Tying the cursor to the request URI lets loaders holding it requery when an insert,
        // update or delete notifies that same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every table reports a directory type, since no URI here names a single row.
        return "vnd.android.cursor.dir/vnd.lordedor.cloud." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite returns -1 when the row cannot be inserted; observers are still notified in that
        // case.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        notifyChange(uri);
        // The new id is appended to the URI as given, so an insert through the loading URI returns
        // ".../document/loading/<id>"; callers read the id from the last path segment.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        // A delete or update that matched no rows stays silent, so observers do not requery for
        // nothing.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
