/*
 * Turns SessionDataSource into single-call operations on per-client values keyed by IP address and
 * name. Each method opens a fresh data source, does one query or write, and closes it, so no
 * connection is held between calls.
 */
package com.norritec.app.portable.kasirtoko.server;

import android.content.Context;

public class Session {

    Context mContext;

    public Session(Context context) {
        mContext = context;
    }

    /**
     * Returns an empty string, not null, when no value is stored for this address and name.
     */
    public String getSession(String ipAddr, String name) {
        String result;
        SessionDataSource sessionDataSource = new SessionDataSource(mContext);
        sessionDataSource.open();
        result = sessionDataSource.get(ipAddr, name);
        sessionDataSource.close();
        return result;
    }

    public void saveSession(String ipAddr, String name, String value) {
        SessionDataSource sessionDataSource = new SessionDataSource(mContext);
        sessionDataSource.open();
        sessionDataSource.save(ipAddr, name, value);
        sessionDataSource.close();
    }

    public void clear(String ipAddr) {
        SessionDataSource sessionDataSource = new SessionDataSource(mContext);
        sessionDataSource.open();
        sessionDataSource.clear(ipAddr);
        sessionDataSource.close();
    }

    /**
     * Deletes every client's rows, whereas clear() removes only one address.
     */
    public void destroy() {
        SessionDataSource sessionDataSource = new SessionDataSource(mContext);
        sessionDataSource.open();
        sessionDataSource.empty();
        sessionDataSource.close();
    }
}
