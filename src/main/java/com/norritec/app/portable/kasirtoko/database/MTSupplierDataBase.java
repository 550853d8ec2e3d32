/*
 * Defines the supplier database: a single table with the same column layout as the customer table,
 * stored as table_supplier.db in the MANAJEMEN_TOKO folder on external storage. SQLiteOpenHelper
 * opens that absolute path, runs onCreate to build the table the first time, and
 * MTSupplierDataSource reads it using these column constants in declaration order.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class MTSupplierDataBase extends SQLiteOpenHelper {
    public static final String DB_DIR = "MANAJEMEN_TOKO";
    public static final String TABLE_SUPPLIER = "table_supplier";
    public static final String COLUMN_ID = "supplier_id";
    public static final String COLUMN_UXID = "supplier_uxid";
    public static final String COLUMN_NAME = "supplier_realname";
    public static final String COLUMN_PHONE = "supplier_phone";
    public static final String COLUMN_COMPANY = "supplier_company";
    public static final String COLUMN_ADDRESS1 = "supplier_address1";
    public static final String COLUMN_ADDRESS2 = "supplier_address2";
    public static final String COLUMN_ADDRESS3 = "supplier_address3";
    public static final String COLUMN_ADDRESS4 = "supplier_address4";
    public static final String COLUMN_ADDRESS5 = "supplier_address5";
    public static final String COLUMN_TIMESTAMP = "supplier_timestamp";
    private static final String DATABASE_NAME = "table_supplier.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file to choose between
     * onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Every column besides the autoincrement id is NOT NULL, so inserts must provide all five
     * address lines and an integer timestamp.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_SUPPLIER + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_UXID + " text not null, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_PHONE + " text not null, "
            + COLUMN_COMPANY + " text not null, "
            + COLUMN_ADDRESS1 + " text not null, "
            + COLUMN_ADDRESS2 + " text not null, "
            + COLUMN_ADDRESS3 + " text not null, "
            + COLUMN_ADDRESS4 + " text not null, "
            + COLUMN_ADDRESS5 + " text not null, "
            + COLUMN_TIMESTAMP + " integer not null);";

    public MTSupplierDataBase(Context context) {
        // The path resolves to <external storage>/MANAJEMEN_TOKO/table_supplier.db.
        super(context,
                Environment.getExternalStorageDirectory()+ File.separator+DB_DIR+File.separator+DATABASE_NAME,
                null,
                DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DATABASE_CREATE);
    }

    /**
     * The body is empty, so a change to DATABASE_VERSION brings no schema change for an existing
     * file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
