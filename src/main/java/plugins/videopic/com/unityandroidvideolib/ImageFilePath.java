/*
 * Turns a picker or provider Uri into a filesystem path. External-storage documents are built from
 * their id, media documents become a MediaStore video Uri that is then queried like any content
 * Uri, and file Uris give their own path; anything else, or a query with no row, gives null.
 */
package plugins.videopic.com.unityandroidvideolib;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the Uri that the video chooser returns into a file path.
 */
public class ImageFilePath {
    public static String getPath(Context context, Uri uri) {
        // A document id such as "primary:Movies/a.mp4" yields the external storage directory plus
        // "/Movies/a.mp4"; the volume name before the colon is not checked.
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // "primary:<path>" under the external storage directory
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            return Environment.getExternalStorageDirectory() + "/" + split[1];
        }
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            // "video:<id>" is that row of MediaStore
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // There is no return here: the rewritten content Uri falls through to the query below,
            // so "video:7" reads the _data column of MediaStore video row 7.
            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1]));
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    // An empty cursor falls through to null, and the finally block closes the
                    // cursor on both paths.
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
