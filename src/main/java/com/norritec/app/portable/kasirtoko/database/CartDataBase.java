/*
 * Defines the cart table schema and hands it to SQLiteOpenHelper, which creates table_cart the
 * first time the file is opened. The file sits at an absolute path under external storage, in
 * KasirToko/database. The constructor makes the KasirToko folder, and this happens before the
 * helper opens the file, because the helper only opens it on the first getReadableDatabase or
 * getWritableDatabase call.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class CartDataBase extends SQLiteOpenHelper {
    public static final String TABLE_CART = "table_cart";
    private static final String DATABASE_NAME = "cart.db";
    /**
     * onUpgrade is empty, so raising this number would run it and change nothing, leaving the
     * existing table as it is.
     */
    private static final int DATABASE_VERSION = 1;
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CART + "("
            + "cart_id integer primary key autoincrement, "
            + "cart_transaction_uxid text not null, "
            + "cart_type text not null, "
            + "cart_uxid text not null, "
            + "cart_operator_uxid text not null, "
            + "cart_operator_username text not null, "
            + "cart_operator_realname text not null, "
            + "cart_reseller_uxid text not null, "
            + "cart_reseller_realname text not null, "
            + "cart_customer_uxid text not null, "
            + "cart_customer_realname text not null, "
            + "cart_supplier_uxid text not null, "
            + "cart_supplier_realname text not null, "
            + "cart_product_type text not null, "
            + "cart_product_uxid text not null, "
            + "cart_product_name text not null, "
            + "cart_product_code text not null, "
            + "cart_product_unit text not null, "
            + "cart_product_weight real not null, "
            + "cart_product_base_price real not null, "
            + "cart_product_sale_price real not null, "
            + "cart_amount real not null, "
            + "cart_weight real not null, "
            + "cart_base_value real not null, "
            + "cart_sale_value real not null, "
            + "cart_profit real not null, "
            + "cart_day text not null, "
            + "cart_month text not null, "
            + "cart_year text not null, "
            + "cart_date text not null, "
            + "cart_timestamp integer not null, "
            + "cart_note text not null, "
            + "cart_discount_info text not null, "
            + "cart_change text not null, "
            + "cart_status text not null);";

    public CartDataBase(Context context) {
        // Passing a full path instead of a bare name makes the helper put the file there rather
        // than in the app's private database folder.
        super(context, Environment.getExternalStorageDirectory() + File.separator + "KasirToko" + File.separator + "database" + File.separator + DATABASE_NAME, null, DATABASE_VERSION);
        // -- Main Dir
        File dir = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the file has no schema yet. Every column except cart_id is NOT NULL, so
        // each insert must supply all of them.
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
