/*
 * Backs a selectable list of past cart entries, each row showing the entry's timestamp as a
 * date-time and its product sale price. The adapter keeps the caller's LinkedList as cartList, so
 * delete, update, addList and addFirst edit that same list. Lookups compare uxid values with a
 * linear scan, so each stored Cart needs a non-null uxid.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class SellCartHistorySelectAdapter extends ArrayAdapter<Cart> {

    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Cart> cartList;

    public SellCartHistorySelectAdapter(Context c, int layoutListViewItem, LinkedList<Cart> l) {
        super(c, layoutListViewItem, l);
        mContext = c;
        this.layoutListViewItem = layoutListViewItem;
        cartList = l;
    }

    /**
     * Removes every entry with this uxid, advancing i only when nothing was removed, since a
     * removal shifts later elements down. remove(sell) deletes the first element equal to sell.
     */
    public void delete(String id) {
        int i = 0;
        while (i<cartList.size()) {
            Cart sell = cartList.get(i);
            if (sell.getUxid().equals(id)) {
                cartList.remove(sell);
            } else {
                i++;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the first match only and notifies even when nothing matched.
     */
    public void update(Cart sell) {
        int i = 0;
        while (i<cartList.size()) {
            Cart temp = cartList.get(i);
            if (temp.getUxid().equals(sell.getUxid())) {
                cartList.set(i, sell);
                break;
            }
            i++;
        }

        notifyDataSetChanged();
    }

    public boolean exists(String id) {
        boolean found = false;
        int i = 0;
        while (i<cartList.size()) {
            Cart sell = cartList.get(i);
            if (sell.getUxid().equals(id)) {
                found = true;
                break;
            }
            i++;
        }

        return found;
    }

    /**
     * Falls back to a new empty Cart when no entry has this id, so the result is never null.
     */
    public Cart info(String id) {
        Cart info = new Cart();
        int i = 0;
        while (i<cartList.size()) {
            Cart sell = cartList.get(i);
            if (sell.getUxid().equals(id)) {
                info = sell;
                break;
            }
            i++;
        }

        return info;
    }

    /**
     * Skips ids already in cartList, including repeats within l after their first copy. Notifies
     * whenever l is non-empty.
     */
    public void addList(LinkedList<Cart> l) {
        for(int i=0;i<l.size();i++) {
            Cart product = l.get(i);
            if (!exists(product.getUxid())) {
                cartList.add(product);
            }
        }

        if (l.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * No notifyDataSetChanged here; the view updates only after a later notify.
     */
    public void addFirst(Cart item) {
        cartList.addFirst(item);
    }

    public int getCount() {
        return cartList.size();
    }

    public Cart getItem(int position) {
        return cartList.get(position);
    }

    /**
     * The id is the position itself, so it shifts when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return postCard(position, convertView, parent);
    }

    /**
     * A fresh row is inflated on every call, ignoring convertView, and only the name and value
     * fields are filled.
     */
    private View postCard(int position, View convertView, ViewGroup parent) {
        Cart m_item = cartList.get(position);


        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtValue = (TextView) view.findViewById(R.id.txtValue);

        txtName.setText(TimeFunc.getDateTime(m_item.getTimestamp()));
        txtName.setSelected(true);
        txtValue.setText(StringFunc.toStrUSD(m_item.getProductSalePrice()));

        return view;
    }
}
