// Stand-in for com.google.android.gms.drive.Metadata of the Google Play services Drive API (not
// served here): title, mime type, size and creation time of a file or folder of the stand-in's
// local folder. get(field) is what query filters read.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

import java.util.Date;

public class Metadata {

    private final DriveId mDriveId;
    private final String mTitle;
    private final String mMimeType;
    private final long mFileSize;
    private final Date mCreatedDate;

    Metadata(DriveId driveId, String title, String mimeType, long fileSize, Date createdDate) {
        mDriveId = driveId;
        mTitle = title;
        mMimeType = mimeType;
        mFileSize = fileSize;
        mCreatedDate = createdDate;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(SearchableMetadataField<T> field) {
        if ("title".equals(field.getName())) return (T) mTitle;
        if ("mimeType".equals(field.getName())) return (T) mMimeType;
        return null;
    }
}
