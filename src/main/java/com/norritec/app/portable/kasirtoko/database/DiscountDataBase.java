/*
 * Defines the discount table and opens it through SQLiteOpenHelper from a file under the KasirToko
 * folder on external storage. The helper runs DATABASE_CREATE in onCreate the first time it opens
 * a new file at version 1, and onUpgrade does nothing. Each row holds a discount keyed by its
 * uxid, along with columns that describe a product, its prices, an expiry value and a timestamp.
 * The column constants are public so that other classes can build queries against this table.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class DiscountDataBase extends SQLiteOpenHelper {

    public static final String TABLE_DISCOUNT = "table_discount";

    public static final String COLUMN_ID = "discount_id";

    public static final String COLUMN_UXID              = "discount_uxid";
    public static final String COLUMN_PRODUCT_UXID      = "discount_product_uxid";
    public static final String COLUMN_PRODUCT_CODE      = "discount_product_code";
    public static final String COLUMN_PRODUCT_NAME      = "discount_product_name";
    public static final String COLUMN_PRODUCT_UNIT      = "discount_product_unit";
    public static final String COLUMN_PRODUCT_BASEPRICE = "discount_product_base_price";
    public static final String COLUMN_PRODUCT_SALEPRICE = "discount_product_sale_price";
    public static final String COLUMN_PRODUCT_PRICE     = "discount_product_price";
    public static final String COLUMN_DISCOUNT_AMOUNT   = "discount_amount";
    public static final String COLUMN_DISCOUNT_VALUE    = "discount_value";
    public static final String COLUMN_EXPIRED           = "discount_expired";
    public static final String COLUMN_TIMESTAMP         = "discount_timestamp";

    private static final String DATABASE_NAME   = "discount.db";
    private final static int DATABASE_VERSION   = 1;


    /**
     * Prices and discount figures are stored as real, expiry and timestamp as integer, and the
     * rest as text. Every column except the autoincrement id is NOT NULL, so SQLiteDatabase.insert
     * returns -1 for a row with any missing value.
     */
    private static final String DATABASE_CREATE = "create table "+TABLE_DISCOUNT+
            "("+COLUMN_ID+" integer primary key autoincrement, "+
            COLUMN_UXID+" text not null, "+
            COLUMN_PRODUCT_UXID+" text not null, "+
            COLUMN_PRODUCT_CODE+" text not null, "+
            COLUMN_PRODUCT_NAME+" text not null, "+
            COLUMN_PRODUCT_UNIT+" text not null, "+
            COLUMN_PRODUCT_BASEPRICE+" real not null, "+
            COLUMN_PRODUCT_SALEPRICE+" real not null, "+
            COLUMN_PRODUCT_PRICE+" real not null, "+
            COLUMN_DISCOUNT_AMOUNT+" real not null, "+
            COLUMN_DISCOUNT_VALUE+" real not null, "+
            COLUMN_EXPIRED+" integer not null, "+
            COLUMN_TIMESTAMP+" integer not null);";

    /**
     * Passing an absolute path makes the helper use that file instead of the app's own database
     * directory. The file is opened only when a readable or writable database is first requested,
     * so this constructor only ensures that the KasirToko folder exists.
     */
    public DiscountDataBase(Context context){
        super(context, Environment.getExternalStorageDirectory() + File.separator
            + "KasirToko" + File.separator
            + "database" + File.separator
            + DATABASE_NAME, null, DATABASE_VERSION);
        File appDir = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if(!appDir.exists()){
            appDir.mkdir();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

}
