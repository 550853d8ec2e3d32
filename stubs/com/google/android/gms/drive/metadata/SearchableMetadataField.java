// Stand-in for com.google.android.gms.drive.metadata.SearchableMetadataField of the Google Play
// services Drive API (not served here): a metadata field, by name, that a query can filter on.
package com.google.android.gms.drive.metadata;

public interface SearchableMetadataField<T> {
    String getName();
}
