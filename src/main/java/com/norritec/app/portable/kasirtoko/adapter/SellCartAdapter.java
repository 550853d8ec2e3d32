/*
 * Backs a list view of cart lines stored in the LinkedList the caller passes in, kept as cartList,
 * so delete, update, addList and addFirst change the caller's list too. Lookups match entries by
 * uxid with a linear scan, so every stored Cart needs a non-null uxid. getCount and getItem read
 * cartList directly. getView inflates and fills one row per line, and treats shipping, discount
 * and tax lines differently from product lines.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class SellCartAdapter extends ArrayAdapter<Cart> {

    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Cart> cartList;

    public SellCartAdapter(Context c, int layoutListViewItem, LinkedList<Cart> l) {
        super(c, layoutListViewItem, l);
        mContext = c;
        this.layoutListViewItem = layoutListViewItem;
        cartList = l;
    }

    /**
     * Removes every entry with this uxid. The index only advances when nothing was removed,
     * because a removal shifts the next element into slot i. For ids [a, b, b, c] and "b", i stays
     * at 1 for two removals and the result is [a, c].
     */
    public void delete(String id) {
        int i = 0;
        while (i<cartList.size()) {
            Cart sell = cartList.get(i);
            if (sell.getUxid().equals(id)) {
                cartList.remove(i);
            } else {
                i++;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first entry whose uxid matches. When none matches, the list is unchanged
     * but the view is still notified.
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
     * Returns the matching entry, or a new empty Cart when the id is absent, so callers never get
     * null.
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
     * Appends items whose uxid is not yet present. Each appended item is seen by the next exists
     * call, so a duplicate inside l is also dropped after its first copy. The view is notified
     * whenever l is non-empty, even if nothing was added.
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
     * Returns null on an empty list.
     */
    public Cart getFirstItem() {
        Cart item = null;
        if (getCount() > 0) {
            item = cartList.get(0);
        }
        return item;
    }

    public Cart getLastItem() {
        Cart item = null;
        if (getCount() > 0) {
            item = cartList.get(getCount() - 1);
        }
        return item;
    }

    /**
     * Does not call notifyDataSetChanged, so the view shows the new head only after a later
     * notify.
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
     * The id is just the position, so it changes when items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return postCard(position, convertView, parent);
    }

    /**
     * Inflates a new row on every call; convertView is not reused.
     */
    private View postCard(int position, View convertView, ViewGroup parent) {
        Cart m_item = cartList.get(position);


        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber = (TextView) view.findViewById(R.id.txtNumber);
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtAmount = (TextView) view.findViewById(R.id.txtAmount);
        TextView txtTotal = (TextView) view.findViewById(R.id.txtTotal);

        // Shipping, discount and tax lines show only their name and total, with no row number or
        // quantity.
        if (m_item.getProductType().equals("SHIPPING") || m_item.getProductType().equals("DISCOUNT") || m_item.getProductType().equals("TAX")) {
            txtNumber.setText("");
            txtName.setText(m_item.getProductName());
            txtName.setSelected(true);
            txtAmount.setText("");
            txtTotal.setText(StringFunc.toStrUSD(m_item.getSaleValue()));
        } else {
            // The number is position+1 across all rows, adjustment lines included, so a product
            // after one tax line at index 0 shows 2.
            txtNumber.setText(String.valueOf(position + 1));

            String _note = "";
            if (!TextUtils.isEmpty(m_item.getNote())) _note = " " + m_item.getNote();

            String _discountInfo = "";
            if (!TextUtils.isEmpty(m_item.getDiscountInfo())) _discountInfo = " " + m_item.getDiscountInfo();

            // Note and discount info are appended only when non-empty, each after one space: name
            // "Tea", note "hot" and empty discount info give "Tea hot".
            txtName.setText(m_item.getProductName() + _note + _discountInfo);
            txtName.setSelected(true);
            txtAmount.setText(StringFunc.toStr(m_item.getAmount(), 2));
            txtTotal.setText(StringFunc.toStrUSD(m_item.getSaleValue()));
        }
        return view;
    }
}
