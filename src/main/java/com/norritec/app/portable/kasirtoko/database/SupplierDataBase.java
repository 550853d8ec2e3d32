/*
 * Opens or creates supplier.db on external storage, holding a single supplier table with an
 * autoincrement id, text fields for identity, contact and five address lines, and an integer
 * timestamp. Opening is deferred to the first getWritableDatabase call, so the KasirToko folder
 * made in the constructor is in place first, and onCreate runs once for a new file.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class SupplierDataBase extends SQLiteOpenHelper {

    public static final String TABLE_SUPPLIER = "table_supplier";
    private static final String DATABASE_NAME = Environment.getExternalStorageDirectory() + File.separator +
            "KasirToko" + File.separator + "database" + File.separator + "supplier.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * All twelve columns other than supplier_id are NOT NULL, and the column order here is the
     * order SELECT * returns.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_SUPPLIER + "(supplier_id integer primary key autoincrement, supplier_uxid text not null, supplier_realname text not null, supplier_code text not null, supplier_phone text not null, supplier_company text not null, supplier_email text not null, supplier_address1 text not null, supplier_address2 text not null, supplier_address3 text not null, supplier_address4 text not null, supplier_address5 text not null, supplier_timestamp integer not null);";

    public SupplierDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Only the KasirToko folder is created, one level deep, and only when it is missing.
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
