/*
 * Provides the cashbox database by copying a prebuilt cashbox.db from the app's assets into the
 * KasirToko database folder, instead of creating tables in code. The constructor stores that
 * folder in the static DATABASE_PATH and then runs createDataBase. createDataBase copies the asset
 * only when checkDataBase cannot open a file already there. Callers then use getDataBase, which
 * opens the copied file read-write directly, and close shuts both that connection and the helper's
 * own.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.norritec.myutils.AppDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CashboxDataBase extends SQLiteOpenHelper {
    public static final String TABLE_CASHBOX = "table_cashbox";
    private static final String DATABASE_NAME_ASSETS = "cashbox.db";
    private static final String DATABASE_NAME_APP = "cashbox.db";

    /**
     * Static, so each construction rewrites it and all instances share it. The path-based methods
     * read it, so they only work after a constructor has run.
     */
    private static String DATABASE_PATH;
    private SQLiteDatabase mDataBase;
    private final Context mContext;

    public CashboxDataBase(Context context) {
        super(context, DATABASE_NAME_APP, null, 1);
        this.mContext = context;
        AppDir appDir = new AppDir("KasirToko");
        if (!appDir.rootDir().exists()) {
            appDir.rootDir().mkdir();
        }
        if (!appDir.dir("database").exists()) {
            appDir.dir("database").mkdir();
        }
        DATABASE_PATH = appDir.dir("database").getAbsolutePath() + File.separator;
        try {
            createDataBase();
        }
        catch (IOException mIOException) {
            // Rethrown as Error, so callers that catch Exception will not intercept a failed
            // setup.
            throw new Error("Unable to create database");
        }
    }

    public void createDataBase() throws IOException {
        boolean mDataBaseExist = checkDataBase();
        if(!mDataBaseExist) {
            // The helper's own cashbox.db is named without a path, so this call creates it in the
            // app's private database folder. The asset copy that follows goes to DATABASE_PATH
            // instead.
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (IOException mIOException) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Any SQLiteException on the read-only open counts as "not there yet". So a file that exists
     * but cannot be opened is also overwritten by a fresh copy.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DATABASE_PATH + DATABASE_NAME_ASSETS;
            checkDB = SQLiteDatabase.openDatabase(myPath, null,SQLiteDatabase.OPEN_READONLY);
        } catch(SQLiteException e) {
            //database doesn't exist yet.
        }
        if(checkDB != null) {
            checkDB.close();
        }
        return((checkDB == null)? false : true);
    }

    private void copyDataBase() throws IOException {
        InputStream mInput = mContext.getAssets().open(DATABASE_NAME_ASSETS);
        try {
            String outFileName = DATABASE_PATH + DATABASE_NAME_ASSETS;
            OutputStream mOutput =  new FileOutputStream(outFileName);
            try {
                // Copies in 1 KB chunks until read returns -1 at the end of the stream. The nested
                // finally blocks close the output and then the input even if a write fails.
                byte[] mBuffer = new byte[1024];
                int mLength;
                while ((mLength = mInput.read(mBuffer))>0) {
                    mOutput.write(mBuffer, 0, mLength);
                }
                mOutput.flush();
            } finally {
                mOutput.close();
            }
        } finally {
            mInput.close();
        }
    }

    public SQLiteDatabase getDataBase() {
        String myPath = DATABASE_PATH + DATABASE_NAME_ASSETS;
        // Opens the copied file directly rather than through the helper, and keeps the handle in
        // mDataBase so close() can release it.
        mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        return mDataBase;
    }

    @Override
    public synchronized void close() {
        if(mDataBase != null) {
            mDataBase.close();
        }
        super.close();
    }

    /**
     * Nothing is created here because the schema and data come from the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase previousDb) {
        // Ignoring
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Ignoring
    }
}
