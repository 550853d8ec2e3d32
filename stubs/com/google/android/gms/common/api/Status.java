// Stand-in for com.google.android.gms.common.api.Status of Google Play services (not served here).
// A status code of 0 or less is a success, as in Play services.
package com.google.android.gms.common.api;

public class Status implements Result {

    public static final Status RESULT_SUCCESS = new Status(0);
    public static final Status RESULT_INTERNAL_ERROR = new Status(8);

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
