// Stand-in for com.google.android.gms.drive.DriveId of the Google Play services Drive API (not
// served here). It names a file or folder of the stand-in's local folder by its path; toString()
// and decodeFromString(String) turn it into "DriveId:<path>" and back.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    private static final String PREFIX = "DriveId:";

    private final File mFile;

    DriveId(File file) {
        mFile = file;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(new File(encoded.substring(PREFIX.length())));
    }

    public DriveFile asDriveFile() {
        return new LocalDrive.Resource(mFile);
    }

    public DriveFolder asDriveFolder() {
        return new LocalDrive.Resource(mFile);
    }

    @Override
    public String toString() {
        return PREFIX + mFile.getAbsolutePath();
    }
}
