/*
 * Opens a version-1 SQLite database file under a folder on external storage, creating it on first
 * use. It holds one table of images keyed by an autoincrement id, each with a required name and
 * required BLOB data.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class ImageDataBase extends SQLiteOpenHelper {
    public static final String TABLE_IMAGE = "table_image";
    private static final String DATABASE_NAME = "image.db";
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_IMAGE + "(image_id integer primary key autoincrement, " +
            "image_name text not null, " +
            "image_data BLOB not null" +
            ");";

    /**
     * The database path is built from the external storage root. The constructor then creates the
     * top folder with mkdir if it is missing; the file itself is not opened until a database is
     * requested.
     */
    public ImageDataBase(Context context) {
        super(context, Environment.getExternalStorageDirectory()
                + File.separator  + "KasirToko" + File.separator + "database"
                + File.separator + DATABASE_NAME, null, DATABASE_VERSION);

        // Create the KasirToko folder if it does not exist yet
        File file = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if (!file.exists()) {
            file.mkdir();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
