/*
 * Defines table_piutang_bayar in piutang_bayar.db under KasirToko/database on external storage.
 * Each row holds an amount in bayar_nilai, the operator's uxid and username, and the uxid of the
 * piutang record it belongs to. It also holds day, month, year and date as text, and an integer
 * timestamp. SQLiteOpenHelper runs DATABASE_CREATE on first open.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class PiutangBayarDataBase extends SQLiteOpenHelper {
    public static final String TABLE_PIUTANG_BAYAR = "table_piutang_bayar";

    /**
     * The column-name constants are public so queries built elsewhere use the same names as
     * DATABASE_CREATE.
     */
    public static final String bayar_id = "bayar_id";
    public static final String bayar_uxid = "bayar_uxid";
    public static final String bayar_nilai = "bayar_nilai";
    public static final String bayar_operator_uxid = "bayar_operator_uxid";
    /**
     * The operator's username is stored beside the operator uxid, so this table carries its own
     * copy of it.
     */
    public static final String bayar_operator_username = "bayar_operator_username";
    public static final String bayar_piutang_uxid = "bayar_piutang_uxid";
    /**
     * Day, month and year are separate text columns beside bayar_date, and all are NOT NULL, so
     * every insert must fill all four.
     */
    public static final String bayar_day = "bayar_day";
    public static final String bayar_month = "bayar_month";
    public static final String bayar_year = "bayar_year";
    public static final String bayar_date = "bayar_date";
    public static final String bayar_timestamp = "bayar_timestamp";

    private static final String DATABASE_NAME = "piutang_bayar.db";
    /**
     * A higher number makes SQLiteOpenHelper call onUpgrade on existing files, and that method's
     * body is empty.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_CREATE = "create table "
            + TABLE_PIUTANG_BAYAR + "(" + bayar_id
            + " integer primary key autoincrement, "
            + bayar_uxid + " text not null, "
            + bayar_nilai + " real not null, "
            + bayar_operator_uxid + " text not null, "
            + bayar_operator_username + " text not null, "
            + bayar_piutang_uxid + " text not null, "
            + bayar_day + " text not null, "
            + bayar_month + " text not null, "
            + bayar_year + " text not null, "
            + bayar_date + " text not null, "
            + bayar_timestamp + " integer not null"
            + ");";

    public PiutangBayarDataBase(Context c) {
        super(c, Environment.getExternalStorageDirectory() + File.separator +
                "KasirToko" + File.separator +
                "database" + File.separator +
                DATABASE_NAME, null, DATABASE_VERSION);
        // Creates the KasirToko folder on external storage when it is missing. mkdir makes only
        // that one level.
        File dir = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if(!dir.exists()) dir.mkdir();
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    // Method is called during an upgrade of the database,
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {

    }
}
