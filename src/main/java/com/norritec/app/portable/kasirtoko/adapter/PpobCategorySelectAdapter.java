/*
 * Shows category strings in a list view, editing in place the LinkedList the caller passes in and
 * comparing entries by string equality. delete and addList notify the view after changing the
 * list; addFirst does not, so its row appears only after a later notification. getView inflates
 * each row anew and puts the text into a TextView that is selected so it can scroll.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;

import java.util.LinkedList;

public class PpobCategorySelectAdapter extends ArrayAdapter<String> {

    private Context mContext;
    int layoutListViewItem;
    public LinkedList<String> categoryList;

    public PpobCategorySelectAdapter(Context context, int resource, LinkedList<String> objects) {
        super(context, resource, objects);
        mContext = context;
        layoutListViewItem = resource;
        categoryList = objects;
    }

    /**
     * Removes every equal entry. remove(item) drops the first equal element, which is the one at
     * index i because every earlier element was already tested and kept; i-- then rechecks the
     * element that slid into i. Stored entries must be non-null.
     */
    public void delete(String category) {
        for (int i=0; i<categoryList.size(); i++) {
            String item = categoryList.get(i);
            if (item.equals(category)) {
                categoryList.remove(item);
                i--;
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean exists(String category) {
        boolean exisitng = false;
        for (int i=0; i<categoryList.size(); i++) {
            if (categoryList.get(i).equals(category)) {
                exisitng = true;
                break;
            }
        }
        return exisitng;
    }

    /**
     * Appends only strings that are not yet present, so repeats inside new_items are added once.
     * The view is notified whenever new_items is non-empty, even if nothing was added.
     */
    public void addList(LinkedList<String> new_items) {
        for (int i=0; i<new_items.size(); i++) {
            String item = new_items.get(i);
            if (!exists(item)) {
                categoryList.add(item);
            }
        }
        if (new_items.size()>0) {
            this.notifyDataSetChanged();
        }
    }

    public void addFirst(String item) {
        categoryList.addFirst(item);
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public String getItem(int position) {
        return categoryList.get(position);
    }

    /**
     * Ids are positions, so they shift when entries before them are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String category = categoryList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
        txtName.setText(category);
        txtName.setSelected(true);
        return convertView;
    }
}
