/*
 * Backs up the app's database directory to Dropbox, provided a Dropbox access token is stored in
 * shared preferences; without one it shows a toast and closes. With a token it first fetches the
 * account through UserAccountTask. On success it zips every entry of the database directory into a
 * timestamped zip on external storage and then uploads that zip with UploadTask. Each stage is an
 * AsyncTask whose callback starts the next one, and every failure path ends the activity with
 * finish(). ACCESS_TOKEN and mContext are set in onCreate and read by the later callbacks.
 */
package com.norritec.app.portable.kasirtoko.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.dropbox.core.v2.users.FullAccount;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DropboxBackupActivity extends Activity {

    /**
     * Stays null when no token is stored, and getUserAccount returns early in that case.
     */
    private String ACCESS_TOKEN;
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropbox_backup_activity);

        mContext = this;
        // When no token is stored the activity closes right after the toast, so no network call is
        // made.
        if(tokenExists()){
            ACCESS_TOKEN = retrieveAccessToken();
            getUserAccount();
        }else{
            Toast.makeText(mContext, "Aplikasi belum login ke dropbox", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    protected void getUserAccount() {
        if (ACCESS_TOKEN == null) return;

        // The account fetch acts as a check that the token works; only its success callback chains
        // into backupData, so the zip and upload never start on an error.
        new UserAccountTask(DropboxClient.getClient(ACCESS_TOKEN), new UserAccountTask.TaskDelegate() {
            @Override
            public void onAccountReceived(FullAccount account) {
                //Print account's info
                Log.d("User data", account.getEmail());
                Log.d("User data", account.getName().getDisplayName());
                Log.d("User data", account.getAccountType().name());
                backupData();
            }

            @Override
            public void onError(Exception error) {
                Log.d("User data", "Error receiving account details.");
                Toast.makeText(mContext, "Gagal terhubung ke dropbox", Toast.LENGTH_LONG).show();
                finish();
            }
        }).execute();
    }

    /**
     * Uses the same preferences file and key as retrieveAccessToken. Only a missing value counts
     * as absent, so an empty stored string still passes.
     */
    private boolean tokenExists(){
        SharedPreferences prefs = getSharedPreferences("com.norritec.app.portable.kasirtoko.dropbox", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    private String retrieveAccessToken() {
        //check if ACCESS_TOKEN is stored on previous app launches
        SharedPreferences prefs = getSharedPreferences("com.norritec.app.portable.kasirtoko.dropbox", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            Log.d("AccessToken Status", "No token found");
            return null;
        } else {
            Log.d("AccessToken Status", "Token exists");
            return accessToken;
        }
    }

    /**
     * Builds the zip name from the configured backup name plus the date and hour. Two backups made
     * within the same hour of one day therefore get the same path, and FileOutputStream overwrites
     * the earlier zip.
     */
    private void backupData(){
        AppDir dir =  new AppDir("KasirToko");
        File mFileTo = dir.dir("database");

        // Provide a save location
        AppSettings settings = new AppSettings(mContext);
        // Falls back to "KasirToko" when no backup name has been set.
        String nama = settings.getString("dropbox_backup_name","KasirToko");
        String filename = nama +"_"+getDateTime();
        final String outPutFileName = Environment.getExternalStorageDirectory() + File.separator + filename + ".zip";

        // The upload is started only from the zip's success callback. The upload callbacks then
        // own the spinner and close the activity.
        new ZipCompress(mFileTo, outPutFileName, new OnZip() {
            @Override
            public void onSuccess() {
                final File file = new File(outPutFileName);
                // Create the progress dialog
                final ProgressDialog dialog = new ProgressDialog(mContext);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Non-cancelable, so the spinner cannot be dismissed while the upload is still
                // running.
                dialog.setCancelable(false);
                dialog.setMessage("Loading");

                // Run the upload task

                new UploadTask(DropboxClient.getClient(ACCESS_TOKEN), file, getApplicationContext(), new UploadTask.OnUpload() {
                    @Override
                    public void onStart() {
                        dialog.show();
                    }

                    @Override
                    public void onOnError() {
                        dialog.dismiss();
                        finish();
                    }
                    @Override
                    public void onOnSuccess() {
                        // The local zip is deleted only after a successful upload. On an upload
                        // error it stays on external storage.
                        file.delete();
                        Toast.makeText(mContext, "Berhasil melakukan backup data ke dropbox", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        finish();
                    }
                }).execute();
            }
            @Override
            public void onError() {
                Toast.makeText(mContext, "Gagal melakukan backup data", Toast.LENGTH_LONG).show();
                finish();
            }
        }).execute();
    }

    public interface OnZip{
        void onSuccess();
        void onError();
    }

    private static String getDateTime() {
        // The timestamp is in whole seconds and is multiplied back to milliseconds, so sub-second
        // precision is dropped. Only the day and hour appear in the name.
        return DateFormat.format("[dd-MMM-yyyy]_kk", new Date(getTimestamp() * 1000L)).toString();
    }

    private static int getTimestamp() {
        // Integer division truncates the current time to whole seconds before the cast to int.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Writes the direct entries of one directory into a flat zip, publishing a running count after
     * each file. The OnZip callback is invoked on the UI thread once writing ends.
     */
    public class ZipCompress extends AsyncTask<Void, Long, Boolean> {
        private String mZipFile;
        private File[] mFiles;
        private Long per = Long.valueOf(0);
        private static final int BUFFER_SIZE = 8192;

        private OnZip mOnZip;

        public ZipCompress(File files, String zipFile, OnZip onZip) {
            this.mZipFile = zipFile;
            // listFiles returns null if the path is not a readable directory. In that case
            // mFiles.length throws inside doInBackground, the exception is caught, and the result
            // is false.
            this.mFiles = files.listFiles();
            this.mOnZip = onZip;
        }



        @Override
        protected Boolean doInBackground(Void[] paramArrayOfVoid) {
            try {
                // The finally block closes the stream, which finishes the archive even if a later
                // read throws. Any exception then reaches the catch, which logs it and returns
                // false.
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this.mZipFile)));
                try {
                    byte[] data = new byte[BUFFER_SIZE];
                    int count;
                    for (int i = 0; i < this.mFiles.length; i++) {
                        this.per++;
                        publishProgress(per);
                        BufferedInputStream localBufferedInputStream = new BufferedInputStream(new FileInputStream(this.mFiles[i]), BUFFER_SIZE);
                        try {
                            String path = this.mFiles[i].getAbsolutePath();
                            // The entry name is the text after the last '/', so the archive keeps
                            // no directory structure.
                            String file = path.substring(path.lastIndexOf("/") + 1);

                            out.putNextEntry(new ZipEntry(file));

                            // Copies in chunks of at most BUFFER_SIZE bytes and writes only the
                            // count actually read. For example, a 20000-byte file is written as
                            // 8192, 8192 and 3616 bytes.
                            while ((count = localBufferedInputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                                out.write(data, 0, count);
                            }
                        } finally {
                            localBufferedInputStream.close();
                        }
                    }
                } finally {
                    out.close();
                }

                return true;
            } catch (Exception e) {
                Log.e("Compress", "zip", e);
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Long[] values) {
            final int max = this.mFiles.length;
            final long curent = values[0];
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the callbacks can show toasts and start the upload task.
            if (result) {
                this.mOnZip.onSuccess();
            } else {
                this.mOnZip.onError();
            }
        }
    }

}
