// Stand-in for com.google.android.gms.ads.AdRequest (+ Builder) of Google Play services Ads (not
// served here). It carries nothing: no ad is requested.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
