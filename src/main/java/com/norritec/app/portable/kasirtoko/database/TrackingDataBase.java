/*
 * Opens or creates tracking.db on external storage with one table of tracking entries, each
 * holding a type, its own uxid, a reference uxid, numeric value and profit, text day, month, year
 * and date, a timestamp, a note and coordinates. The KasirToko folder is made in the constructor,
 * before the helper first opens the file, and onCreate builds the table for a new file.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class TrackingDataBase extends SQLiteOpenHelper {

    public static final String TABLE_TRACKING = "table_tracking";
    private static final String DATABASE_NAME = Environment.getExternalStorageDirectory() + File.separator +
            "KasirToko" + File.separator + "database" + File.separator + "tracking.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * value and profit are REAL, and the date parts and coordinates are TEXT; all thirteen non-key
     * columns are NOT NULL.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_TRACKING + "(tracking_id integer primary key autoincrement, tracking_type text not null, tracking_uxid text not null, tracking_reference_uxid text not null, tracking_value real not null, tracking_profit real not null, tracking_day text not null, tracking_month text not null, tracking_year text not null, tracking_date text not null, tracking_timestamp integer not null, tracking_note text not null, tracking_latitude text not null, tracking_longitude text not null);";

    public TrackingDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Creates the KasirToko folder only if it is missing, one level deep.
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
