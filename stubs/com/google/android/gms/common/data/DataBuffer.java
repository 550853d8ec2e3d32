// Stand-in for com.google.android.gms.common.data.DataBuffer of Google Play services (not served
// here): a list of results (MetadataBuffer) that DataBufferAdapter shows.
package com.google.android.gms.common.data;

public interface DataBuffer<T> {
    int getCount();
    T get(int position);
    void release();
}
