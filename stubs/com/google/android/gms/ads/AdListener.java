// Stand-in for com.google.android.gms.ads.AdListener of Google Play services Ads (not served here).
// No ad ever loads or shows, so the stand-in never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
