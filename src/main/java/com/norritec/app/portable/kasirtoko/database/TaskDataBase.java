/*
 * Keeps a one-table SQLite store under the KasirToko folder on external storage, with rows holding
 * an id, uxid, table name, data, action and timestamp, numbered in insert order. SQLiteOpenHelper
 * calls onCreate to build the table on the first open.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class TaskDataBase extends SQLiteOpenHelper {

    public static final String TABLE_TASK = "table_task";
    /**
     * An absolute path, so the helper opens the file here rather than in the app's private
     * database folder.
     */
    private static final String DATABASE_NAME = Environment.getExternalStorageDirectory() + File.separator +
            "KasirToko" + File.separator + "database" + File.separator + "task.db";
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_CREATE = "create table "
            + TABLE_TASK + "(task_no integer primary key autoincrement, task_id integer not null, task_uxid text not null, task_table text not null, task_data text not null, task_action text not null, task_timestamp integer not null);";

    public TaskDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Runs after super, which opens nothing; the file is first opened when a database is
        // requested.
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
