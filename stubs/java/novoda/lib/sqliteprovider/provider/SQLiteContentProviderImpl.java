/*
 * Stand-in for the SQLite content provider library the app extends, which no package registry
 * serves. One SQLite database built from the app's schema in assets/migrations; the uri's first
 * path segment names the table and an optional second one the row's _id.
 */
package novoda.lib.sqliteprovider.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

/**
 * When the database is first created, the asset files under migrations run in sorted string order,
 * so "10_x" comes before "2_x". Each file is split wherever a semicolon ends a line. Query,
 * insert, update and delete run on the table named by the uri and notify the resolver with the uri
 * they were given.
 */
public class SQLiteContentProviderImpl extends ContentProvider {

    private static final String MIGRATIONS = "migrations";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "quasaria.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                try {
                    String[] files = getContext().getAssets().list(MIGRATIONS);
                    Arrays.sort(files);
                    for (String file : files) {
                        InputStream in = getContext().getAssets().open(MIGRATIONS + "/" + file);
                        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";\\s*\\n");
                        while (scanner.hasNext()) {
                            String statement = scanner.next().trim();
                            if (statement.length() > 0) {
                                db.execSQL(statement);
                            }
                        }
                        in.close();
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read the schema", e);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    protected SQLiteDatabase getReadableDatabase() {
        return mHelper.getReadableDatabase();
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /**
     * Adds the row's _id from the uri's second segment to the selection.
     */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // Long.parseLong throws on a segment that is not a number. For example, notes/7 with the
        // selection "done=1" gives "_id=7 AND (done=1)".
        String byId = "_id=" + Long.parseLong(uri.getPathSegments().get(1));
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A row whose _id is already present is replaced.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + getContext().getPackageName() + "." + table(uri);
    }
}
