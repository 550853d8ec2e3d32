/*
 * Defines the schema and location of a single-table customer database and opens it through
 * Android's SQLiteOpenHelper. The constructor passes an absolute path under external storage
 * instead of a bare name, so the file sits in a MANAJEMEN_TOKO folder rather than the app's own
 * database directory. The helper builds the table on first open through onCreate.
 * MTCustomerDataSource reads the table with a projection that lists these column constants in the
 * same order.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class MTCustomerDataBase extends SQLiteOpenHelper {
    public static final String DB_DIR = "MANAJEMEN_TOKO";
    public static final String TABLE_CUSTOMER = "table_customer";
    public static final String COLUMN_ID = "customer_id";
    public static final String COLUMN_UXID = "customer_uxid";
    public static final String COLUMN_NAME = "customer_realname";
    public static final String COLUMN_PHONE = "customer_phone";
    public static final String COLUMN_COMPANY = "customer_company";
    public static final String COLUMN_ADDRESS1 = "customer_address1";
    public static final String COLUMN_ADDRESS2 = "customer_address2";
    public static final String COLUMN_ADDRESS3 = "customer_address3";
    public static final String COLUMN_ADDRESS4 = "customer_address4";
    public static final String COLUMN_ADDRESS5 = "customer_address5";
    public static final String COLUMN_TIMESTAMP = "customer_timestamp";
    private static final String DATABASE_NAME = "table_customer.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * All columns except the autoincrement id are NOT NULL, so every insert must supply each
     * value, even an empty string for an unused address line.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CUSTOMER + "("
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

    public MTCustomerDataBase(Context context) {
        // The name argument is a full path such as <external
        // storage>/MANAJEMEN_TOKO/table_customer.db, so SQLiteOpenHelper opens that file directly.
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
     * With DATABASE_VERSION at 1 this body never runs; raising the version would call it and leave
     * the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
