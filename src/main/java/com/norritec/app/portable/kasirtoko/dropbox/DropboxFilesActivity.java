/*
 * Drives a screen that lists backup archives in the user's Dropbox and lets the user back up,
 * restore and delete them. On creation it reads the stored access token, opens the login screen
 * when none is stored, and then fetches the account. Only when the account arrives does it load
 * the listing and set isReady, which the upload and refresh buttons check before acting. Backup
 * zips the local database directory into a timestamped archive on external storage, uploads it,
 * deletes the local copy and reloads the list. Restore downloads the chosen archive and unpacks it
 * into the same directory, while delete removes the remote file and reloads.
 */
package com.norritec.app.portable.kasirtoko.dropbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DropboxFilesActivity extends AppCompatActivity {

    Context mContext;
    /**
     * Becomes true only in the account callback, so a missing or rejected token leaves upload and
     * refresh ignoring every click.
     */
    boolean isReady = false;
    private DropboxFilesAdapter mDropboxFilesAdapter;
    /**
     * Read once in onCreate and used to build every Dropbox client in this class; it stays null
     * when no token is stored.
     */
    private String ACCESS_TOKEN;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropbox_files_activity);

        getSupportActionBar().hide();

        mContext = this;

        // finish() does not end onCreate, so the rest of the method still runs with no stored
        // token; ACCESS_TOKEN is then null and getUserAccount returns at once.
        if (!tokenExists()) {
            startActivity(new Intent(mContext, DropboxLoginActivity.class));
            finish();
        }

        ACCESS_TOKEN = retrieveAccessToken();

        getUserAccount();

        mListView = (ListView) findViewById(R.id.listView);

        mDropboxFilesAdapter = new DropboxFilesAdapter(mContext);

        // Both row actions confirm first and cast the item's metadata to FileMetadata, so every
        // listed entry is treated as a file.
        mDropboxFilesAdapter.setListClick(new DropboxFilesAdapter.OnFileClick() {
            @Override
            public void onDownload(final DropboxFileItem dropboxFileItem) {
                new AlertDialog.Builder(mContext)
                        .setTitle("Konfirmasi")
                        .setMessage("Yakin ingin restore data dengan file " + dropboxFileItem.getTitle() + " dari dropbox ?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Restore downloads the archive and unpacks it over the local
                                // database directory, replacing files that have the same names.
                                downloadFile((FileMetadata) dropboxFileItem.getMetadata());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

            @Override
            public void onDelete(final DropboxFileItem dropboxFileItem) {
                new AlertDialog.Builder(mContext)
                        .setTitle("Konfirmasi")
                        .setMessage("Yakin ingin hapus file " + dropboxFileItem.getTitle() + " dari dropbox ?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with delete
                                deleteFile((FileMetadata) dropboxFileItem.getMetadata());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        mListView.setAdapter(mDropboxFilesAdapter);

        ImageButton mButtonUpload = (ImageButton) findViewById(R.id.buttonUpload);
        mButtonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the account has loaded are silently ignored, and no dialog is
                // shown.
                if (isReady) {

                    new AlertDialog.Builder(mContext)
                            .setTitle("Konfirmasi")
                            .setMessage("Backup data ke dropbox ?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Connectivity is checked again when the user confirms,
                                    // because the state may have changed while the dialog was
                                    // open.
                                    if (!isOnline(mContext)) {
                                        Toast.makeText(mContext, "Aplikasi tidak terkoneksi ke internet, tidak dapat melakukan backup", Toast.LENGTH_LONG).show();
                                        return;
                                    } else {
                                        // backup data disini
                                        backupData();
                                    }
                                }})
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // do nothing
                                }})
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }

            }
        });

        ImageButton mButtonSinchro = (ImageButton) findViewById(R.id.buttonSinchronize);
        mButtonSinchro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReady) {
                    loadData();
                }

            }
        });

        ImageButton mButtonConfig = (ImageButton) findViewById(R.id.buttonConfig);
        mButtonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form only stores the backup name that backupData later reads as the archive
                // prefix; both callbacks are empty, so this screen does not change after saving.
                DropboxSettingForm form = new DropboxSettingForm(mContext);
                form.open(new DropboxSettingForm.OnSetting() {
                    @Override
                    public void onSave() {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        // cek koneksi ke internet
        if (!isOnline(mContext)) {
            Toast.makeText(mContext, "Aplikasi tidak terkoneksi ke internet, tidak dapat melakukan backup", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Does nothing when there is no token. On success it fills the list and unlocks the upload and
     * refresh buttons. On failure it tells the user, and the buttons stay inert.
     */
    protected void getUserAccount() {
        if (ACCESS_TOKEN == null) {
            return;
        }

        // The client is built from the stored token; a failed lookup leaves isReady false, so the
        // buttons stay inert.
        new UserAccountTask(DropboxClient.getClient(ACCESS_TOKEN), new UserAccountTask.TaskDelegate() {
            @Override
            public void onAccountReceived(FullAccount account) {
                //Print account's info
                Log.d("User data", account.getEmail());
                Log.d("User data", account.getName().getDisplayName());
                Log.d("User data", account.getAccountType().name());
                // loadData is started before isReady is set, so a refresh click can only be
                // accepted after the first listing request is already running.
                updateUI(account);
                loadData();
                isReady = true;
            }

            @Override
            public void onError(Exception error) {
                Log.d("User data", "Error receiving account details.");
                Toast.makeText(mContext, "Gagal terhubung ke dropbox", Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Has an empty body, so the fetched account changes nothing on screen.
     */
    private void updateUI(FullAccount account) {
    }

    /**
     * Reads the same preferences file and key as retrieveAccessToken; any non-null value counts,
     * including an empty string.
     */
    private boolean tokenExists() {
        SharedPreferences prefs = getSharedPreferences("com.norritec.app.portable.kasirtoko.dropbox", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return (accessToken != null);
    }

    /**
     * Returns the stored token or null and logs which case applied; it does not check the token
     * with Dropbox.
     */
    private String retrieveAccessToken() {
        //check if ACCESS_TOKEN is stored on previous app launches
        SharedPreferences prefs = getSharedPreferences("com.norritec.app.portable.kasirtoko.dropbox", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            Log.d("AccessToken Status", "No token found");
            return null;
        } else {
            //accessToken already exists
            Log.d("AccessToken Status", "Token exists");
            return accessToken;
        }
    }

    /**
     * Shows a spinner that cannot be cancelled, lists the folder at path "" and replaces the
     * adapter contents; the spinner is dismissed on both success and error.
     */
    protected void loadData() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Loading");
        dialog.show();

        new ListFolderTask(DropboxClient.getClient(ACCESS_TOKEN), new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {
                dialog.dismiss();

                // Clearing first makes a refresh replace the rows instead of adding to them.
                mDropboxFilesAdapter.clear();

                // Copies the entries into a read-only list before use.
                List<Metadata> movies = Collections.unmodifiableList(new ArrayList<Metadata>(result.getEntries()));

                // Walks backwards, so rows appear in reverse of the order returned: entries a, b,
                // c are added as c, b, a.
                for (int i = movies.size() - 1; i >= 0; i--) {
                    Metadata metadata = movies.get(i);

                    mDropboxFilesAdapter.add(
                            new DropboxFileItem.Builder(metadata)
                                    .build()
                    );
                }

            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Toast.makeText(mContext, "An error has occurred", Toast.LENGTH_SHORT)
                        .show();
            }
        }).execute("");
    }

    /**
     * Downloads the archive through DownloadFileTask; a null result only dismisses the spinner,
     * with no message and no restore.
     */
    private void downloadFile(final FileMetadata metadata) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Downloading");
        dialog.show();

        new DownloadFileTask(mContext, DropboxClient.getClient(ACCESS_TOKEN),
                new DownloadFileTask.Callback() {
                    @Override
                    public void onDownloadComplete(File result) {
                        dialog.dismiss();

                        if (result != null) {
                            // restore data
                            final String mZipFile = result.getAbsolutePath();
                            // Uses the same directory that backupData zips, so a restore writes
                            // back where a backup reads from.
                            File mDirectory = new AppDir("KasirToko").dir("database");
                            final String mZipLocation = mDirectory.getAbsolutePath() + File.separator;

                            // ZipExtract shows its own progress dialog in its constructor, so it
                            // is built here on the main thread after the download spinner is gone.
                            new ZipExtract(mContext, mZipFile, mZipLocation, new OnZip() {
                                @Override
                                public void onSuccess() {
                                    // hapus file temp download
                                    File fileTemp = new File(mZipFile);
                                    if (fileTemp.exists()) {
                                        fileTemp.delete();
                                    }
                                    Toast.makeText(mContext, "Berhasil restore data", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onError() {
                                    Toast.makeText(mContext, "Gagal restore data", Toast.LENGTH_LONG).show();
                                }
                            }).execute();

                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        dialog.dismiss();
                        Toast.makeText(mContext, "An error has occurred", Toast.LENGTH_SHORT).show();
                    }
                }).execute(metadata);

    }

    /**
     * Deletes the remote file and reloads the list on success; on error the list is left as it
     * was.
     */
    private void deleteFile(final FileMetadata metadata) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Loading");
        dialog.show();

        new DeleteFileTask(mContext, DropboxClient.getClient(ACCESS_TOKEN), new DeleteFileTask.Callback() {
            @Override
            public void onDeleteComplete() {
                dialog.dismiss();
                loadData();
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Toast.makeText(mContext, "An error has occurred", Toast.LENGTH_SHORT)
                        .show();
            }
        }).execute(metadata);
    }

    /**
     * Zips the database directory, then uploads the archive. The upload is started only from the
     * zip success callback, so it never sees a half-written file.
     */
    private void backupData() {
        // 1. zip data
        final File mDirectory = new AppDir("KasirToko").dir("database");
        AppSettings appSettings = new AppSettings(mContext);

        // With the default name this gives "KasirToko_" followed by the bracketed date and hour.
        // Two backups in the same hour therefore reuse one local path, and the second overwrites
        // the first.
        final String backupName = appSettings.getString("dropbox_backup_name", "KasirToko") + "_" + getDateTime();

        // The temporary archive sits at the root of external storage, outside the directory being
        // zipped, so it is not packed into itself.
        final String mZipFile = Environment.getExternalStorageDirectory()+ File.separator +backupName+".zip";

        // 1. zip data
        new ZipCompress(mDirectory, mZipFile, new OnZip() {
            @Override
            public void onSuccess() {
                final File targetZip = new File(mZipFile);

                // The spinner is shown in onStart and dismissed on either outcome; an upload error
                // shows no message.
                final ProgressDialog dialog = new ProgressDialog(mContext);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(false);
                dialog.setMessage("Loading");

                // 2. Upload data
                new UploadTask(DropboxClient.getClient(ACCESS_TOKEN), targetZip, getApplicationContext(), new UploadTask.OnUpload() {
                    @Override
                    public void onStart() {
                        dialog.show();
                    }

                    @Override
                    public void onOnError() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onOnSuccess() {
                        // hapus file temp
                        targetZip.delete();

                        dialog.dismiss();
                        loadData();
                    }
                }).execute();
            }

            // A compression failure closes nothing and only shows a message.
            @Override
            public void onError() {
                Toast.makeText(mContext, "Gagal melakukan backup data", Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    // ambil tanggal dari timestamp
    private static String getDateTime() {
        // Seconds are multiplied back to milliseconds, so only whole seconds reach the formatter,
        // which prints the day and the hour ("kk" counts hours 1 to 24).
        CharSequence df = DateFormat.format("[dd-MMM-yyyy]_kk", new Date(getTimestamp() * 1000L));
        return df.toString();
    }

    /**
     * Whole seconds since the epoch, narrowed from long to int.
     */
    private static int getTimestamp() {
        long time = System.currentTimeMillis();
        return (int)(time / 1000);
    }

    /**
     * No active network gives a null NetworkInfo and so false; a connection still being set up
     * counts as online.
     */
    private boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Each zip task calls exactly one of these once, from onPostExecute on the main thread.
     */
    public interface OnZip {
        public void onSuccess();
        public void onError();
    }

    /**
     * Builds a flat archive of the direct children of one directory, each stored under its bare
     * file name.
     */
    public class ZipCompress extends AsyncTask<Void, Long, Boolean> {

        private static final int BUFFER_SIZE = 8192;

        private String mZipFile;
        /**
         * Listed when the task is constructed, not when it runs. It is null if the directory is
         * missing, and the resulting NullPointerException is caught and reported as failure.
         */
        private File[] mFiles;
        /**
         * Counts files started and is published, but onProgressUpdate does nothing with it.
         */
        private Long per = 0L;
        private OnZip mOnZip;

        public ZipCompress(File dir, String zipFile, OnZip onZip) {
            mZipFile = zipFile;
            mFiles = dir.listFiles();
            mOnZip = onZip;
        }



        @Override
        protected Boolean doInBackground(Void... v) {
            try  {
                BufferedInputStream origin = null;
                FileOutputStream dest = new FileOutputStream(mZipFile);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                        dest));
                try {
                    byte data[] = new byte[BUFFER_SIZE];

                    // A subdirectory among the children makes FileInputStream throw, so the whole
                    // task fails instead of skipping it.
                    for (int i = 0; i < mFiles.length; i++) {
                        per++;
                        publishProgress(per);

                        FileInputStream fi = new FileInputStream(mFiles[i]);
                        origin = new BufferedInputStream(fi, BUFFER_SIZE);
                        try {
                            String path = mFiles[i].getAbsolutePath();
                            // Keeps only the text after the last "/", e.g. ".../database/kasir.db"
                            // becomes the entry "kasir.db", so restores unpack flat into one
                            // folder.
                            ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/") + 1));
                            out.putNextEntry(entry);
                            int count;
                            while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                                out.write(data, 0, count);
                            }
                        }
                        finally {
                            // Each input is closed before the next file is opened, even when a
                            // copy fails.
                            origin.close();
                        }
                    }
                } finally {
                    // Closing the zip stream writes the archive's central directory; without it
                    // the file cannot be read back.
                    out.close();
                }
            } catch (Exception e) {
                Log.e("Compress", "zip", e);
                return false;
            }

            return true;
        }
        @Override
        protected void onProgressUpdate(Long... value) {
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

    /**
     * Unpacks an archive into a directory on a background thread and shows a percentage dialog.
     * The constructor opens the archive as a ZipFile only to count entries, and it shows the
     * dialog, so it must be built on the main thread.
     */
    public class ZipExtract extends AsyncTask<Void, Long, Boolean> {

        private String mZipFile;

        private String mZipLocation;

        private ProgressDialog mDialog;

        private Long per = 0L;

        private ZipFile zip;

        private OnZip mOnZip;

        public ZipExtract(Context context, String zipFile, String zipLocation, OnZip onZip){
            mZipFile = zipFile;
            mZipLocation = zipLocation;

            mOnZip = onZip;

            try {
                // If this fails, zip stays null: progress updates are skipped, but extraction is
                // still tried through the stream.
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
        protected Boolean doInBackground(Void... v) {
            ZipInputStream zin = null;
            FileOutputStream fout = null;
            try  {
                FileInputStream fin = new FileInputStream(mZipFile);
                zin = new ZipInputStream(fin);
                // The canonical base with a trailing separator means only paths inside the
                // directory match the prefix check below.
                String basePath = new File(mZipLocation).getCanonicalPath() + File.separator;
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    if (!ze.isDirectory()) {

                        per++;
                        publishProgress(per);

                        File target = new File(mZipLocation, ze.getName());
                        // An entry such as "../x" resolves outside the directory and stops the
                        // whole extract; files already written stay in place.
                        if (!target.getCanonicalPath().startsWith(basePath)) {
                            throw new IOException("Entry is outside the target directory: " + ze.getName());
                        }

                        // Existing files with the same name are overwritten. An entry inside a
                        // folder whose parent does not exist makes this throw, and the task
                        // returns false.
                        fout = new FileOutputStream(target);
                        // Copies one byte per read until the end of the current entry.
                        for (int c = zin.read(); c != -1; c = zin.read()) {
                            fout.write(c);
                        }

                        zin.closeEntry();
                        // Each output is closed before the next entry; the finally block only
                        // covers the file open when an error struck.
                        fout.close();
                    }
                }
                zin.close();
            } catch(Exception e) {
                Log.e("Decompress", "unzip", e);
                return false;
            } finally {
                closeQuietly(fout);
                closeQuietly(zin);
            }

            return true;
        }

        /**
         * Null-tolerant close that logs instead of throwing, so cleanup in finally cannot hide the
         * result.
         */
        private void closeQuietly(Closeable c) {
            if (c == null) {
                return;
            }
            try {
                c.close();
            } catch (IOException e) {
                Log.e("Decompress", "close", e);
            }
        }

        @Override
        protected void onProgressUpdate(Long... value) {
            if (zip == null) {
                return;
            }
            // Percent is entries done over all entries, rounded: 3 of 8 gives 37.5, and adding 0.5
            // then truncating gives 38. Directory entries count in the total but are never
            // published, so such archives stop short of 100.
            double max = zip.size();
            double min = value[0];
            int kali = 100;

            double hasil = (min*kali/max);

            int persen = (int) (hasil + 0.5);

            mDialog.setProgress(persen);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed and the ZipFile closed before the callback, so onSuccess can
            // delete the archive.
            mDialog.dismiss();

            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    Log.e("Decompress", "close", e);
                }
            }

            if (result) {
                mOnZip.onSuccess();
            } else {
                mOnZip.onError();
            }

        }
    }

}
