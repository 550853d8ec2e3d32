/*
 * Creates and upgrades the SQLite file that stores session values in one table of IP address, name
 * and value rows. SQLiteOpenHelper calls onCreate the first time the file is opened and onUpgrade
 * when DATABASE_VERSION exceeds the stored version.
 */
package com.norritec.app.portable.kasirtoko.server;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SessionDataBase extends SQLiteOpenHelper {

public static final String TABLE_SESSION = "tbl_session";
public static final String COLUMN_ID = "_id";
public static final String COLUMN_IPADDRESS = "ip_address";
public static final String COLUMN_NAME = "name";
public static final String COLUMN_VALUE = "value";

private static final String DATABASE_NAME = "session.db";
private static final int DATABASE_VERSION = 1;

/**
 * Column order matters: SessionDataSource.get reads index 0 as _id and index 3 as value.
 */
private static final String DATABASE_CREATE = "create table "
        + TABLE_SESSION + "(" + COLUMN_ID
        + " integer primary key autoincrement, " + COLUMN_IPADDRESS
        + " text not null, " + COLUMN_NAME
        + " text not null, " + COLUMN_VALUE
        + " text not null);";

public SessionDataBase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
}

@Override
public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(SessionDataBase.class.getName(),
            "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
    // Dropping and recreating the table discards all stored sessions instead of migrating them.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SESSION);
    onCreate(db);
}

}
