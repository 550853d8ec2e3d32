/*
 * Resolves a Uri to a file system path. Document Uris are tried first (API 19 and up), then
 * content Uris by their _data column, then file Uris by their path. A branch that cannot map the
 * Uri gives null.
 */
package com.norritec.myexplorer;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

    /**
     * The file system path behind uri: a file Uri's path, a document from the external storage
     * or media (images) providers, or the _data column of a content Uri. Null when the Uri has no
     * file behind it that can be found this way.
     */
    public static String getPath(Context context, Uri uri) {
        // The document check comes first because a document Uri also has the content scheme and
        // would otherwise be queried for _data directly.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    @TargetApi(19)
    private static String getDocumentPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();

        if ("com.android.externalstorage.documents".equals(authority)) {
            // The document id looks like "primary:Pictures/logo.png"; the limit of 2 keeps any
            // later colons inside the path. Only the primary volume is mapped, so other volumes
            // give null.
            String[] split = docId.split(":", 2);
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        if ("com.android.providers.media.documents".equals(authority)) {
            // Media document ids look like "image:42"; only images are looked up, by that row id
            // in the images table.
            String[] split = docId.split(":", 2);
            if (!"image".equals(split[0]) || split.length < 2) return null;
            return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{split[1]});
        }
        return null;
    }

    /**
     * Returns the first row's _data value, or null for a null cursor or no rows; the cursor is
     * closed on both return paths.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) return null;
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
