// Stand-in for com.google.android.gms.drive.query.Filter of the Google Play services Drive API (not
// served here). matches(Metadata) is the stand-in's own: the local folder applies the filter itself.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean matches(Metadata metadata);
}
