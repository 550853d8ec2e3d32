package com.norritec.app.portable.kasirtoko.server;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

/**
 * Started by MainActivity. When the user swipes the app away from the recent list, it clears what
 * MainActivity's exit would clear: the active chat room, the PC access flag and the server status,
 * and it removes the "Akses Via Laptop" notification. The HTTP server lives in MainActivity, out of
 * reach here, so it then ends the process, which closes the server's socket with it.
 */
public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppSettings appSettings = new AppSettings(this);
        appSettings.saveString("chat_room_uxid_active", "");
        appSettings.saveBoolean("AKSES_PC", false);
        appSettings.saveBoolean("server_status", false);

        // Same notification id as MainActivity's showNotification / removeNotification.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(StringFunc.textToInt("notifyAksesPc"));

        stopSelf();
        Process.killProcess(Process.myPid());
    }
}
