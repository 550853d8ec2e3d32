package com.norritec.mybroadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends an AppMessage as a local (in-process) broadcast. Every open AppMessageReceiver of the app
 * gets it on the main thread. send() may be called from any thread.
 */
public class AppMessageSender {

    static final String ACTION = "com.norritec.mybroadcast.APP_MESSAGE";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_VALUE = "value";

    private Context mContext;

    public AppMessageSender(Context context) {
        this.mContext = context;
    }

    public void send(AppMessage appMessage) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_TYPE, appMessage.getType());
        intent.putExtra(EXTRA_NAME, appMessage.getName());
        intent.putExtra(EXTRA_VALUE, appMessage.getValue());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
