package com.norritec.app.portable.kasirtoko.purchase;

/**
 * Outcome of an in-app billing operation: a response code (0 is success; the billing service's
 * codes are positive, the helper's own are negative) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }
}
