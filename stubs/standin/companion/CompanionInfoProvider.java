// Stand-in for the phone companion's device-info provider at
// content://com.samsung.android.wcs.extension.provider.companion/<key>: keeps a key -> value map and
// answers a query for a key with one row, key in column 0 and value in column 1.
package standin.companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class CompanionInfoProvider extends ContentProvider {

    public static final String AUTHORITY = "com.samsung.android.wcs.extension.provider.companion";

    private final Map<String, String> values = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Sets the value served for key (e.g. "model_number"); null removes the key. */
    public synchronized void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The last path segment is the key; an unknown key gives an empty cursor. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
        String key = uri.getLastPathSegment();
        if (key != null && values.containsKey(key)) {
            cursor.addRow(new Object[] {key, values.get(key)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
