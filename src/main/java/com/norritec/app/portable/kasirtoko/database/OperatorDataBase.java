/*
 * Defines the operator table in operator.db under KasirToko/database on external storage. The
 * table holds a login name, a password, a real name, a set of text permission flags and a
 * timestamp. SQLiteOpenHelper runs DATABASE_CREATE the first time the file is opened.
 * OperatorDataSource reads rows returned by SELECT * by position, so the column order written here
 * is part of its contract.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class OperatorDataBase extends SQLiteOpenHelper {

    public static final String TABLE_OPERATOR = "table_operator";

    private static final String DATABASE_NAME = "operator.db";
    /**
     * A higher number makes SQLiteOpenHelper call onUpgrade on existing files, and that method's
     * body is empty.
     */
    private static final int DATABASE_VERSION = 1;


    /**
     * The rights columns are text, not integers. All columns but operator_id are NOT NULL, so a
     * save must supply every flag. operator_id is generated by SQLite.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_OPERATOR + "(operator_id integer primary key autoincrement, "
            + "operator_uxid text not null, "
            + "operator_username text not null, "
            + "operator_password text not null, "
            + "operator_realname text not null, "
            + "operator_rights_sell text not null, "
            + "operator_rights_rsell text not null, "
            + "operator_rights_buy text not null, "
            + "operator_rights_rbuy text not null, "
            + "operator_rights_cashin text not null, "
            + "operator_rights_cashout text not null, "
            + "operator_rights_product text not null, "
            + "operator_rights_stock text not null, "
            + "operator_rights_customer text not null, "
            + "operator_rights_supplier text not null, "
            + "operator_rights_edit text not null, "
            + "operator_rights_delete text not null, "
            + "operator_rights_hutang text not null, "
            + "operator_rights_piutang text not null, "
            + "operator_rights_cashflow text not null, "
            + "operator_rights_report text not null, "
            + "operator_rights_sell_price_edit text not null, "
            + "operator_rights_date_edit text not null, "
            + "operator_rights_discount text not null, "
            + "operator_rights_price_level text not null, "
            + "operator_timestamp integer not null"
            + ");";

    public OperatorDataBase(Context c) {
        super(c, Environment.getExternalStorageDirectory() + File.separator +
                "KasirToko" + File.separator +
                "database" + File.separator +
                DATABASE_NAME, null, DATABASE_VERSION);
        // Creates the KasirToko folder on external storage when it is missing. mkdir makes only
        // that one level.
        File dir = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if (!dir.exists()) dir.mkdir();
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
