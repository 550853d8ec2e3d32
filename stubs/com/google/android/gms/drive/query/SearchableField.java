// Stand-in for com.google.android.gms.drive.query.SearchableField of the Google Play services Drive
// API (not served here): the two fields the queries filter on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

public class SearchableField {

    public static final SearchableMetadataField<String> TITLE = new SearchableMetadataField<String>() {
        @Override
        public String getName() {
            return "title";
        }
    };

    public static final SearchableMetadataField<String> MIME_TYPE = new SearchableMetadataField<String>() {
        @Override
        public String getName() {
            return "mimeType";
        }
    };
}
