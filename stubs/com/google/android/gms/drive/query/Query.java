// Stand-in for com.google.android.gms.drive.query.Query (+ Builder) of the Google Play services
// Drive API (not served here). getFilter() matches what every added filter matches.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final List<Filter> mFilters;

    private Query(List<Filter> filters) {
        mFilters = filters;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                for (Filter filter : mFilters) {
                    if (!filter.matches(metadata)) return false;
                }
                return true;
            }
        };
    }

    public static class Builder {

        private final List<Filter> mFilters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            mFilters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<>(mFilters));
        }
    }
}
