/*
 * Backs a list with an in-memory ArrayList of ListViewItem entries. add appends an item and
 * notifies observers so an attached list redraws, and getPositionFromValue maps a value back to a
 * row index. getView binds each row's icon, title and detail, hiding the icon and detail views
 * when they have nothing to show.
 */
package com.norritec.mymaterial.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritec.mymaterial.R;

import java.util.ArrayList;

/**
 * Adapter berisi ListViewItem, dipakai oleh dialog Select.
 */
public class ListViewAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<ListViewItem> mItems = new ArrayList<>();

    /**
     * Menyimpan context
     * @param context
     */
    public ListViewAdapter(Context context) {
        mContext = context;
    }

    /**
     * Menambah item
     * @param item
     */
    public void add(ListViewItem item) {
        mItems.add(item);
        // Without this notification an attached list would keep using the old count until
        // something else refreshed it.
        notifyDataSetChanged();
    }

    /**
     * Posisi item pertama yang value-nya sama dengan value, atau -1 jika tidak ada
     * @param value
     */
    public int getPositionFromValue(String value) {
        for (int i = 0; i < mItems.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null value matches the first item
            // whose value is null; duplicates resolve to the lowest index.
            if (TextUtils.equals(mItems.get(i).getValue(), value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled convertView is reused as is, so every field below, visibility included,
            // is set on each call; otherwise a reused row would keep the previous item's icon or
            // detail.
            view = LayoutInflater.from(mContext).inflate(R.layout.mymaterial_list_item, parent, false);
        }
        ListViewItem item = mItems.get(position);

        ImageView icon = (ImageView) view.findViewById(R.id.mymaterial_item_icon);
        icon.setImageDrawable(item.getIcon());
        icon.setVisibility(item.getIcon() != null ? View.VISIBLE : View.GONE);

        TextView title = (TextView) view.findViewById(R.id.mymaterial_item_title);
        title.setText(item.getTitle());

        TextView detail = (TextView) view.findViewById(R.id.mymaterial_item_detail);
        detail.setText(item.getDetail());
        detail.setVisibility(!TextUtils.isEmpty(item.getDetail()) ? View.VISIBLE : View.GONE);

        return view;
    }

}
