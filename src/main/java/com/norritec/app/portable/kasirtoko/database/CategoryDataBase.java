/*
 * Provides the category SQLite database by copying a prebuilt file from the app's assets into a
 * folder prepared through AppDir, then opening that copy directly. The constructor creates the
 * folders, stores the folder path in the static DATABASE_PATH and runs createDataBase.
 * createDataBase probes the target with checkDataBase and calls copyDataBase only when the probe
 * fails. getDataBase and close depend on a constructor having set DATABASE_PATH first. onCreate
 * and onUpgrade do nothing, so the table layout comes entirely from the bundled file.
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

public class CategoryDataBase extends SQLiteOpenHelper {

    public static final String TABLE_CATEGORY = "table_category";

    public static final String COLUMN_ID      = "category_id";
    public static final String COLUMN_UXID    = "category_uxid";
    public static final String COLUMN_NAME    = "category_name";
    public static final String COLUMN_DEFAULT = "category_default";

    /**
     * Static and reassigned by every constructor, so all instances share the last folder computed.
     * It ends with a separator so that file names can be appended directly.
     */
    private static String DATABASE_PATH;

    /**
     * Used both as the asset to copy and as the name passed to SQLiteOpenHelper. Android resolves
     * that name inside the app's own database directory, not under DATABASE_PATH.
     */
    private static final String DATABASE_NAME_ASSETS = "category.db";
    private static final String DATABASE_NAME_APP    = "category.db";

    private SQLiteDatabase mDataBase;
    private final Context mContext;

    public CategoryDataBase(Context context) {

        super(context, DATABASE_NAME_ASSETS, null, 1);
        this.mContext = context;

        AppDir appDir = new AppDir("KasirToko");
        // The root is created before its database subfolder because File.mkdir makes a single
        // level and fails when the parent is missing.
        if(!appDir.rootDir().exists()){
            appDir.rootDir().mkdir();
        }
        if(!appDir.dir("database").exists()){
            appDir.dir("database").mkdir();
        }

        DATABASE_PATH = appDir.dir("database").getAbsolutePath()
                + File.separator;

        try{
            createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void createDataBase() throws IOException{

        boolean dbExist = checkDataBase();

        // The copy runs only when the probe cannot open the file, so an existing file is kept as
        // it is, whatever its contents.
        if(!dbExist){
            // Open the helper's own database once before copying the bundled one
            this.getReadableDatabase();

            try {
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Reports whether the copied file opens read-only. Any SQLiteException, such as the one for a
     * missing file, counts as absent. A successful handle is closed at once, so only the yes or no
     * result leaves the method.
     */
    private boolean checkDataBase(){

        SQLiteDatabase checkDB = null;

        try{
            String myPath = DATABASE_PATH + DATABASE_NAME_APP;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        }catch(SQLiteException e){

            //database doesn't exist yet.

        }

        if(checkDB != null){

            checkDB.close();

        }

        return checkDB != null ? true : false;
    }

    private void copyDataBase() throws IOException{

        //Open the bundled asset db as the input stream
        InputStream myInput = mContext.getAssets().open(DATABASE_NAME_ASSETS);

        try {
            // Target path in the database directory
            String outFileName = DATABASE_PATH + DATABASE_NAME_APP;

            //Open the target file as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);
            boolean copied = false;

            try {
                //transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the loop. Each pass writes
                // only the bytes actually read, so the last short buffer is not padded.
                while ((length = myInput.read(buffer))>0){
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
                // Set only after every byte is written and flushed. If anything throws first, the
                // finally below deletes the partial file, so the next checkDataBase fails and the
                // copy is retried.
                copied = true;
            } finally {
                //Close the output stream and drop an incomplete copy
                try {
                    myOutput.close();
                } finally {
                    if (!copied) {
                        new File(outFileName).delete();
                    }
                }
            }
        } finally {
            myInput.close();
        }

    }

    public SQLiteDatabase getDataBase() {
        // Each call opens a new read-write handle on the copied file and replaces the stored
        // reference, which close() later closes.
        mDataBase = SQLiteDatabase.openDatabase(DATABASE_PATH+
                        DATABASE_NAME_APP, null,
                SQLiteDatabase.OPEN_READWRITE);
        return mDataBase;
    }

    @Override
    public synchronized void close() {
        if(mDataBase != null) {
            mDataBase.close();
        }
        // The stored handle is closed before the helper's own, so the copied file and the helper's
        // database are both released.
        super.close();
    }

}
