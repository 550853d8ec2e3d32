/*
 * Filters broadcasts to the backup action and passes the "message" string extra to the subclass's
 * onResult; null intents and other actions are ignored.
 */
package com.norritec.app.portable.kasirtoko.gdrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GoogleDriveBackupReceiver extends BroadcastReceiver {

    public abstract void onResult(String result);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && GoogleDriveBackup.BROADCAST_ACTION_BACKUP.equals(intent.getAction())) {
            onResult(intent.getStringExtra("message"));
        }
    }
}
