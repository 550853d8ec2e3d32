/*
 * Lists the products of a purchase report, with one row per Cart, from a LinkedList that the
 * caller shares with this adapter. Carts are looked up, replaced, removed and appended by uxid,
 * and each change asks the list view to redraw. getView sets the row columns by product type and
 * shows the base value for ordinary products. getCount and getItem both read the shared list
 * directly.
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

public class ReportProductBuyAdapter extends ArrayAdapter<Cart> {

    private Context mContext;

    /**
     * The caller's list, also handed to the superclass; the edits below change it in place.
     */
    public LinkedList<Cart> cartList;
    /**
     * Row layout resource id used by getView.
     */
    int layoutListViewItem;

    public ReportProductBuyAdapter(Context context, int textViewResourceId,
                                 LinkedList<Cart> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutListViewItem = textViewResourceId;
        cartList = objects;
    }

    public void delete(String uxid) {
        // Scans forward; after remove(i) the next cart moves into slot i, so i-- checks it again.
        // With [A, B, C], where B and C match, B is removed at i=1, i drops to 0, and C is then
        // found at 1.
        for (int i = 0; i < cartList.size(); i++) {
            Cart cartTemp = cartList.get(i);
            if (cartTemp.getUxid().equals(uxid)) {
                cartList.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the first cart with the same uxid is swapped; the redraw happens whether or not one was
     * found.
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
     * Each stored cart's uxid must be non-null, since equals is called on it.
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
     * Never null: when no cart matches, a blank Cart comes back.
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
            // Checking the list as it grows keeps duplicates inside newCartList from being added
            // twice.
            if (!exists(cartTemp.getUxid())) {
                cartList.add(cartTemp);
            }
        }
        // An empty input skips the redraw; a non-empty one redraws even if it added nothing.
        if (newCartList.size() > 0 ) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null rather than throwing when the list is empty.
     */
    public Cart getFirstItem() {
        Cart cartTemp = null;
        if (getCount() > 0) {
            cartTemp = cartList.get(0);
        }
        return cartTemp;
    }

    public Cart getLastItem() {
        Cart cartTemp = null;
        if (getCount() > 0) {
            cartTemp = cartList.get(getCount() - 1);
        }
        return cartTemp;
    }

    /**
     * No notifyDataSetChanged here, so the view stays stale until another call refreshes it.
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
        // Position doubles as the id, so ids are not stable across inserts and removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cart cartTemp = cartList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored; a fresh row is inflated each time.
        View rowView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber   = (TextView) rowView.findViewById(R.id.txtNumber);
        TextView txtName     = (TextView) rowView.findViewById(R.id.txtName);
        TextView txtAmount   = (TextView) rowView.findViewById(R.id.txtAmount);
        TextView txtTotal    = (TextView) rowView.findViewById(R.id.txtTotal);

        // SHIPPING, OTHER and TAX rows show only name and sale value, with number and amount left
        // blank.
        if (cartTemp.getProductType().equals("SHIPPING") ||
                cartTemp.getProductType().equals("OTHER") ||
                cartTemp.getProductType().equals("TAX")
                ) {
            txtNumber.setText("");
            txtName.setText(cartTemp.getProductName());
            txtName.setSelected(true);
            txtAmount.setText("");
            txtTotal.setText(StringFunc.toStrUSD(cartTemp.getSaleValue()));
        }else {
            // The position is shown 1-based and includes charge rows in the count.
            txtNumber.setText(String.valueOf(position + 1));
            txtName.setText(cartTemp.getProductName());
            txtName.setSelected(true);
            txtAmount.setText(StringFunc.toStr(cartTemp.getAmount(), 2));
            // Ordinary product rows total their base value, while charge rows above use the sale
            // value.
            txtTotal.setText(StringFunc.toStrUSD(cartTemp.getBaseValue()));
        }

        return rowView;
    }
}
