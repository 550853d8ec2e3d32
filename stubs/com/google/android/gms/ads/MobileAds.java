// Stand-in for com.google.android.gms.ads.MobileAds of Google Play services Ads (not served here).
// There is no ads SDK to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
