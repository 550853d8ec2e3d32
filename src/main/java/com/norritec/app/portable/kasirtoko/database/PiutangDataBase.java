/*
 * Opens piutang.db from a fixed path on external storage and creates its single table,
 * table_piutang, the first time the file is opened. The public column-name constants are shared
 * with PiutangDataSource. Its allColumns array and positional reads follow the column order of the
 * create statement. With version 1 and an empty onUpgrade(), the schema is only ever set up at
 * creation.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class PiutangDataBase extends SQLiteOpenHelper {
    public static final String TABLE_PIUTANG = "table_piutang";
    public static final String piutang_id = "piutang_id";
    public static final String piutang_uxid = "piutang_uxid";
    public static final String piutang_operator_uxid = "piutang_operator_uxid";
    public static final String piutang_operator_username = "piutang_operator_username";
    public static final String piutang_operator_realname = "piutang_operator_realname";
    public static final String piutang_customer_uxid = "piutang_customer_uxid";
    public static final String piutang_customer_realname = "piutang_customer_realname";
    public static final String piutang_detail = "piutang_detail";
    public static final String piutang_type = "piutang_type";
    public static final String piutang_reference_uxid = "piutang_reference_uxid";
    public static final String piutang_nilai = "piutang_nilai";
    public static final String piutang_bayar = "piutang_bayar";
    public static final String piutang_saldo = "piutang_saldo";
    public static final String piutang_day = "piutang_day";
    public static final String piutang_month = "piutang_month";
    public static final String piutang_year = "piutang_year";
    public static final String piutang_date_start = "piutang_date_start";
    public static final String piutang_time_start = "piutang_time_start";
    public static final String piutang_date_expired = "piutang_date_expired";
    public static final String piutang_time_expired = "piutang_time_expired";

    private static final String DATABASE_NAME = "piutang.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Every column except the autoincrement key is NOT NULL, so an insert with any null field is
     * rejected. The money columns nilai, bayar and saldo are REAL, and the two time columns are
     * INTEGER. The rest, including day, month and year, are TEXT.
     */
    private static final String DATABASE_CREATE = "create table table_piutang(piutang_id integer primary key autoincrement, piutang_uxid text not null, piutang_operator_uxid text not null, piutang_operator_username text not null, piutang_operator_realname text not null, piutang_customer_uxid text not null, piutang_customer_realname text not null, piutang_detail text not null, piutang_type text not null, piutang_reference_uxid text not null, piutang_nilai real not null, piutang_bayar real not null, piutang_saldo real not null, piutang_day text not null, piutang_month text not null, piutang_year text not null, piutang_date_start text not null, piutang_time_start integer not null, piutang_date_expired text not null, piutang_time_expired integer not null);";

    public PiutangDataBase(Context context) {
        // The database file lives on external storage under KasirToko/database
        super(context, Environment.getExternalStorageDirectory() + File.separator + "KasirToko" + File.separator + "database" + File.separator + DATABASE_NAME,null,DATABASE_VERSION);
        // SQLiteOpenHelper opens the file lazily, so creating the folder here, after super(),
        // still happens before the first getWritableDatabase() call.
        File folder = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if (!folder.exists()) {
            folder.mkdir();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call this on an existing file. Because the
     * method does nothing, any schema change needs its migration written here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { }

}
