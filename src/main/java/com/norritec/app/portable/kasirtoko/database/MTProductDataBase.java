/*
 * Defines the schema and external-storage location of the product database, a single table whose
 * text columns describe a product and whose REAL columns hold prices, stock and value. The path is
 * built like the customer and supplier helpers, in the same MANAJEMEN_TOKO folder under a
 * different file name, so each entity has its own database file. onCreate builds the table on
 * first open, and MTProductDataSource reads it through a projection in this column order.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class MTProductDataBase extends SQLiteOpenHelper {
    public static final String DB_DIR = "MANAJEMEN_TOKO";
    public static final String TABLE_PRODUCT = "table_product";
    public static final String COLUMN_ID = "product_id";
    public static final String COLUMN_UXID = "product_uxid";
    public static final String COLUMN_CODE = "product_code";
    public static final String COLUMN_GROUP = "product_group";
    public static final String COLUMN_CATEGORY = "product_category";
    public static final String COLUMN_TYPE = "product_type";
    public static final String COLUMN_PICTURE = "product_picture";
    public static final String COLUMN_NAME = "product_name";
    public static final String COLUMN_DETAIL = "product_detail";
    public static final String COLUMN_UNIT = "product_unit";
    public static final String COLUMN_BASE_PRICE = "product_base_price";
    public static final String COLUMN_SALE_PRICE_GROSIR = "product_sale_price_grosir";
    public static final String COLUMN_SALE_PRICE_RETAIL = "product_sale_price_retail";
    public static final String COLUMN_STOCK = "product_stock";
    public static final String COLUMN_VALUE = "product_value";
    private static final String DATABASE_NAME = "table_product.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Price, stock and value columns are REAL, so they come back as doubles and a fractional stock
     * such as 1.5 is kept; every column besides the id is NOT NULL.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PRODUCT + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_UXID + " text not null, "
            + COLUMN_CODE + " text not null, "
            + COLUMN_GROUP + " text not null, "
            + COLUMN_CATEGORY + " text not null, "
            + COLUMN_TYPE + " text not null, "
            + COLUMN_PICTURE + " text not null, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_DETAIL + " text not null, "
            + COLUMN_UNIT + " text not null, "
            + COLUMN_BASE_PRICE + " real not null, "
            + COLUMN_SALE_PRICE_GROSIR + " real not null, "
            + COLUMN_SALE_PRICE_RETAIL + " real not null, "
            + COLUMN_STOCK + " real not null, "
            + COLUMN_VALUE + " real not null);";

    public MTProductDataBase(Context context) {
        // The path resolves to <external storage>/MANAJEMEN_TOKO/table_product.db.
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
     * The body is empty, so a higher DATABASE_VERSION would leave the existing table's columns as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
