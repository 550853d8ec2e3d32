/*
 * Opens the SQLite file hutang_bayar.db at a fixed path on external storage and creates
 * table_hutang_bayar in it the first time the file is used. The public column-name constants are
 * what HutangBayarDataSource uses to build its queries and value sets.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class HutangBayarDataBase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "hutang_bayar.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Public so that HutangBayarDataSource can build SQL from the same names the create statement
     * uses.
     */
    public static final String TABLE_HUTANG_BAYAR = "table_hutang_bayar";
    public static final String bayar_id                     = "bayar_id";
    public static final String bayar_uxid                   = "bayar_uxid";
    public static final String bayar_nilai                  = "bayar_nilai";
    public static final String bayar_operator_uxid          = "bayar_operator_uxid";
    public static final String bayar_operator_username      = "bayar_operator_username";
    public static final String bayar_hutang_uxid            = "bayar_hutang_uxid";
    public static final String bayar_day                    = "bayar_day";
    public static final String bayar_month                  = "bayar_month";
    public static final String bayar_year                   = "bayar_year";
    public static final String bayar_date                   = "bayar_date";
    public static final String bayar_timestamp              = "bayar_timestamp";


    // Hutang Bayar Table SQL Create Statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_HUTANG_BAYAR
            + "("
            + bayar_id                      + " integer primary key autoincrement, "
            + bayar_uxid                    + " text not null, "
            + bayar_nilai                   + " real not null, "
            + bayar_operator_uxid           + " text not null, "
            + bayar_operator_username       + " text not null, "
            + bayar_hutang_uxid             + " text not null, "
            + bayar_day                     + " text not null, "
            + bayar_month                   + " text not null, "
            + bayar_year                    + " text not null, "
            + bayar_date                    + " text not null, "
            + bayar_timestamp               + " integer not null"
            + ");";


    // Create instance of DBHelper
    public HutangBayarDataBase(Context context){
        // Passing a full path instead of a bare name makes the helper open this file rather than
        // one in the app's private databases folder. The path is external storage, then the app
        // folder, then database, then hutang_bayar.db.
        super(context, Environment.getExternalStorageDirectory() + File.separator + "KasirToko" + File.separator + "database" + File.separator + DATABASE_NAME, null, DATABASE_VERSION);

        // mkdir makes only this one folder level; the database subfolder named in the path above
        // is not created here.
        File dir = new File(Environment.getExternalStorageDirectory(),"KasirToko");
        if (!dir.exists()){
            dir.mkdir();
        }
    }

    /**
     * Runs once, when the file has no schema yet. bayar_id is assigned by autoincrement, and every
     * other column is not null, so an insert that leaves any of them out fails.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DATABASE_CREATE);
    }

    /**
     * The body is empty at version 1, so raising DATABASE_VERSION alone would leave the existing
     * table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
