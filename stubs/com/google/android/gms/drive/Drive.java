// Stand-in for com.google.android.gms.drive.Drive of the Google Play services Drive API (not served
// here; the service itself is switched off). Drive.DriveApi is backed by a local folder, see
// LocalDrive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new LocalDrive();

    private Drive() {
    }
}
