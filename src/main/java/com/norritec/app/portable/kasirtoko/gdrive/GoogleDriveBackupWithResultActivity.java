/*
 * Backs up every file in the app's database directory to a folder in Google Drive once the Drive
 * client connects. onConnected asks for empty Drive contents, and driveContentsCallback then
 * starts ZipCompress, an AsyncTask that zips the files into one archive on external storage while
 * moving the progress bar. When zipping succeeds, a worker thread copies the archive into the
 * contents, finds or creates the folder with the blocking createFolderIfNeeded, and creates the
 * Drive file. fileCallback then deletes the local archive, requests a sync, broadcasts a success
 * message and finishes. The upload thread hands the archive to fileCallback through the shared
 * field zipFileCompress; failures show a toast and finish.
 */
package com.norritec.app.portable.kasirtoko.gdrive;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.widget.TextView;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GoogleDriveBackupWithResultActivity extends GoogleDriveActivity {
    /**
     * Used by the log calls in the activity methods; ZipCompress logs under its own "Compress" tag
     * instead.
     */
    private static final String TAG = "GoogleDriveActivity";

    Context mContext;
    TextView textInfo ;
    ProgressBar progressBar ;

    AppSettings appSettings ;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        mContext = this;
        // Supplies the configurable backup name that is read in driveContentsCallback.
        appSettings  = new AppSettings(mContext);

        // Must come before setContentView, because Android rejects window features requested after
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gdrive_backup_activity);


        textInfo = (TextView) findViewById(R.id.textInfo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        textInfo.setText("Harap tunggu...");
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
        // The backup begins only after the client connects; everything that follows runs from
        // driveContentsCallback.
        Drive.DriveApi.newDriveContents(getGoogleApiClient())
                .setResultCallback(driveContentsCallback);
    }

    private final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(final DriveApi.DriveContentsResult result) {
                    // When no contents can be obtained, the activity ends before any archive is
                    // written.
                    if (!result.getStatus().isSuccess()) {
                        showToast("Gagal melakukan koneksi");
                        finish();
                        return;
                    }

                    final DriveContents driveContents = result.getDriveContents();

                    final File databaseDir = new AppDir("KasirToko").dir("database");
                    // With no "configs_backup_name" setting, backupName is
                    // "KasirTokoSblmRestore.zip" and zipFile is that name under the external
                    // storage root; the same name becomes the Drive title.
                    final String backupName = appSettings.getString("configs_backup_name", "KasirToko")+ "SblmRestore.zip";
                    final String zipFile = Environment.getExternalStorageDirectory() + File.separator + backupName;

                    // ZipCompress sets up the progress bar in its constructor, so it is built here
                    // on the callback's thread, and its OnZip methods are called from
                    // onPostExecute.
                    ZipCompress zipCompress = new ZipCompress(databaseDir, zipFile , new OnZip() {
                        @Override
                        public void onSuccess() {
                            // A separate thread is needed because createFolderIfNeeded waits on
                            // Drive results with await().
                            new Thread() {
                                @Override
                                public void run() {
                                    // This is the same DriveContents captured as driveContents,
                                    // which createFile later uploads with whatever is written
                                    // here.
                                    OutputStream outputStream = result.getDriveContents().getOutputStream();

                                    // Kept in a field so that fileCallback can delete the local
                                    // archive once Drive has accepted the file.
                                    zipFileCompress = new File(zipFile);
                                    FileInputStream in = null;
                                    boolean written = false;
                                    try {

                                        in = new FileInputStream(zipFileCompress.getPath());
                                        // The whole archive is held in memory and then written in
                                        // one call, so memory use grows with the archive's size.
                                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                                        byte[] buffer = new byte[1024];
                                        int i;
                                        while(-1 != (i = in.read(buffer))){
                                            bao.write(buffer, 0, i);
                                        }
                                        byte[] fileBytes = bao.toByteArray();
                                        outputStream.write(fileBytes);
                                        outputStream.close();
                                        in.close();
                                        // Set only after every byte is written and both streams
                                        // are closed, so any exception above leaves it false.
                                        written = true;

                                    } catch (FileNotFoundException e) {
                                        Log.w(TAG, "FileNotFoundException: " + e.getMessage());
                                    } catch (IOException e) {
                                        Log.w(TAG, "Unable to write file contents." + e.getMessage());
                                    } finally {
                                        // The streams are closed again here so they are also
                                        // released when a read or write throws; closing an already
                                        // closed Closeable has no effect.
                                        try { if (in != null) in.close(); } catch (IOException ignored) { }
                                        try { outputStream.close(); } catch (IOException ignored) { }
                                    }
                                    if (!written) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast("Gagal melakukan backup");
                                            }
                                        });
                                        // On this path the local archive stays on external
                                        // storage, because only fileCallback deletes it.
                                        finish();
                                        return;
                                    }

                                    // createFile always adds a new file, and Drive allows
                                    // duplicate titles, so each run adds another backup instead of
                                    // replacing the last.
                                    MetadataChangeSet metadataChangeSet =
                                            new MetadataChangeSet.Builder()
                                                    .setMimeType("application/zip")
                                                    .setTitle(backupName)
                                                    .build();

                                    // A null folder means the search or the creation failed.
                                    DriveFolder folder = createFolderIfNeeded("KasirToko");
                                    if (folder != null) {
                                        folder.createFile(getGoogleApiClient(), metadataChangeSet, driveContents)
                                                .setResultCallback(fileCallback);
                                    }else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast("Gagal membuat folder aplikasi");
                                            }
                                        });
                                        finish();
                                    }
                                }
                            }.start();
                        }

                        @Override
                        public void onError() {
                            showToast("Gagal melakukan backup");
                            finish();
                        }
                    });

                    zipCompress.execute();
                }
            };

    File zipFileCompress ;

    private final ResultCallback<DriveFolder.DriveFileResult> fileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    // A failed upload also leaves the local archive in place.
                    if (!result.getStatus().isSuccess()) {
                        showToast("Gagal melakukan backup");
                        finish();
                        return;
                    }

                    if( zipFileCompress != null && zipFileCompress.exists()){
                        zipFileCompress.delete();
                    }

                    // Asks Drive to sync with the server so that the new file is pushed without
                    // waiting.
                    Drive.DriveApi.requestSync(getGoogleApiClient());
                    // Success is reported to receivers registered for this action rather than by a
                    // toast from this activity.
                    Intent bintent = new Intent("com.norritec.drive.backup");
                    bintent.putExtra("message", "Berhasil melakukan backup");
                    sendBroadcast(bintent);

                    finish();
                }
            };

    // Blocking call: must run off the UI thread.
    private DriveFolder createFolderIfNeeded(String folderTitle) {

        // Looks among the root folder's children for a folder with this title, returns the first
        // match, and creates the folder only if there is none; null means either step failed.
        DriveFolder root = Drive.DriveApi.getRootFolder(getGoogleApiClient());
        Query qry = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"))
                .addFilter(Filters.eq(SearchableField.TITLE, folderTitle))
                .build();

        DriveApi.MetadataBufferResult result = root.queryChildren(getGoogleApiClient(), qry).await();

        if (!result.getStatus().isSuccess()) {
            Log.d(TAG, "Failed to search metadata");
            return null;
        }

        try {

            MetadataBuffer mdBuffer = result.getMetadataBuffer();

            // When several folders share the title, the first one in the buffer is used.
            if (mdBuffer.getCount() > 0) {

                Log.d(TAG, "Using Existing Folder");

                return mdBuffer.get(0).getDriveId().asDriveFolder();
            }

            Log.d(TAG, "Creating Folder");

            MetadataChangeSet mdChangeSet = new MetadataChangeSet.Builder()
                    .setTitle(folderTitle)
                    .build();

            DriveFolder.DriveFolderResult folderResult =
                    root.createFolder(getGoogleApiClient(), mdChangeSet).await();

            if (folderResult.getStatus().isSuccess()) {
                return folderResult.getDriveFolder();
            } else {
                Log.e(TAG, "Failed to create folder.");
                return null;
            }

        } finally {
            // Runs on every path after the return value is computed, so the DriveFolder from the
            // existing folder's DriveId is taken before the buffer is released.
            result.getMetadataBuffer().release();
        }
    }

    /**
     * ZipCompress calls exactly one of these from onPostExecute, depending on whether zipping
     * succeeded.
     */
    public interface OnZip{

        public void onSuccess();

        public void onError();
    }

    /**
     * Declared as an inner class so that it can update the activity's progressBar.
     */
    public class ZipCompress extends AsyncTask<Void, Long, Boolean> {

        private final static int BUFFER_SIZE = 8192;

        private OnZip mOnZip;

        private  String mZipFile;
        private File[] mFiles;

        /**
         * Counts the files started so far and is published as the progress value.
         */
        private  Long per = 0L;

        public ZipCompress(File rootDir, String zipFile, OnZip listerner) {

            mZipFile = zipFile;
            // If the directory is missing, listFiles gives null, and mFiles.length then throws
            // inside doInBackground's try, so the task returns false and onError runs.
            mFiles = rootDir.listFiles();
            mOnZip = listerner;

            progressBar.setMax(100);
            progressBar.setProgress(0);

        }



        @Override
        protected Boolean doInBackground(Void... params) {

            ZipOutputStream zo = null;
            try {
                // Any existing archive at this path is overwritten.
                zo = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(mZipFile)));

                byte data[] = new byte[BUFFER_SIZE];

                for (int i = 0, len = mFiles.length; i < len; i++) {

                    per++;

                    // Progress is published before each file is compressed, so with 4 files the
                    // bar shows 25% while the first file is written and 100% once the last one
                    // starts.
                    publishProgress(per);

                    // A subdirectory cannot be opened as a FileInputStream, so its presence makes
                    // the whole task return false.
                    FileInputStream fi = new FileInputStream(mFiles[i]);
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                    try {
                        String path = mFiles[i].getAbsolutePath();
                        // Only the file's simple name is stored, so the archive is flat.
                        ZipEntry ze = new ZipEntry(path.substring(path.lastIndexOf("/") + 1));
                        zo.putNextEntry(ze);
                        int count;

                        while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                            zo.write(data, 0, count);
                        }
                    } finally {
                        origin.close();
                    }
                }

                // The finally block still runs; if closing fails, its return false replaces this
                // true. With an empty directory no entry is written, close throws ZipException,
                // and the task reports failure.
                return true;
            } catch (Exception e) {
                Log.e("Compress", "zip", e);
            } finally {
                try {
                    if (zo != null) {
                        zo.close();
                    }
                } catch (Exception ex) {
                    Log.e("Compress", "zip", ex);
                    return false;
                }
            }
            return false;
        }


        @Override
        protected void onProgressUpdate(Long... values) {
            // For example, a value of 3 with 8 files gives 0.375, and 37.5 + 0.5 is truncated to a
            // progress of 38.
            double percentage = 1d * values[0] / mFiles.length;
            progressBar.setProgress( (int) (percentage*100 + 0.5) );
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mOnZip.onSuccess();
            } else {
                mOnZip.onError();
            }
        }
    }


}
