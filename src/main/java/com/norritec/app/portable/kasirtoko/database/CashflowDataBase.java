/*
 * Declares the cash flow table and lets SQLiteOpenHelper create it the first time cashflow.db is
 * opened, under KasirToko/database on external storage. The constructor only makes sure the
 * KasirToko folder exists; the helper opens the file later, on first use.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class CashflowDataBase extends SQLiteOpenHelper {
    public static final String TABLE_CASHFLOW = "table_cashflow";
    private static final String DATABASE_NAME = "cashflow.db";
    /**
     * onUpgrade is empty, so raising this version would leave the existing table unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CASHFLOW + "("
            + "cashflow_id integer primary key autoincrement, "
            + "cashflow_uxid text not null, "
            + "cashflow_type text not null, "
            + "cashflow_flow text not null, "
            + "cashflow_cashbox_uxid text not null, "
            + "cashflow_cashbox_name text not null, "
            + "cashflow_operator_uxid text not null, "
            + "cashflow_operator_username text not null, "
            + "cashflow_operator_realname text not null, "
            + "cashflow_detail text not null, "
            + "cashflow_reference_uxid text not null, "
            + "cashflow_in real not null, "
            + "cashflow_out real not null, "
            + "cashflow_value real not null, "
            + "cashflow_day text not null, "
            + "cashflow_month text not null, "
            + "cashflow_year text not null, "
            + "cashflow_date text not null, "
            + "cashflow_timestamp integer not null);";

    public CashflowDataBase(Context context) {
        super(context, Environment.getExternalStorageDirectory() + File.separator + "KasirToko" + File.separator + "database" + File.separator + DATABASE_NAME, null, DATABASE_VERSION);
        // -- Main Dir
        File dir = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the file has no schema yet. Every column but cashflow_id is NOT NULL, so
        // each insert must set all of them.
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
