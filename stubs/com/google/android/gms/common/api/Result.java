// Stand-in for com.google.android.gms.common.api.Result of Google Play services (not served here):
// what every Drive stand-in result has.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
