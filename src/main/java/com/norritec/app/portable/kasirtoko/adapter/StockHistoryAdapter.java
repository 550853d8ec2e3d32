/*
 * Backs a stock movement history list built from Cart records. Each row shows a running number,
 * the record's date-time with an optional counterparty name, and a signed amount. The caller's
 * LinkedList is kept as cartList, so delete, update, addList and addFirst modify it in place, and
 * lookups compare uxid values linearly. getView styles each row from the record's type: SELL, RBUY
 * and MINUS show a minus sign, and BUY, RSELL and PLUS a plus sign, each with its own colour and
 * text style.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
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

public class StockHistoryAdapter extends ArrayAdapter<Cart> {

    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Cart> cartList;

    public StockHistoryAdapter(Context c, int layoutListViewItem, LinkedList<Cart> l) {
        super(c, layoutListViewItem, l);
        mContext = c;
        this.layoutListViewItem = layoutListViewItem;
        cartList = l;
    }

    /**
     * Removes every record with this uxid. i stays put after a removal, since the following
     * element shifts into slot i.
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
     * Replaces the first match only and still notifies when nothing matched.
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
     * Yields a new empty Cart instead of null when no record matches.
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
     * Appends records with unseen uxids only, so repeats inside l after the first are skipped too.
     * Notifies whenever l is non-empty.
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

    public Cart getFirstItem() {
        Cart item = null;
        if (getCount() > 0) {
            item = cartList.get(0);
        }
        return item;
    }

    /**
     * Null on an empty list; otherwise the element at getCount() - 1.
     */
    public Cart getLastItem() {
        Cart item = null;
        if (getCount() > 0) {
            item = cartList.get(getCount() - 1);
        }
        return item;
    }

    /**
     * Does not notify the view.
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
     * The id is the row position.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return postCard(position, convertView, parent);
    }

    /**
     * Every call inflates a fresh row; convertView is ignored.
     */
    private View postCard(int position, View convertView, ViewGroup parent) {
        Cart m_item = cartList.get(position);


        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber = (TextView) view.findViewById(R.id.txtNumber);
        TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
        TextView txtType = (TextView) view.findViewById(R.id.txtType);
        TextView txtAmount = (TextView) view.findViewById(R.id.txtAmount);

        // Numbering starts at 1: position 0 shows "1".
        txtNumber.setText(String.valueOf(position + 1));

        // Stays empty when neither name is set. Otherwise it becomes " -> " plus the name and is
        // appended to the formatted timestamp, e.g. a supplier "Supplier A" gives "<date-time> ->
        // Supplier A".
        String _customer_realname = "";
        if (!TextUtils.isEmpty(m_item.getCustomerRealname())) {
            _customer_realname = " -> " + m_item.getCustomerRealname();
        }

        // A supplier name takes precedence over the customer name
        if (!TextUtils.isEmpty(m_item.getSupplierRealname())) {
            _customer_realname = " -> " + m_item.getSupplierRealname();
        }

        txtDate.setText(TimeFunc.getDateTime(m_item.getTimestamp()) + _customer_realname);
        txtDate.setSelected(true);
        // The type checks are separate ifs, but the six type strings are distinct, so at most one
        // branch runs. Any other type leaves the amount field as the layout provides it, with no
        // sign or colour.
        if (m_item.getType().equals("SELL")) {
            txtAmount.setText("-" + StringFunc.toStr(m_item.getAmount(), 2));
            txtAmount.setTextColor(Color.RED);
            txtDate.setTypeface(txtDate.getTypeface(), Typeface.BOLD);
        }
        // RBUY and RSELL strike through the date line, OR-ing the flag in so existing paint flags
        // are kept.
        if (m_item.getType().equals("RBUY")) {
            txtAmount.setText("-" + StringFunc.toStr(m_item.getAmount(), 2));
            txtAmount.setTextColor(Color.parseColor("#FFFF3C00"));
            txtDate.setPaintFlags(txtDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // MINUS and PLUS colour both the amount and the date with the same ARGB literal and
        // italicise the date.
        if (m_item.getType().equals("MINUS")) {
            txtAmount.setText("-" + StringFunc.toStr(m_item.getAmount(), 2));
            txtAmount.setTextColor(Color.parseColor("#FFFF9100"));
            txtDate.setTextColor(Color.parseColor("#FFFF9100"));
            txtDate.setTypeface(txtDate.getTypeface(), Typeface.ITALIC);
        }
        // BUY mirrors SELL with a bold date, but has a plus sign and a blue amount.
        if (m_item.getType().equals("BUY")) {
            txtAmount.setText("+" + StringFunc.toStr(m_item.getAmount(), 2));
            txtAmount.setTextColor(Color.BLUE);
            txtDate.setTypeface(txtDate.getTypeface(), Typeface.BOLD);
        }
        if (m_item.getType().equals("RSELL")) {
            txtAmount.setText("+" + StringFunc.toStr(m_item.getAmount(), 2));
            txtAmount.setTextColor(Color.parseColor("#FF0080FF"));
            txtDate.setPaintFlags(txtDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (m_item.getType().equals("PLUS")) {
            txtAmount.setText("+" + StringFunc.toStr(m_item.getAmount(), 2));
            txtAmount.setTextColor(Color.parseColor("#FF00AEFF"));
            txtDate.setTextColor(Color.parseColor("#FF00AEFF"));
            txtDate.setTypeface(txtDate.getTypeface(), Typeface.ITALIC);
        }

        return view;
    }
}
