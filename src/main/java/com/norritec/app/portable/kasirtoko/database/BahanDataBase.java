/*
 * SQLiteOpenHelper for bahan.db, stored beside app_configs.db under KasirToko/database on external
 * storage and holding one table, table_bahan. onCreate creates the table the first time the
 * database is opened. onUpgrade is empty, so a version change alters nothing.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class BahanDataBase extends SQLiteOpenHelper {
    public static final String TABLE_BAHAN = "table_bahan";
    private static final String DATABASE_NAME = "bahan.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Rows get an autoincrement bahan_id. Uxid, code, name, detail, image and unit are text;
     * price, stock in, stock out, stock amount and value are real; the timestamp is an integer.
     * All are declared not null, so every insert must supply each of them.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_BAHAN + "(" + "bahan_id"
            + " integer primary key autoincrement, " + "bahan_uxid"
            + " text not null, " + "bahan_code"
            + " text not null, " + "bahan_name"
            + " text not null, " + "bahan_detail"
            + " text not null, " + "bahan_image"
            + " text not null, " + "bahan_unit"
            + " text not null, " + "bahan_price"
            + " real not null, " + "bahan_stock_in"
            + " real not null, " + "bahan_stock_out"
            + " real not null, " + "bahan_stock_amount"
            + " real not null, " + "bahan_value"
            + " real not null, " + "bahan_timestamp"
            + " integer not null);";

    public BahanDataBase(Context context) {
        super(context,
                Environment.getExternalStorageDirectory() +
                        File.separator + "KasirToko" +
                        File.separator + "database" +
                        File.separator + DATABASE_NAME,
                null,
                DATABASE_VERSION
        );

        // creating folder
        File d = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        // Same KasirToko folder creation as AppConfigsDB, one level deep.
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
