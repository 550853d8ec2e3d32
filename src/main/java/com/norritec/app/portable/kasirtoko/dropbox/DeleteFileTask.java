package com.norritec.app.portable.kasirtoko.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

/**
 * Deletes one Dropbox file. The callback is called on the main thread when the file is gone, or
 * with the exception when the delete fails.
 */
public class DeleteFileTask extends AsyncTask<FileMetadata, Void, Boolean> {

    private DbxClientV2 mDbxClient;
    private Callback mCallback;
    private Exception mException;

    public DeleteFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(FileMetadata... params) {
        try {
            mDbxClient.files().deleteV2(params[0].getPathLower());
            return true;
        } catch (Exception e) {
            mException = e;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDeleteComplete();
        }
    }

    public interface Callback {
        void onDeleteComplete();

        void onError(Exception e);
    }
}
