/*
 * Lists backup archives kept in a Google Drive folder titled "KasirToko" and lets the user restore
 * or delete them. Loading is an asynchronous callback chain: loadDataBackup searches the Drive
 * root for the folder, folderCheckCallback creates it if it is absent (via folderNewCallback), and
 * both then query the folder for titles containing the configured backup name, which
 * metadataCallback puts into the adapter. A row click stores its DriveId in mDriveId, which
 * downloadData and DeleteAsyncTask read afterwards. A restore downloads the file to a zip in
 * external storage, and ZipExtract unpacks it into the app's database directory.
 */
package com.norritec.app.portable.kasirtoko.gdrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Every Drive call uses the inherited getGoogleApiClient, and the list is first loaded in
 * onConnected.
 */
public class GoogleDriveFilesActivity extends GoogleDriveActivity{

    Context mContext;
    AppSettings appSettings;

    private ListView mResultsListView;
    private ProgressBar mProgressBar;
    private GoogleDriveFilesAdapter mGoogleDriveFilesAdapter;

    /**
     * Set by either row callback before its confirmation dialog opens, and read later by
     * downloadData or DeleteAsyncTask, so the last row clicked decides which file is restored or
     * deleted.
     */
    DriveId mDriveId;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gdrive_files_activity);
        mContext = GoogleDriveFilesActivity.this;
        appSettings = new AppSettings(mContext);

        TextView txtTitle = (TextView) findViewById(R.id.txtAppTitle);
        txtTitle.setText("Google Drive");

        // Button Upload
        ImageButton buttonAdd = (ImageButton) findViewById(R.id.buttonUpload);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The backup screen opens only when the user confirms; choosing no does nothing.
                new Confirm(mContext).open("Proses backup google drive tidak langsung terupload dan butuh waktu untuk sinkronisasi. Backup data ke Google Drive ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        Intent i = new Intent(mContext, GoogleDriveBackupActivity.class);
                        startActivity(i);
                    }

                    @Override
                    public void onNo() {
                    }
                });
            }
        });

        ImageButton buttonSinchronize = (ImageButton) findViewById(R.id.buttonSinchronize);
        buttonSinchronize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Loading loading = new Loading(mContext);
                loading.show();

                // The list query starts right away rather than in a callback of requestSync, so it
                // runs against whatever metadata Drive has at that moment.
                Drive.DriveApi.requestSync(getGoogleApiClient());
                loadDataBackup();

                // The loading dialog closes after a fixed 1500 ms, whether or not the query has
                // answered.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loading.hide();
                    }
                }, 1500);
            }
        });

        // One popup is reused for every click; the settings button clears it before adding its
        // single item, so items never pile up.
        MyPopup myPopupConfig = new MyPopup(mContext);

        myPopupConfig.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem mItem = source.getMyPopupItem(pos);
                // Matches the value key "optionSettings" given to the item added by the settings
                // button.
                if(mItem.getValue().equals("optionSettings")){
                    new GoogleDriveSettingForm(mContext).open(new GoogleDriveSettingForm.OnSetting() {
                        @Override
                        public void onSave() {
                            // Saving may change the backup name used as the title filter, so the
                            // list is queried again.
                            loadDataBackup();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });

        ImageButton buttonSetting = (ImageButton) findViewById(R.id.buttonConfig);
        buttonSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myPopupConfig.clear();
                MyPopupItem item = new MyPopupItem(0, "optionSettings", "Pengaturan Backup");
                myPopupConfig.addMyPopupItem(item);
                myPopupConfig.show(v);
            }

        });
        
        // Search results list view
        mResultsListView = (ListView) findViewById(R.id.listViewResults);

        mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);


        // Setting adapter
        mGoogleDriveFilesAdapter = new GoogleDriveFilesAdapter(mContext);
        mResultsListView.setAdapter(mGoogleDriveFilesAdapter);


        // The bar shows the download percentage from 0 to 100 and stays hidden until downloadData
        // runs.
        mProgressBar.setMax(100);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is emptied on stop and refilled the next time loadDataBackup runs, for example
        // from onConnected.
        mGoogleDriveFilesAdapter.clear();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
        // This is the first point at which the client can serve Drive queries, so the initial list
        // load happens here.
        loadDataBackup();
    }

    /**
     * Starts the chain by asking the Drive root for children that are folders titled "KasirToko";
     * the answer arrives in folderCheckCallback.
     */
    private void loadDataBackup(){
        Drive.DriveApi.getRootFolder(getGoogleApiClient())
                .queryChildren(getGoogleApiClient(), new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"))
                        .addFilter(Filters.eq(SearchableField.TITLE, "KasirToko"))
                        .build()
                ).setResultCallback(folderCheckCallback);
    }

    private final ResultCallback<DriveApi.MetadataBufferResult> folderCheckCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            // On failure a toast is shown and the adapter keeps its previous rows.
            if (!result.getStatus().isSuccess()) {
                showToast("Gagal melakukan koneksi");
                return;
            }
            // If several folders match, only the first one in the buffer is used.
            if(result.getMetadataBuffer().getCount() > 0) {
                DriveFolder driveFolder = result.getMetadataBuffer().get(0).getDriveId().asDriveFolder();
                // The buffer is released once the folder handle has been taken from it; only the
                // handle is used afterwards.
                result.getMetadataBuffer().release();

                // The stored name defaults to "KasirToko", and the filter is a contains match:
                // with the name "Toko", titles "KasirToko.zip" and "Toko1" both appear.
                String fileName = appSettings.getString("configs_backup_name","KasirToko");

                Query query = new Query.Builder()
                        .addFilter(Filters.contains(SearchableField.TITLE, fileName))
                        .build();

                driveFolder.queryChildren(getGoogleApiClient(), query).setResultCallback(metadataCallback);

            }else{
                // No folder matched, so one titled "KasirToko" is created at the root and
                // folderNewCallback queries it.
                result.getMetadataBuffer().release();
                Drive.DriveApi.getRootFolder(getGoogleApiClient())
                        .createFolder(getGoogleApiClient(), new MetadataChangeSet.Builder()
                                .setTitle("KasirToko").build())
                        .setResultCallback(folderNewCallback);
            }
        }
    };

    /**
     * Handles the folder creation result with the same title query as folderCheckCallback, so both
     * paths end in metadataCallback.
     */
    final ResultCallback<DriveFolder.DriveFolderResult> folderNewCallback =
            new ResultCallback<DriveFolder.DriveFolderResult>() {
                @Override
                public void onResult(DriveFolder.DriveFolderResult result) {
                    if (!result.getStatus().isSuccess()) {
                        showToast("Gagal membuat folder untuk aplikasi");
                        return;
                    }

                    DriveFolder driveFolder = result.getDriveFolder();

                    String fileName = appSettings.getString("configs_backup_name","KasirToko");

                    Query query = new Query.Builder()
                            .addFilter(Filters.contains(SearchableField.TITLE, fileName))
                            .build();

                    driveFolder.queryChildren(getGoogleApiClient(), query).setResultCallback(metadataCallback);
                }
            };

    /**
     * Replaces the adapter rows with the query result; the buffer is handed to the adapter rather
     * than released here.
     */
    private final ResultCallback<DriveApi.MetadataBufferResult> metadataCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                showToast("Gagal mengambil daftar file backup");
                return;
            }
            mGoogleDriveFilesAdapter.clear();
            mGoogleDriveFilesAdapter.append(result.getMetadataBuffer());
            // The click listener is installed again on every load, with the same behaviour each
            // time.
            mGoogleDriveFilesAdapter.setListClick(new GoogleDriveFilesAdapter.OnDriveFileClick() {
                @Override
                public void onTitleClick(final DriveId driveId) {
                    mDriveId = driveId;
                    new Confirm(mContext).open("Yakin ingin RESTORE data ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            // The restore download starts only when GoogleDriveBackup reports
                            // completion through onComplete; the string it passes is not used.
                            GoogleDriveBackup googleDriveBackup = new GoogleDriveBackup(mContext);
                            googleDriveBackup.open(new GoogleDriveBackup.OnBackup() {
                                @Override
                                public void onComplete(String out) {
                                    showToast("Proses restore akan segera dimulai harap menunggu");
                                    downloadData();
                                }
                            });

                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }

                @Override
                public void onDelete(final DriveId driveId) {
                    mDriveId = driveId;
                    new Confirm(mContext).open("Yakin ingin HAPUS data backup ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            // The delete runs in a background task because it blocks on await.
                            new DeleteAsyncTask().execute();
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }
            });
        }
    };

    /**
     * Shows the bar at 0 and opens the selected file read-only; progress and the contents arrive
     * through the listener and driveDownloadCallback.
     */
    private void downloadData(){
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
        DriveFile.DownloadProgressListener downloadProgressListener = new DriveFile.DownloadProgressListener(){

            @Override
            public void onProgress(long bytesDownloaded, long bytesExpected) {
                // The product is taken in long before dividing: 512 of 2048 bytes gives 51200 /
                // 2048 = 25.
                int per = (int)(bytesDownloaded*100/bytesExpected);
                mProgressBar.setProgress(per);
            }
        };
        mDriveId.asDriveFile().open(
                getGoogleApiClient(), DriveFile.MODE_READ_ONLY, downloadProgressListener)
                .setResultCallback(driveDownloadCallback);
    }

    private class DeleteAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            com.google.android.gms.common.api.Status stResult = null;
            if(mDriveId != null) {
                // The id is encoded to a string and decoded again before being turned into a file,
                // and await blocks this background thread until Drive answers.
                stResult = DriveId.decodeFromString(mDriveId.toString()).asDriveFile()
                        .delete(getGoogleApiClient()).await();

                // Toasts must be posted to the UI thread because doInBackground runs off it.
                if (!stResult.isSuccess()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Gagal menghapus data backup");
                        }
                    });
                    return null;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Berhasil menghapus data backup");
                    }
                });
                // The list is reloaded only after a successful delete; with a null mDriveId the
                // task does nothing.
                loadDataBackup();
            }
            return null;
        }
    }

    /**
     * Copies the downloaded contents into KasirTokoRestore.zip at the external storage root,
     * replacing any earlier file, and then hands it to ZipExtract.
     */
    private ResultCallback<DriveApi.DriveContentsResult> driveDownloadCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                showToast("Gagal download file backup");
                return;
            }
            boolean isError = false;
            DriveContents contents = result.getDriveContents();
            final String zipFile = Environment.getExternalStorageDirectory() + File.separator + "KasirTokoRestore.zip";
            File file = new File(zipFile);

            InputStream inputStream = contents.getInputStream();
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                int count;

                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }

                outputStream.flush();
                // The finally block closes both streams again, so they are also released when the
                // copy throws part way.
                inputStream.close();
                outputStream.close();


            } catch (FileNotFoundException e) {
                isError = true;
                e.printStackTrace();
            } catch (IOException e) {
                isError = true;
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The contents were opened read-only, and discard releases them without committing
                // anything.
                contents.discard(getGoogleApiClient());
            }

            // The bar is hidden whether the copy succeeded or not; after a failed copy no message
            // is shown.
            mProgressBar.setVisibility(View.GONE);

            if(!isError) {
                // The target is the "database" directory under AppDir "KasirToko". A separator is
                // appended because ZipExtract joins entry names directly onto this path.
                AppDir appDir = new AppDir("KasirToko");
                File dbDir = appDir.dir("database");

                ZipExtract zipExtract = new ZipExtract(mContext, zipFile, dbDir.getAbsolutePath() + File.separator, new OnZip() {
                    @Override
                    public void onSuccess() {
                        // The downloaded zip is deleted only after a successful extraction; after
                        // an error it stays on disk.
                        File f = new File(zipFile);
                        if(f.exists()){
                            f.delete();
                        }
                        showToast("Berhasil restore data");
                    }

                    @Override
                    public void onError() {
                        showToast("Gagal restore data");
                    }
                });
                zipExtract.execute();
            }

        }
    };

    /**
     * The constructor opens the zip with ZipFile only to count its entries for the progress
     * dialog, and it shows a non-cancelable dialog at once, so it must be built on the UI thread.
     * doInBackground streams the entries with ZipInputStream, and onPostExecute closes everything
     * and reports to OnZip.
     */
    public class ZipExtract extends AsyncTask<Void, Long, Boolean> {
        private String mZipFile;
        private String mZipLocation;

        /**
         * Counts the non-directory entries reached so far; it is published as progress.
         */
        private Long per = 0L;

        private ProgressDialog mDialog;
        private ZipFile zip;

        private OnZip mOnZip;

        public ZipExtract(Context context, String zipFile, String zipLocation, OnZip onZip){
            this.mZipFile = zipFile;
            this.mZipLocation = zipLocation;

            mOnZip = onZip;

            // If the zip cannot be opened here, zip stays null: progress updates are then skipped,
            // and extraction still runs in doInBackground.
            try {
                zip = new ZipFile(mZipFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mDialog = new ProgressDialog(context);
            mDialog.setCancelable(false);
            mDialog.setMax(100);
            mDialog.setMessage("Harap tunggu...");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setProgress(0);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ZipInputStream zin = null;
            try {
                FileInputStream fin = new FileInputStream(mZipFile);
                zin = new ZipInputStream(fin);
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    // Directory entries are skipped and no parent directories are created. An
                    // entry inside a subfolder that does not exist under the target makes
                    // FileOutputStream throw, which ends the whole run with false.
                    if(!ze.isDirectory()) {
                        // Progress is published before the path check, so skipped entries still
                        // count.
                        per = per+1L;
                        publishProgress(per);
                        File outFile = new File(mZipLocation + ze.getName());
                        // Skip entries that would be written outside the target directory
                        if (!outFile.getCanonicalPath().startsWith(new File(mZipLocation).getCanonicalPath() + File.separator)) {
                            zin.closeEntry();
                            continue;
                        }
                        FileOutputStream fout = new FileOutputStream(outFile);

                        try {
                            // Copies one byte at a time until the current entry ends with -1.
                            for (int c = zin.read(); c != -1; c = zin.read()) {
                                fout.write(c);
                            }

                            zin.closeEntry();
                        } finally {
                            fout.close();
                        }
                    }
                }
                zin.close();
                return true;
            } catch (Exception e) {
                Log.e("Decompress", "unzip", e);
                return false;
            } finally {
                if (zin != null) {
                    try {
                        zin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values){
            if (zip == null) {
                return;
            }
            // The entry count includes directories. For the 3rd file of 10 entries, 100 * 3 / 10 +
            // 0.5 = 30.5 gives 30; the added 0.5 makes the int cast round to nearest.
            int max = zip.size();
            double perc = (100.0 * (double)values[0] / max + 0.5);
            mDialog.setProgress((int) perc);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed and the counting ZipFile closed before exactly one callback
            // runs.
            mDialog.dismiss();
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(result){
                mOnZip.onSuccess();
            } else {
                mOnZip.onError();
            }
        }
    }

    /**
     * onPostExecute calls exactly one of these on the UI thread for each run.
     */
    public interface OnZip {
        public void onSuccess();
        public void onError();
    }
}
