/*
 * Shows a product sales report as a list with one row per Cart, taken from a LinkedList that the
 * caller passes in and keeps sharing. Helper methods find, replace, remove and append carts by
 * their uxid, and then ask the list view to redraw. getView turns each cart into a row whose
 * columns depend on its product type. getCount and getItem read that same list, so the rows always
 * follow its current contents.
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

import java.util.LinkedList;

public class ReportProductAdapter extends ArrayAdapter<Cart> {

    private Context mContext;

    /**
     * The same list object the caller passed in and the superclass was given; every method here
     * changes it in place.
     */
    public LinkedList<Cart> cartList;
    /**
     * Layout resource inflated afresh for each row in getView.
     */
    int layoutListViewItem;

    public ReportProductAdapter(Context context, int textViewResourceId,
                                 LinkedList<Cart> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutListViewItem = textViewResourceId;
        cartList = objects;
    }

    /**
     * Walks from the end so that removing an entry never shifts one still waiting to be checked,
     * which means every cart with this uxid goes; the view is refreshed even when nothing matched.
     */
    public void delete(String uxid) {
        for (int i = cartList.size() - 1; i >= 0; i--) {
            Cart cartTemp = cartList.get(i);
            if (cartTemp.getUxid().equals(uxid)) {
                cartList.remove(cartTemp);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first cart with a matching uxid; with no match the list stays as it was,
     * but the view is still refreshed.
     */
    public void update(Cart cartIn) {
        for (int i = 0; i < cartList.size(); i++) {
            Cart cartTemp = cartList.get(i);
            if (cartTemp.getUxid().equals(cartIn.getUxid())) {
                cartList.set(i, cartIn);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan; each stored cart needs a non-null uxid, because equals is called on it.
     */
    public boolean exists(String uxid) {
        boolean result = false;
        for (int i = 0; i < cartList.size(); i++) {
            Cart cartTemp = cartList.get(i);
            if (cartTemp.getUxid().equals(uxid)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Gives the first match, or a new empty Cart when nothing matches, so callers never receive
     * null.
     */
    public Cart info(String uxid) {
        Cart result = new Cart();
        for (int i = 0; i < cartList.size(); i++) {
            Cart cartTemp = cartList.get(i);
            if (cartTemp.getUxid().equals(uxid)) {
                result = cartTemp;
                break;
            }
        }
        return result;
    }

    public void addList(LinkedList<Cart> newCartList) {
        for (int i = 0; i < newCartList.size(); i++) {
            Cart cartTemp = newCartList.get(i);
            // exists searches the list as it grows, so a uxid repeated inside newCartList is still
            // added only once.
            if (!exists(cartTemp.getUxid())) {
                cartList.add(cartTemp);
            }
        }
        // Refreshes whenever the input is non-empty, even if every cart in it was already present;
        // an empty input causes no redraw.
        if (newCartList.size() > 0 ) {
            notifyDataSetChanged();
        }
    }

    public Cart getFirstItem() {
        Cart cartTemp = null;
        if (getCount() > 0) {
            cartTemp = cartList.get(0);
        }
        return cartTemp;
    }

    /**
     * Returns null on an empty list instead of throwing; with three carts it reads index 2.
     */
    public Cart getLastItem() {
        Cart cartTemp = null;
        if (getCount() > 0) {
            cartTemp = cartList.get(getCount() - 1);
        }
        return cartTemp;
    }

    /**
     * Prepends without notifyDataSetChanged, so the new cart appears only after a later refresh.
     */
    public void addFirst(Cart cartTemp) {
        this.cartList.addFirst(cartTemp);
    }

    @Override
    public int getCount() {
        return cartList.size();
    }

    public Cart getItem(int position) {
        return cartList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever carts are inserted or removed before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cart cartTemp = cartList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused; each call inflates a new row from layoutListViewItem.
        View rowView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber   = (TextView) rowView.findViewById(R.id.txtNumber);
        TextView txtName     = (TextView) rowView.findViewById(R.id.txtName);
        TextView txtAmount   = (TextView) rowView.findViewById(R.id.txtAmount);
        TextView txtTotal    = (TextView) rowView.findViewById(R.id.txtTotal);

        // Rows typed SHIPPING, OTHER or TAX leave number and amount blank and show only name and
        // sale value; getProductType must not be null.
        if (cartTemp.getProductType().equals("SHIPPING") ||
                cartTemp.getProductType().equals("OTHER") ||
                cartTemp.getProductType().equals("TAX")
                ) {
            txtNumber.setText("");
            txtName.setText(cartTemp.getProductName());
            // A TextView set to marquee ellipsizing scrolls a long name only while it is selected.
            txtName.setSelected(true);
            txtAmount.setText("");
            txtTotal.setText(StringFunc.toStrUSD(cartTemp.getSaleValue()));
        }else {
            // The number is position plus one and counts charge rows too, so a product that
            // follows a TAX row at position 2 shows 4.
            txtNumber.setText(String.valueOf(position + 1));
            txtName.setText(cartTemp.getProductName());
            txtName.setSelected(true);
            txtAmount.setText(StringFunc.toStr(cartTemp.getAmount(), 2));
            txtTotal.setText(StringFunc.toStrUSD(cartTemp.getSaleValue()));
        }

        return rowView;
    }
}
