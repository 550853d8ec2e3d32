/*
 * Defines the customer table schema and opens customer.db through SQLiteOpenHelper. The file path
 * is PointOfSale/database/customer.db under the external storage root. The public column constants
 * let MDCustomerDataSource build a projection in table order. The constructor also makes sure the
 * PointOfSale folder exists before any database access takes place.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class MDCustomerDataBase extends SQLiteOpenHelper {
    public static final String TABLE_CUSTOMER = "table_customer";

    /**
     * The file name is joined after the PointOfSale and database folders in the constructor, so it
     * is not opened from the app's default database folder.
     */
    private static final String DATABASE_NAME    = "customer.db";
    private static final int DATABASE_VERSION    =  1;

    public static final String COLUMN_ID                     = "customer_id";
    public static final String COLUMN_UXID                   = "customer_uxid";
    public static final String COLUMN_NAME                   = "customer_name";
    public static final String COLUMN_PHONE                  = "customer_phone";
    public static final String COLUMN_EMAIL                  = "customer_email";
    public static final String COLUMN_COMPANY                = "customer_company";
    public static final String COLUMN_ADDRESS1               = "customer_address1";
    public static final String COLUMN_ADDRESS2               = "customer_address2";
    public static final String COLUMN_ADDRESS3               = "customer_address3";
    public static final String COLUMN_ADDRESS4               = "customer_address4";
    public static final String COLUMN_ADDRESS5               = "customer_address5";
    public static final String COLUMN_TIMESTAMP              = "customer_timestamp";

    /**
     * The email column sits between phone and company, and the timestamp is the only integer
     * column apart from the key. All eleven non-key columns are not null, so every insert must
     * supply values for them.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_CUSTOMER + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_UXID + " text not null, " +
                    COLUMN_NAME + " text not null, " +
                    COLUMN_PHONE + " text not null, " +
                    COLUMN_EMAIL + " text not null, " +
                    COLUMN_COMPANY + " text not null, " +
                    COLUMN_ADDRESS1 + " text not null, " +
                    COLUMN_ADDRESS2 + " text not null, " +
                    COLUMN_ADDRESS3 + " text not null, " +
                    COLUMN_ADDRESS4 + " text not null, " +
                    COLUMN_ADDRESS5 + " text not null, " +
                    COLUMN_TIMESTAMP + " integer not null" +
                    ");";

    /**
     * super() must be the first statement, but SQLiteOpenHelper opens the file only on the first
     * getReadableDatabase or getWritableDatabase call. The folder check that follows therefore
     * runs before the file is opened. mkdir creates a single directory level, and here that level
     * is PointOfSale only.
     */
    public MDCustomerDataBase(Context ctx) {
        super(ctx, Environment.getExternalStorageDirectory() + File.separator + "PointOfSale" + File.separator + "database" + File.separator  + DATABASE_NAME, null, DATABASE_VERSION);
        File file = new File(Environment.getExternalStorageDirectory(), "PointOfSale");
        if (!file.exists()) {  file.mkdir();  }
    }

    /**
     * Runs the CREATE TABLE statement when the helper finds a database with version 0, which is a
     * new file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {  db.execSQL(DATABASE_CREATE);  }

    /**
     * This method is empty, so a higher DATABASE_VERSION would call it on existing files and the
     * table would keep its current columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	}
}
