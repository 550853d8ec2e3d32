// Stand-in for com.google.android.gms.drive.widget.DataBufferAdapter of the Google Play services
// Drive API (not served here): a list adapter over the rows of the appended DataBuffers. The
// subclass makes the row views (getView), so the layout resource is not used here.
package com.google.android.gms.drive.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBufferAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final List<DataBuffer<T>> mDataBuffers = new ArrayList<>();

    public DataBufferAdapter(Context context, int resource) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void append(DataBuffer<T> buffer) {
        mDataBuffers.add(buffer);
        notifyDataSetChanged();
    }

    /**
     * Releases every appended buffer and empties the list.
     */
    public void clear() {
        for (DataBuffer<T> buffer : mDataBuffers) {
            buffer.release();
        }
        mDataBuffers.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (DataBuffer<T> buffer : mDataBuffers) {
            count += buffer.getCount();
        }
        return count;
    }

    @Override
    public T getItem(int position) {
        int offset = position;
        for (DataBuffer<T> buffer : mDataBuffers) {
            if (offset < buffer.getCount()) return buffer.get(offset);
            offset -= buffer.getCount();
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
