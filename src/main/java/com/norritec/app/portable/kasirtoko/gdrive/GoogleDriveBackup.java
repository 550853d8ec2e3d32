/*
 * Starts a Drive backup screen and reports its result through a callback. open registers a
 * broadcast receiver for BROADCAST_ACTION_BACKUP, stores the callback and launches
 * GoogleDriveBackupWithResultActivity. The first matching broadcast passes its "message" extra to
 * that callback, and then the receiver unregisters itself.
 */
package com.norritec.app.portable.kasirtoko.gdrive;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class GoogleDriveBackup {
    Context mContext;
    OnBackup mOnBackup;
    public GoogleDriveBackup(Context context) {
        this.mContext = context;
    }
    public interface OnBackup {
        void onComplete(String result);
    }
    public static final String BROADCAST_ACTION_BACKUP = "com.norritec.drive.backup";

    /**
     * Unregisters itself after the first result, so later broadcasts reach no callback until open
     * is called again.
     */
    private final GoogleDriveBackupReceiver googleDriveBackupReceiver = new GoogleDriveBackupReceiver() {
        @Override
        public void onResult(String result) {
            if(mOnBackup != null) {
                mOnBackup.onComplete(result);
            }
            try {
                mContext.unregisterReceiver(googleDriveBackupReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    };

    public void open(OnBackup onBackup){
        // This clears a registration left by an earlier open, so receivers don't stack. Android
        // throws IllegalArgumentException when the receiver isn't registered, which is ignored
        // here.
        try {
            mContext.unregisterReceiver(googleDriveBackupReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // Replaces any earlier callback, so only the callback from the latest open receives the
        // result.
        this.mOnBackup = onBackup;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION_BACKUP);
        mContext.registerReceiver(googleDriveBackupReceiver, intentFilter);
        Intent intent = new Intent(mContext, GoogleDriveBackupWithResultActivity.class);
        mContext.startActivity(intent);
    }
}
