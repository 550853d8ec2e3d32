/*
 * Backs up the app's database folder to Google Drive. Once the Drive client connects, onConnected
 * asks for new Drive contents. driveContentsCallback then has ZipCompress zip each file in the
 * KasirToko database directory into a dated zip on external storage, while the progress bar
 * follows the file count. When zipping succeeds, a worker thread copies the zip into the Drive
 * contents, finds or creates the KasirToko Drive folder, and creates the file in it. fileCallback
 * then deletes the local zip and requests a sync. Each failure shows a toast and finishes the
 * activity.
 */
package com.norritec.app.portable.kasirtoko.gdrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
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
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GoogleDriveBackupActivity extends GoogleDriveActivity {
    Context mContext;
    AppSettings appSettings;
    TextView textInfo;
    ProgressBar progressBar;
    /**
     * Set by the upload thread and read by fileCallback to delete the local copy; it stays null
     * until that thread runs.
     */
    File zipFileCompress;
    public GoogleDriveBackupActivity(){
    }
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        appSettings = new AppSettings(mContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gdrive_backup_activity);
        textInfo = (TextView) findViewById(R.id.textInfo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        textInfo.setText("Harap tunggu...");
    }
    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
        // The backup starts only after the base class reports a connection. The empty contents
        // returned here are what the zip bytes are later written into.
        Drive.DriveApi.newDriveContents(getGoogleApiClient())
                .setResultCallback(driveContentsCallback);
    }
    private final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback =
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(final DriveApi.DriveContentsResult result) {
                    // Nothing has been zipped or created yet at this point, so the code only
                    // notifies the user and closes.
                    if (!result.getStatus().isSuccess()) {
                        showToast("Gagal melakukan koneksi");
                        finish();
                        return;
                    }

                    final DriveContents driveContents = result.getDriveContents();
                    AppDir appDir = new AppDir("KasirToko");
                    File toZipFiles = appDir.dir("database");
                    String backupNames = appSettings.getString("configs_backup_name", "KasirToko");
                    // The name is the configs_backup_name setting (default KasirToko), an
                    // underscore, getDateTime's bracketed date and hour, and ".zip". Two backups
                    // in the same hour share one path at the external storage root, and the later
                    // zip overwrites the earlier one.
                    final String backupName = backupNames + "_" + getDateTime() +".zip";
                    final String zipFile = Environment.getExternalStorageDirectory() + File.separator + backupName;
                    ZipCompress mComp = new ZipCompress(toZipFiles, zipFile, new OnZip() {
                        @Override
                        public void onSuccess(){
                            // A worker thread is used because createFolderIfNeeded blocks on
                            // await() and the whole zip is read here.
                            new Thread() {
                                @Override
                                public void run() {
                                    // write content to DriveContents
                                    OutputStream outputStream = result.getDriveContents().getOutputStream();
                                    zipFileCompress = new File(zipFile);
                                    FileInputStream in = null;
                                    boolean written = false;
                                    try {
                                        in = new FileInputStream(zipFileCompress.getPath());
                                        // The whole zip is buffered in memory and then written to
                                        // Drive in one call, so memory use grows with the backup
                                        // size.
                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                        byte[] buf = new byte[1024];
                                        int count = 0;
                                        while (-1 != (count = in.read(buf))) {
                                            out.write(buf, 0, count);
                                        }
                                        outputStream.write(out.toByteArray());
                                        outputStream.close();
                                        // written becomes true only after the Drive stream closes
                                        // without error, so the finally block closes the streams
                                        // only on a failed path.
                                        written = true;
                                        in.close();
                                    } catch (FileNotFoundException e) {
                                        Log.w("GoogleDriveActivity", "FileNotFoundException: " + e.getMessage());
                                    } catch (IOException e) {
                                        Log.w("GoogleDriveActivity", "Unable to write file contents." + e.getMessage());
                                    } finally {
                                        if (!written) {
                                            try {
                                                outputStream.close();
                                            } catch (IOException ignored) {
                                            }
                                            if (in != null) {
                                                try {
                                                    in.close();
                                                } catch (IOException ignored) {
                                                }
                                            }
                                        }
                                    }
                                    // Toasts go through runOnUiThread because this code runs on
                                    // the worker thread.
                                    if (!written) {
                                        runOnUiThread(new Runnable(){
                                            public void run(){
                                                showToast("Gagal melakukan backup");
                                            }
                                        });
                                        finish();
                                        return;
                                    }
                                    // The Drive title reuses backupName, so the Drive file and the
                                    // local zip share a name.
                                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                            .setMimeType("application/zip")
                                            .setTitle(backupName).build();
                                    // Get a folder to create in.
                                    DriveFolder folders = createFolderIfNeeded("KasirToko");
                                    // null means the folder search or the folder creation failed
                                    // inside createFolderIfNeeded.
                                    if(folders != null) {
                                        folders.createFile(getGoogleApiClient(), changeSet, driveContents)
                                                .setResultCallback(fileCallback);
                                    } else {
                                        runOnUiThread(new Runnable(){
                                            public void run(){
                                                showToast("Gagal membuat folder aplikasi");
                                            }
                                        });
                                        finish();
                                    }
                                }
                            }.start();
                        }
                        @Override
                        public void onError(){
                            showToast("Gagal melakukan backup");
                            finish();
                        }
                    });
                    mComp.execute();
                }
            };
    private final ResultCallback<DriveFolder.DriveFileResult> fileCallback =
            new ResultCallback<DriveFolder.DriveFileResult>() {
                @Override
                public void onResult(DriveFolder.DriveFileResult result) {
                    if (!result.getStatus().isSuccess()) {
                        showToast("Gagal melakukan backup");
                        finish();
                        return;
                    }
                    // DELETE ZIP FILES
                    if(zipFileCompress != null) {
                        if(zipFileCompress.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            zipFileCompress.delete();
                        }
                    }
                    // Asks the Drive client to sync before the activity closes.
                    Drive.DriveApi.requestSync(getGoogleApiClient());
                    // Backup successfully
                    finish();
                }
            };
    /**
     * ZipCompress.onPostExecute calls exactly one of these, depending on whether zipping returned
     * true.
     */
    public interface OnZip {
        void onSuccess();
        void onError();
    }
    /**
     * Zips the top-level files of one directory into a flat zip on a background thread, and
     * reports progress as the share of files started.
     */
    public class ZipCompress extends AsyncTask<Void, Long, Boolean> {
        private String mZipFile;
        private final static int BUFFER_SIZE = 8192;
        private File[] mFiles;
        private OnZip mOnZip;

        public ZipCompress(File toZip, String zipFile, OnZip onZip) {
            mZipFile = zipFile;
            // listFiles returns null when the directory is missing or isn't a directory.
            // mFiles.length then throws inside doInBackground, the catch there returns false, and
            // onError runs.
            mFiles =  toZip.listFiles();
            mOnZip = onZip;
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
        /**
         * Counts the files started. It is incremented before each file is written, so 100% is
         * shown while the last file is still being zipped.
         */
        private Long per = 0L;
        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(mZipFile)));
                try {
                    byte[] data = new byte[BUFFER_SIZE];
                    for (int i = 0 ; i < mFiles.length; ++i) {
                        per++;
                        publishProgress(per);
                        FileInputStream fi = new FileInputStream(mFiles[i]);
                        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                        try {
                            String path = mFiles[i].getAbsolutePath();
                            // Only the part after the last '/' is kept, so every entry sits at the
                            // zip root with no folder path.
                            String filename = path.substring(path.lastIndexOf("/") + 1);
                            ZipEntry entry = new ZipEntry(filename);
                            out.putNextEntry(entry);
                            int count;
                            while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                                out.write(data, 0, count);
                            }
                        } finally {
                            origin.close();
                        }
                    }
                } finally {
                    // The zip stream is closed even when reading a file throws; the exception
                    // still reaches the outer catch.
                    out.close();
                }
            } catch (Exception e) {
                Log.e("Compress", "zip", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Long... p) {
            long progress = p[0];
            // Menghitung persentase progress.
            double persen = ((double) progress*100)/ mFiles.length;
            int per = (int) (persen + 0.5);
            progressBar.setProgress(per);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if( result )
                mOnZip.onSuccess();
            else
                mOnZip.onError();
        }
    }
    /**
     * Blocks on await(), so it must run off the main thread. It returns the first root-level
     * folder with this title and Drive's folder MIME type, or creates that folder. It returns null
     * if the query or the creation fails.
     */
    private DriveFolder createFolderIfNeeded(String folderName) {
        DriveFolder root = Drive.DriveApi.getRootFolder(getGoogleApiClient());
        // Query folders
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"))
                .addFilter(Filters.eq(SearchableField.TITLE, folderName))
                .build();
        DriveApi.MetadataBufferResult qresult = root.queryChildren(getGoogleApiClient(), query).await();
        if (!qresult.getStatus().isSuccess()) {
            Log.d("GoogleDriveActivity","Failed to search metadata");
            return null;
        }
        MetadataBuffer mdb = qresult.getMetadataBuffer();
        DriveFolder folder;
        try {
            if (mdb.getCount() > 0) {
                Log.d("GoogleDriveActivity","Using Existing Folder");
                folder = mdb.get(0).getDriveId().asDriveFolder();
            }
            else {
                Log.d("GoogleDriveActivity","Creating Folder");
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(folderName).build();
                DriveFolder.DriveFolderResult result =
                        root.createFolder(getGoogleApiClient(), changeSet).await();
                if (!result.getStatus().isSuccess()) {
                    Log.e("GoogleDriveActivity","Failed to create folder.");
                    return null;
                }
                folder = result.getDriveFolder();
            }
        }
        finally {
            // Runs on every path, including the early return after a failed creation, so the
            // metadata buffer is always released.
            mdb.release();
        }
        return folder;
    }
    private static String getDateTime() {
        // The time is truncated to whole seconds and converted back to milliseconds, then
        // formatted as the bracketed day, short month and year, an underscore and the hour of day.
        return DateFormat.format("[dd-MMM-yyyy]_kk", new Date(getTimestamp() * 1000L)).toString();
    }
    private static int getTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
