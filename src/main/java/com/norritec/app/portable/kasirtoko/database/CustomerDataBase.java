/*
 * Defines the customer table and opens it through SQLiteOpenHelper from a file under the KasirToko
 * folder on external storage. The helper runs DATABASE_CREATE in onCreate the first time it opens
 * a new file at version 1, and onUpgrade does nothing. The column constants are the names that
 * CustomerDataSource reads and writes.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class CustomerDataBase extends SQLiteOpenHelper {

    public static final String TABLE_CUSTOMER = "table_customer";

    public static final String COLUMN_ID = "customer_id";

    public static final String COLUMN_UXID          = "customer_uxid";
    public static final String COLUMN_REALNAME      = "customer_realname";
    public static final String COLUMN_CODE          = "customer_code";
    public static final String COLUMN_PHONE         = "customer_phone";
    public static final String COLUMN_COMPANY       = "customer_company";
    public static final String COLUMN_EMAIL         = "customer_email";
    public static final String COLUMN_ADDRESS1      = "customer_address1";
    public static final String COLUMN_ADDRESS2      = "customer_address2";
    public static final String COLUMN_ADDRESS3      = "customer_address3";
    public static final String COLUMN_ADDRESS4      = "customer_address4";
    public static final String COLUMN_ADDRESS5      = "customer_address5";
    public static final String COLUMN_TIMESTAMP     = "customer_timestamp";

    private static final String DATABASE_NAME   = "customer.db";
    private final static int DATABASE_VERSION   = 1;


    /**
     * Every column except the autoincrement id is NOT NULL, so SQLite rejects an insert that
     * carries a null value, and SQLiteDatabase.insert then returns -1 instead of throwing. The
     * timestamp is stored as an integer and every other field as text.
     */
    private static final String DATABASE_CREATE = "create table "+TABLE_CUSTOMER+
            "("+COLUMN_ID+" integer primary key autoincrement, "+
            COLUMN_UXID+" text not null, "+
            COLUMN_REALNAME+" text not null, "+
            COLUMN_CODE+" text not null, "+
            COLUMN_PHONE+" text not null, "+
            COLUMN_COMPANY+" text not null, "+
            COLUMN_EMAIL+" text not null, "+
            COLUMN_ADDRESS1+" text not null, "+
            COLUMN_ADDRESS2+" text not null, "+
            COLUMN_ADDRESS3+" text not null, "+
            COLUMN_ADDRESS4+" text not null, "+
            COLUMN_ADDRESS5+" text not null, "+
            COLUMN_TIMESTAMP+" integer not null);";

    /**
     * Passing an absolute path makes the helper use that file instead of the app's own database
     * directory. The helper opens the file lazily, on the first request for a readable or writable
     * database, so the constructor only ensures that the KasirToko folder exists.
     */
    public CustomerDataBase(Context context){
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
