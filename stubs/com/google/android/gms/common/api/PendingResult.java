// Stand-in for com.google.android.gms.common.api.PendingResult of Google Play services (not served
// here). The Drive stand-in does its work when the call is made, so a PendingResult already holds
// its result: await() returns it at once, and setResultCallback delivers it on the main looper, as
// Play services does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
