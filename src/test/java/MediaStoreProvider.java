/*
 * Only query is served. Insert, update, delete and getType return null or zero and change nothing,
 * so tests fill recordings directly after registering the provider.
 */
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Plays the device's media store (authority "media") for s3eAudioCapture:
// answers the file path of each recording put in recordings, and no row for any other address.
public class MediaStoreProvider extends ContentProvider {
    /**
     * Concurrent because tests fill it on the test thread while s3eAudioCaptureToFile runs on a
     * separate loader thread.
     */
    final Map<Uri, String> recordings = new ConcurrentHashMap<Uri, String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // One DATA column; an address not in recordings gives a cursor with no rows rather than
        // null.
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media.DATA });
        String path = recordings.get(uri);
        if (path != null)
            cursor.addRow(new Object[] { path });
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
