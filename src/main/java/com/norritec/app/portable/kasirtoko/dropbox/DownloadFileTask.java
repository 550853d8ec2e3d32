/*
 * Fetches one Dropbox file in the background and writes it to the root of external storage.
 * doInBackground either returns the local file or stores the exception in mException.
 * onPostExecute picks the callback by whether mException was set, not by the returned value.
 */
package com.norritec.app.portable.kasirtoko.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads one Dropbox file to external storage under its own name and returns that local file.
 * The callback is called on the main thread with the file, or with the exception when it fails.
 */
public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    private DbxClientV2 mDbxClient;
    private Callback mCallback;
    private Exception mException;

    /**
     * The context is accepted but not kept.
     */
    public DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        FileMetadata metadata = params[0];
        try {
            // A file of the same name already there is overwritten, since FileOutputStream
            // truncates it.
            File file = new File(Environment.getExternalStorageDirectory(), metadata.getName());

            OutputStream outputStream = new FileOutputStream(file);
            try {
                // Asking for the revision from the metadata fetches the version that was listed.
                mDbxClient.files().download(metadata.getPathLower(), metadata.getRev())
                        .download(outputStream);
            } finally {
                // The stream is closed on success and on failure, before the file is returned or
                // the exception recorded.
                outputStream.close();
            }

            return file;
        } catch (Exception e) {
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }
}
