// Stand-in for com.google.android.gms.drive.Drive of the Google Play services Drive API (not served
// here; the service itself is switched off). Drive.DriveApi is backed by a local folder, see
// LocalDrive.
package com.google.android.gms.drive;

public final class Drive {

    public static final DriveApi DriveApi = new LocalDrive();

    private Drive() {
    }
}
