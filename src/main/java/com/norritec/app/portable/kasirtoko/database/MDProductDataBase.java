/*
 * Defines the product table in PointOfSale/database/product.db under the external storage root and
 * opens it with SQLiteOpenHelper. The eighteen column names are written inline, both here and in
 * MDProductDataSource, so the two lists must be kept in the same order. The constructor makes sure
 * the PointOfSale folder exists.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class MDProductDataBase extends SQLiteOpenHelper {
    public static final String TABLE_PRODUCT = "table_product";

    private static final String DATABASE_NAME    = "product.db";
    private static final int DATABASE_VERSION    =  1;

    /**
     * All seventeen non-key columns are not null. The stock is kept as three real columns,
     * stock_in, stock_out and stock_amount, and the weight is stored as a real.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_PRODUCT + "(" +
            "product_id integer primary key autoincrement, " +
            "product_uxid text not null, " +
            "product_code text not null, " +
            "product_category_uxid text not null, " +
            "product_category_name text not null, " +
            "product_type text not null, " +
            "product_image_url text not null, " +
            "product_name text not null, " +
            "product_info text not null, " +
            "product_detail text not null, " +
            "product_unit text not null, " +
            "product_weight real not null, " +
            "product_base_price real not null, " +
            "product_sale_price real not null, " +
            "product_stock_in real not null, " +
            "product_stock_out real not null, " +
            "product_stock_amount real not null, " +
            "product_value real not null" +
            ");";

    /**
     * The file opens lazily on the first get*Database call, so the folder check after super()
     * still runs first. mkdir creates only the PointOfSale level.
     */
    public MDProductDataBase(Context ctx) {
        super(ctx, Environment.getExternalStorageDirectory() + File.separator + "PointOfSale" + File.separator + "database" + File.separator  + DATABASE_NAME, null, DATABASE_VERSION);
        File file = new File(Environment.getExternalStorageDirectory(), "PointOfSale");
        if (!file.exists()) {  file.mkdir();  }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * This method is empty, so raising DATABASE_VERSION would leave the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	}
}
