// Stand-in for com.google.android.gms.drive.query.Filters of the Google Play services Drive API (not
// served here): eq is equality, contains is a substring test on the field's value.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

public class Filters {

    public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(metadata.get(field));
            }
        };
    }

    public static Filter contains(final SearchableMetadataField<String> field, final String value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                String fieldValue = metadata.get(field);
                return fieldValue != null && fieldValue.contains(value);
            }
        };
    }
}
