/*
 * Opens or creates product.db, a one-table SQLite store for product rows, through
 * SQLiteOpenHelper, with the file placed at a full path under external storage instead of the
 * app's private database folder. The constructor only records that path and makes sure the
 * KasirToko folder exists. The helper opens the file on the first getWritableDatabase or
 * getReadableDatabase call, and onCreate builds the table when the file is new.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class ProductDataBase extends SQLiteOpenHelper {

    public static final String TABLE_PRODUCT = "table_product";
    /**
     * Evaluated once when the class loads; because the name is a full path, the helper opens
     * exactly this file.
     */
    private static final String DATABASE_NAME = Environment.getExternalStorageDirectory() + File.separator +
            "KasirToko" + File.separator + "database" + File.separator + "product.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Every column but product_id is NOT NULL, so an insert has to supply all nineteen of them.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PRODUCT + "(product_id integer primary key autoincrement, product_type text not null, product_category_name text not null, product_latitude text not null, product_longitude text not null, product_uxid text not null, product_code text not null, product_name text not null, product_info text not null, product_detail text not null, product_image text not null, product_unit text not null, product_weight real not null, product_base_price real not null, product_sale_price real not null, product_stock_in real not null, product_stock_out real not null, product_stock_amount real not null, product_value real not null, product_timestamp integer not null);";

    public ProductDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Runs before any open, since the helper defers opening the file; mkdir makes only the
        // KasirToko level here.
        File sdCard = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if (!sdCard.exists()) {
            sdCard.mkdir();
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
