/*
 * Backs a list of store categories, each row showing just the category name. The caller's
 * LinkedList is kept as storeCategoryList, so delete, update, addList and addFirst change it in
 * place. Lookups compare uxid values with a linear scan, so every stored category needs a non-null
 * uxid.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.StoreCategory;

import java.util.LinkedList;

public class StoreCategoryAdapter extends ArrayAdapter<StoreCategory>{

    private Context mContext;
    int layoutListViewItem;
    public LinkedList<StoreCategory> storeCategoryList;

    public StoreCategoryAdapter(Context c, int layoutListViewItem, LinkedList<StoreCategory> l) {
        super(c, layoutListViewItem, l);
        mContext = c;
        this.layoutListViewItem = layoutListViewItem;
        storeCategoryList = l;
    }

    /**
     * Removes every category with this uxid. i only advances when nothing was removed, since a
     * removal shifts the next element into slot i.
     */
    public void delete(String id) {
        int i = 0;
        while (i<storeCategoryList.size()) {
            StoreCategory storeCategory = storeCategoryList.get(i);
            if (storeCategory.getUxid().equals(id)) {
                storeCategoryList.remove(storeCategory);
            } else {
                i++;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first matching category and notifies even if none matched.
     */
    public void update(StoreCategory storeCategory) {
        int i = 0;
        while (i<storeCategoryList.size()) {
            StoreCategory temp = storeCategoryList.get(i);
            if (temp.getUxid().equals(storeCategory.getUxid())) {
                storeCategoryList.set(i, storeCategory);
                break;
            }
            i++;
        }

        notifyDataSetChanged();
    }

    public boolean exists(String id) {
        boolean found = false;
        int i = 0;
        while (i<storeCategoryList.size()) {
            StoreCategory storeCategory = storeCategoryList.get(i);
            if (storeCategory.getUxid().equals(id)) {
                found = true;
                break;
            }
            i++;
        }

        return found;
    }

    /**
     * Returns a new empty StoreCategory rather than null when the id is absent.
     */
    public StoreCategory info(String id) {
        StoreCategory info = new StoreCategory();
        int i = 0;
        while (i<storeCategoryList.size()) {
            StoreCategory storeCategory = storeCategoryList.get(i);
            if (storeCategory.getUxid().equals(id)) {
                info = storeCategory;
                break;
            }
            i++;
        }

        return info;
    }

    /**
     * Adds categories whose uxid is not yet listed, so a repeat within l is kept only once.
     * Notifies whenever l is non-empty, even if all were skipped.
     */
    public void addList(LinkedList<StoreCategory> l) {
        for(int i=0;i<l.size();i++) {
            StoreCategory product = l.get(i);
            if (!exists(product.getUxid())) {
                storeCategoryList.add(product);
            }
        }

        if (l.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Does not notify the view, so the new first category appears only after a later notify.
     */
    public void addFirst(StoreCategory item) {
        storeCategoryList.addFirst(item);
    }

    public int getCount() {
        return storeCategoryList.size();
    }

    public StoreCategory getItem(int position) {
        return storeCategoryList.get(position);
    }

    /**
     * The id is the position, so it shifts when categories are added or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return postCard(position, convertView, parent);
    }

    /**
     * A new row is inflated on every call; convertView is not reused.
     */
    private View postCard(int position, View convertView, ViewGroup parent) {
        StoreCategory m_item = storeCategoryList.get(position);


        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) view.findViewById(R.id.txtName);

        txtName.setText(m_item.getName());
        txtName.setSelected(true);

        return view;
    }
}
