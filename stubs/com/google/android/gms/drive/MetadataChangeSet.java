// Stand-in for com.google.android.gms.drive.MetadataChangeSet (+ Builder) of the Google Play
// services Drive API (not served here): title and mime type of a file or folder to create.
package com.google.android.gms.drive;

public final class MetadataChangeSet {

    final String mTitle;
    final String mMimeType;

    private MetadataChangeSet(String title, String mimeType) {
        mTitle = title;
        mMimeType = mimeType;
    }

    public static class Builder {

        private String mTitle;
        private String mMimeType;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mTitle, mMimeType);
        }
    }
}
