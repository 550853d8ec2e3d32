package com.norritec.app.portable.kasirtoko.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists one Dropbox folder; the path is the execute argument ("" is the root). The callback is
 * called on the main thread with the listing, or with the exception when it fails.
 */
public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private DbxClientV2 mDbxClient;
    private Callback mCallback;
    private Exception mException;

    public ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            return mDbxClient.files().listFolder(params[0]);
        } catch (Exception e) {
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    public interface Callback {
        void onDataLoaded(ListFolderResult result);

        void onError(Exception e);
    }
}
