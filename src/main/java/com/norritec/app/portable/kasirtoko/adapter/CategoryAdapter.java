/*
 * Feeds a list view with Category rows, one per list entry, each showing the category name.
 * delete, update and exists walk the list from the start and match entries by uxid with equals, so
 * every entry needs a non-null uxid; delete and update then call notifyDataSetChanged so the view
 * redraws from the changed list.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Category;

import java.util.LinkedList;

/**
 * Wraps the caller's LinkedList without copying it. The same list is handed to ArrayAdapter and
 * kept here, so whatever categoryList holds is what the list view shows.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {
    public LinkedList<Category> categoryList;
    private Context mContext;
    /**
     * Layout resource inflated for each row; it must hold a TextView with id txtName.
     */
    int layoutListViewItem;

    public CategoryAdapter(Context mContext, int layoutListViewItem, LinkedList<Category> categoryList) {
        super(mContext, layoutListViewItem, categoryList);
        this.mContext = mContext;
        this.layoutListViewItem = layoutListViewItem;
        this.categoryList = categoryList;
    }

    /**
     * Removes the first entry with a matching uxid.
     */
    public void delete(String uxid) {
        for(int i=0;i<categoryList.size();i++) {
            if (categoryList.get(i).getUxid().equals(uxid)){
                categoryList.remove(i);
                break;
            }
        }
        this.notifyDataSetChanged();
    }
    /**
     * Replaces the first entry whose uxid equals category's uxid; when none matches the list is
     * left as it is, though the view is still notified.
     */
    public void update(Category category){
        for(int i=0;i<categoryList.size();i++) {
            if (categoryList.get(i).getUxid().equals(category.getUxid())){
                categoryList.set(i,category);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Stops at the first match; an empty list gives false.
     */
    public boolean exists(String uxid) {
        boolean isexist = false;
        for(int i=0;i<categoryList.size();i++) {
            Category category = categoryList.get(i);
            if (category.getUxid().equals(uxid)){
                isexist = true;
                break;
            }
        }
        return isexist;
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public Category getItem(int i) {
        return categoryList.get(i);
    }

    /**
     * The id is the row position, so after a delete the same id can name a different category.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Category category = categoryList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row; convertView is not reused.
        View vCell = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtName = (TextView) vCell.findViewById(R.id.txtName);

        txtName.setText(category.getName());
        txtName.setSelected(true);
        return vCell;
    }


}
