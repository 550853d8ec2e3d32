// Stand-in for com.google.android.gms.common.api.Scope of Google Play services (not served here): an
// OAuth scope that a GoogleApiClient asks for. The stand-in client has no account to ask.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
