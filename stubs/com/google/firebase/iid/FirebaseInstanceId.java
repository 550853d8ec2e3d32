// Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase (not served here). There is
// no messaging service, so no token is ever issued: getToken() returns null, as the real one does
// before a token exists.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return null;
    }
}
