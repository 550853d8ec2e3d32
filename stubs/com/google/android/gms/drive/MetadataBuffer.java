// Stand-in for com.google.android.gms.drive.MetadataBuffer of the Google Play services Drive API
// (not served here): the Metadata rows of one query, in creation order. release() empties it.
package com.google.android.gms.drive;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class MetadataBuffer implements DataBuffer<Metadata> {

    private final List<Metadata> mRows;

    MetadataBuffer(List<Metadata> rows) {
        mRows = rows;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Metadata get(int position) {
        return mRows.get(position);
    }

    @Override
    public void release() {
        mRows.clear();
    }
}
