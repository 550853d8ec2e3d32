/*
 * Opens the SQLite file hutang.db at a fixed path on external storage and creates table_hutang in
 * it the first time the file is used. The public constants give the column names that other code
 * uses to read and write the table. Besides its autoincrement id, each row stores its own uxid,
 * operator and supplier references, a detail, a type and a reference uxid. It also stores three
 * real amount columns, text day, month and year fields, and start and expiry pairs of a text date
 * with an integer time. Every column except the id is required.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class HutangDataBase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "hutang.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Table and column names are public so that query code can reuse the exact names that the
     * create statement uses.
     */
    public static final String TABLE_HUTANG = "table_hutang";
    public static final String hutang_id                        = "hutang_id";
    public static final String hutang_uxid                      = "hutang_uxid";
    public static final String hutang_operator_uxid             = "hutang_operator_uxid";
    public static final String hutang_operator_username         = "hutang_operator_username";
    public static final String hutang_operator_realname         = "hutang_operator_realname";
    public static final String hutang_supplier_uxid             = "hutang_supplier_uxid";
    public static final String hutang_supplier_realname         = "hutang_supplier_realname";
    public static final String hutang_detail                    = "hutang_detail";
    public static final String hutang_type                      = "hutang_type";
    public static final String hutang_reference_uxid            = "hutang_reference_uxid";
    /**
     * These three columns are created as SQLite real columns, unlike the text and integer columns
     * around them.
     */
    public static final String hutang_nilai                     = "hutang_nilai";
    public static final String hutang_bayar                     = "hutang_bayar";
    public static final String hutang_saldo                     = "hutang_saldo";
    public static final String hutang_day                       = "hutang_day";
    public static final String hutang_month                     = "hutang_month";
    public static final String hutang_year                      = "hutang_year";
    public static final String hutang_date_start                = "hutang_date_start";
    /**
     * Each of hutang_time_start and hutang_time_expired is an integer column paired with a text
     * date column.
     */
    public static final String hutang_time_start                = "hutang_time_start";
    public static final String hutang_date_expired              = "hutang_date_expired";
    public static final String hutang_time_expired              = "hutang_time_expired";

    // Hutang Table SQL Create Statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_HUTANG
            + "("
            + hutang_id                     + " integer primary key autoincrement, "
            + hutang_uxid                   + " text not null, "
            + hutang_operator_uxid          + " text not null, "
            + hutang_operator_username      + " text not null, "
            + hutang_operator_realname      + " text not null, "
            + hutang_supplier_uxid          + " text not null, "
            + hutang_supplier_realname      + " text not null, "
            + hutang_detail                 + " text not null, "
            + hutang_type                   + " text not null, "
            + hutang_reference_uxid         + " text not null, "
            + hutang_nilai                  + " real not null, "
            + hutang_bayar                  + " real not null, "
            + hutang_saldo                  + " real not null, "
            + hutang_day                    + " text not null, "
            + hutang_month                  + " text not null, "
            + hutang_year                   + " text not null, "
            + hutang_date_start             + " text not null, "
            + hutang_time_start             + " integer not null, "
            + hutang_date_expired           + " text not null, "
            + hutang_time_expired           + " integer not null"
            + ");";


    // Create instance of DBHelper
    public HutangDataBase(Context context){
        // A full path as the name makes the helper open this file rather than one in the app's
        // private databases folder. It lives in the same database folder as hutang_bayar.db, but
        // in a separate file.
        super(context, Environment.getExternalStorageDirectory() + File.separator + "KasirToko" + File.separator + "database" + File.separator + DATABASE_NAME, null, DATABASE_VERSION);

        // mkdir makes only this one folder level; the database subfolder named in the path is not
        // created here.
        File dir = new File(Environment.getExternalStorageDirectory(),"KasirToko");
        if (!dir.exists()){
            dir.mkdir();
        }
    }

    /**
     * Runs once, when the file has no schema yet. Every column except hutang_id is not null, so an
     * insert that leaves out any value fails.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DATABASE_CREATE);
    }

    /**
     * The body is empty at version 1, so raising DATABASE_VERSION alone would keep the existing
     * table exactly as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
