// Stand-in for com.google.android.gms.common.api.Api of Google Play services (not served here): the
// token of an API that a GoogleApiClient is built with. The stand-in client needs none.
package com.google.android.gms.common.api;

public final class Api {
}
