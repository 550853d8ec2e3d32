/*
 * Builds an AppMessage from the type, name and value extras of each local broadcast sent with
 * AppMessageSender's action, then passes it to the callback given to open. Only one registration
 * is held at a time, in mReceiver, and close undoes it so the broadcast manager stops delivering
 * to that receiver.
 */
package com.norritec.mybroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Listens for the AppMessages sent by AppMessageSender and hands each one to OnMessage on the main
 * thread. open() registers the listener, close() unregisters it.
 */
public class AppMessageReceiver {

    private Context mContext;
    private BroadcastReceiver mReceiver;

    public AppMessageReceiver(Context context) {
        this.mContext = context;
    }

    public void open(final OnMessage onMessage) {
        // Closing first means a second open replaces the earlier listener instead of leaving both
        // registered, so each message then reaches only the newest callback.
        close();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppMessage appMessage = new AppMessage();
                appMessage.setType(intent.getStringExtra(AppMessageSender.EXTRA_TYPE));
                appMessage.setName(intent.getStringExtra(AppMessageSender.EXTRA_NAME));
                appMessage.setValue(intent.getStringExtra(AppMessageSender.EXTRA_VALUE));
                onMessage.OnMessage(appMessage);
            }
        };
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mReceiver, new IntentFilter(AppMessageSender.ACTION));
    }

    public void close() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            // Clearing the field makes a repeated close, or the close inside open, do nothing.
            mReceiver = null;
        }
    }
}
