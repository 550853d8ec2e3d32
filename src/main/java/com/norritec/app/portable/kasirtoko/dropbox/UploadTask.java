package com.norritec.app.portable.kasirtoko.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads one local file to the Dropbox root under its own name, replacing a file of that name.
 * onStart is called before the upload begins; onOnSuccess or onOnError after it ends, all on the
 * main thread.
 */
public class UploadTask extends AsyncTask<Void, Void, Boolean> {

    private DbxClientV2 dbxClient;
    private File file;
    private OnUpload onUpload;

    public UploadTask(DbxClientV2 dbxClient, File file, Context context, OnUpload onUpload) {
        this.dbxClient = dbxClient;
        this.file = file;
        this.onUpload = onUpload;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onUpload.onStart();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            InputStream inputStream = new FileInputStream(file);
            try {
                dbxClient.files().uploadBuilder("/" + file.getName())
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
            } finally {
                inputStream.close();
            }
            return true;
        } catch (Exception e) {
            Log.e("UploadTask", "Upload of " + file.getName() + " failed", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            onUpload.onOnSuccess();
        } else {
            onUpload.onOnError();
        }
    }

    public interface OnUpload {
        void onStart();

        void onOnError();

        void onOnSuccess();
    }
}
