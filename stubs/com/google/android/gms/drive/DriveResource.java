// Stand-in for com.google.android.gms.drive.DriveResource of the Google Play services Drive API
// (not served here): a file or folder in the stand-in's local folder (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DriveResource {
    PendingResult<Status> delete(GoogleApiClient apiClient);
}
