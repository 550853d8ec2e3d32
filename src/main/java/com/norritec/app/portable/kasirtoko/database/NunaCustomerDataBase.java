/*
 * Defines a second customer database layout, stored in a NUNA_CASHIER folder on external storage
 * rather than MANAJEMEN_TOKO. It reuses the file name table_customer.db, but the different folder
 * keeps it apart from MTCustomerDataBase's file. The table has two address lines and numeric
 * profit and value columns, and places company and addresses before phone;
 * NunaCustomerDataSource's projection follows this order.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class NunaCustomerDataBase extends SQLiteOpenHelper {
    public static final String DB_DIR = "NUNA_CASHIER";
    public static final String TABLE_CUSTOMER = "table_customer";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UXID = "uxid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_COMPANY = "company";
    public static final String COLUMN_ADDRESS1 = "address1";
    public static final String COLUMN_ADDRESS2 = "address2";
    public static final String COLUMN_PROFIT = "profit";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String DATABASE_NAME = "table_customer.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Profit and value are REAL and every column besides the id is NOT NULL, so inserts must
     * supply numbers for both.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CUSTOMER + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_UXID + " text not null, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_COMPANY + " text not null, "
            + COLUMN_ADDRESS1 + " text not null, "
            + COLUMN_ADDRESS2 + " text not null, "
            + COLUMN_PHONE + " text not null, "
            + COLUMN_PROFIT + " real not null, "
            + COLUMN_VALUE + " real not null, "
            + COLUMN_TIMESTAMP + " integer not null);";

    public NunaCustomerDataBase(Context context) {
        // The path resolves to <external storage>/NUNA_CASHIER/table_customer.db.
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
     * The body is empty, so raising DATABASE_VERSION would not alter an existing table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
