/*
 * Defines the SQLite schema for products and opens the database file through SQLiteOpenHelper. The
 * public constants name the table and its fifteen columns, so data sources can build projections
 * that match DATABASE_CREATE exactly. The helper is given a full path under the external storage
 * root rather than a bare file name, so the file sits in the CASHIERPLUS folder. The table is
 * created by onCreate when the helper opens a database that has no version yet.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class KTProductDataBase extends SQLiteOpenHelper {
    public static final String TABLE_PRODUCT = "table_product";
    /**
     * Folder directly under the external storage root that holds table_product.db. The constructor
     * joins it into the database path.
     */
    public static final String DB_DIR = "CASHIERPLUS";

    private static final String DATABASE_NAME    = "table_product.db";
    private static final int DATABASE_VERSION    =  1;

    public static final String COLUMN_ID                     = "product_id";
    public static final String COLUMN_UXID                   = "product_uxid";
    public static final String COLUMN_CODE                   = "product_code";
    public static final String COLUMN_GROUP                  = "product_group";
    public static final String COLUMN_CATEGORY               = "product_category";
    public static final String COLUMN_TYPE                   = "product_type";
    public static final String COLUMN_PICTURE                = "product_picture";
    public static final String COLUMN_NAME                   = "product_name";
    public static final String COLUMN_DETAIL                 = "product_detail";
    public static final String COLUMN_UNIT                   = "product_unit";
    public static final String COLUMN_BASE_PRICE             = "product_base_price";
    public static final String COLUMN_SALE_PRICE_GROSIR      = "product_sale_price_grosir";
    public static final String COLUMN_SALE_PRICE_RETAIL      = "product_sale_price_retail";
    public static final String COLUMN_STOCK                  = "product_stock";
    public static final String COLUMN_VALUE                  = "product_value";

    /**
     * Every column except the autoincrement key is declared not null. An insert must therefore
     * supply all nine text fields, where empty strings are allowed, and all five real columns:
     * base price, both sale prices, stock and value.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_PRODUCT + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_UXID + " text not null, " +
            COLUMN_CODE + " text not null, " +
            COLUMN_GROUP + " text not null, " +
            COLUMN_CATEGORY + " text not null, " +
            COLUMN_TYPE + " text not null, " +
            COLUMN_PICTURE + " text not null, " +
            COLUMN_NAME + " text not null, " +
            COLUMN_DETAIL + " text not null, " +
            COLUMN_UNIT + " text not null, " +
            COLUMN_BASE_PRICE + " real not null, " +
            COLUMN_SALE_PRICE_GROSIR + " real not null, " +
            COLUMN_SALE_PRICE_RETAIL + " real not null, " +
            COLUMN_STOCK + " real not null, " +
            COLUMN_VALUE + " real not null" +
            ");";

    /**
     * Example: with an external root of /storage/emulated/0, the helper opens
     * /storage/emulated/0/CASHIERPLUS/table_product.db. Nothing is opened here; the file is opened
     * on the first getWritableDatabase call.
     */
    public KTProductDataBase(Context ctx) {
        super(ctx, Environment.getExternalStorageDirectory() + File.separator + DB_DIR + File.separator  + DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs the single CREATE TABLE statement when the helper opens a database whose version is 0,
     * which is the case for a new file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * This method is empty, so raising DATABASE_VERSION above 1 would call it instead of onCreate
     * on an existing file and leave the table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	}
}
