/*
 * SQLiteOpenHelper for the settings database, kept as app_configs.db under KasirToko/database on
 * external storage. onCreate builds the single name/value table and onUpgrade does nothing.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class AppConfigsDB extends SQLiteOpenHelper {
    public static final String TABLE_SETTINGS = "table_configs";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";
    private static final String DATABASE_NAME = "app_configs.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Column order is _id, name, value, and AppConfigsDS.get reads the value by index 2, so
     * reordering the columns changes what it returns. Name is not declared unique.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_SETTINGS + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_NAME
            + " text not null, " + COLUMN_VALUE
            + " text not null);";

    public AppConfigsDB(Context context) {
        super(context, Environment.
                getExternalStorageDirectory()+ File.separator + "KasirToko" +
                        File.separator + "database" +
                        File.separator + DATABASE_NAME,
                null, DATABASE_VERSION);
        // creating folder
        File d = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        // Creates the KasirToko folder when absent; mkdir makes that one level only.
        if (!d.exists()) {
            d.mkdir();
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
