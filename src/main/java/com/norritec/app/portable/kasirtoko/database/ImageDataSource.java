/*
 * Stores and reads bitmaps by name in the image table, as PNG bytes in a BLOB column. open must
 * assign the handle before any other call. imageSave updates or inserts on image_name using
 * imageExistsByName, imageGet decodes the stored bytes back into a Bitmap, and imageSaveToFile
 * builds on imageGet to write a PNG file.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDataSource {
    Context mContext;

    /**
     * Null until open runs; every query method uses it.
     */
    private SQLiteDatabase imageSql; // dari Table Image
    // Database fields for table image
    private ImageDataBase imageDataBase; // dari Table Image

    public ImageDataSource(Context context) {
        this.mContext = context;
        imageDataBase = new ImageDataBase(context);
    }

    public void open() throws SQLException {
        imageSql = imageDataBase.getWritableDatabase();
    }

    public void close() {
        imageDataBase.close();
    }

    /**
     * LIMIT 1 caps the count at 0 or 1, and the check never loads or decodes the image.
     */
    public boolean imageExistsByName(String image_name) {
        String query = "SELECT * FROM " + ImageDataBase.TABLE_IMAGE
                + " WHERE image_name=? LIMIT 1";
        Cursor cursor = imageSql.rawQuery(query, new String[]{String.valueOf(image_name)});
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    /**
     * Encodes bm as PNG before touching the database; PNG is lossless, so the quality value 100
     * does not change the bytes. A row that already has the name gets only its data replaced;
     * otherwise a new row is inserted. Names therefore stay unique as long as writes go through
     * this method.
     */
    public void imageSave(String image_name, Bitmap bm) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] itemImage = stream.toByteArray();

        if (imageExistsByName(image_name)) {
            ContentValues values = new ContentValues();
            values.put("image_data", itemImage);
            imageSql
                    .update(ImageDataBase.TABLE_IMAGE, values,
                            "image_name=?", new String[]{String.valueOf(image_name)});
        } else {
            ContentValues values = new ContentValues();
            values.put("image_name", image_name);
            values.put("image_data", itemImage);

            imageSql.insert(ImageDataBase.TABLE_IMAGE, null, values);
        }
    }

    /**
     * Returns null when no row has the name. BitmapFactory also returns null when the stored bytes
     * cannot be decoded.
     */
    public Bitmap imageGet(String image_name) {
        Bitmap bitmap = null;
        String query = "SELECT * FROM " + ImageDataBase.TABLE_IMAGE
                + " WHERE image_name=? LIMIT 1";
        Cursor cursor = imageSql.rawQuery(query, new String[]{String.valueOf(image_name)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The column is looked up by name, so this read does not depend on the table's column
            // order.
            byte[] blob = cursor.getBlob(cursor.getColumnIndex("image_data"));
            bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        }
        cursor.close();
        return bitmap;
    }

    public void imageDelete(String image_name) {
        imageSql.delete(ImageDataBase.TABLE_IMAGE, "image_name=?", new String[]{String.valueOf(image_name)});
    }

    /**
     * Writes the stored image to image_file as PNG and returns it, or null when no image has this
     * name or writing fails. Exceptions are printed rather
     * than thrown, and the stream is closed in finally whether or not writing succeeded.
     */
    public Bitmap imageSaveToFile(String image_name, File image_file) {
        Bitmap bitmap = imageGet(image_name);
        if (bitmap == null) {
            return null;
        }
        FileOutputStream fOut = null;
        boolean saved = false;
        try {
            fOut = new FileOutputStream(image_file);
            // Saving the bitmap
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    // A failed close also counts as a failed save, so the file is removed below.
                    saved = false;
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            // The file is deleted only when this call opened it. If the FileOutputStream
            // constructor failed, any file already at that path is left alone.
            if (fOut != null) {
                image_file.delete();
            }
            return null;
        }
        return bitmap;
    }

    /**
     * Deletes every stored image; a SQLiteException is printed, not thrown.
     */
    public void empty() {
        try {
            imageSql.delete(ImageDataBase.TABLE_IMAGE, null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
}
