/*
 * Shows a sales report list, with one row per Transaction, from a LinkedList that the caller keeps
 * sharing with this adapter. Transactions are found, replaced, removed and appended by uxid, and
 * the list view is redrawn after changes. Each row shows date, profit and total. A RSELL type
 * turns the profit red, and a row whose date is JUMLAH is drawn bold.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class ReportSellAdapter extends ArrayAdapter<Transaction> {

    private Context mContext;

    /**
     * The caller's list, also given to the superclass; all edits here go into it.
     */
    public LinkedList<Transaction> transactionList;
    /**
     * Layout resource inflated for each row.
     */
    int layoutListViewItem;

    public ReportSellAdapter(Context context, int textViewResourceId,
                                 LinkedList<Transaction> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutListViewItem = textViewResourceId;
        transactionList = objects;
    }

    public void delete(String uxid) {
        // Iterates backwards so that a removal never moves an unchecked entry into a slot already
        // passed; every transaction with this uxid is dropped, and the redraw runs even when none
        // matched.
        for (int i = transactionList.size() - 1; i >= 0; i--) {
            Transaction transactionTemp = transactionList.get(i);
            if (transactionTemp.getUxid().equals(uxid)) {
                transactionList.remove(transactionTemp);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps in the new object only at the first matching uxid; the view is refreshed either way.
     */
    public void update(Transaction transactionIn) {
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction transactionTemp = transactionList.get(i);
            if (transactionTemp.getUxid().equals(transactionIn.getUxid())) {
                transactionList.set(i, transactionIn);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear search; any stored transaction with a null uxid would throw here.
     */
    public boolean exists(String uxid) {
        boolean result = false;
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction transactionTemp = transactionList.get(i);
            if (transactionTemp.getUxid().equals(uxid)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Falls back to a new blank Transaction, so the result is never null.
     */
    public Transaction info(String uxid) {
        Transaction result = new Transaction();
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction transactionTemp = transactionList.get(i);
            if (transactionTemp.getUxid().equals(uxid)) {
                result = transactionTemp;
                break;
            }
        }
        return result;
    }

    public void addList(LinkedList<Transaction> newTransactionList) {
        for (int i = 0; i < newTransactionList.size(); i++) {
            Transaction transactionTemp = newTransactionList.get(i);
            // exists sees entries added earlier in this loop, so repeats within newTransactionList
            // are kept once.
            if (!exists(transactionTemp.getUxid())) {
                transactionList.add(transactionTemp);
            }
        }
        // Redraws for any non-empty input, even if every entry was already present.
        if (newTransactionList.size() > 0 ) {
            notifyDataSetChanged();
        }
    }

    public Transaction getFirstItem() {
        Transaction transactionTemp = null;
        if (getCount() > 0) {
            transactionTemp = transactionList.get(0);
        }
        return transactionTemp;
    }

    /**
     * Returns null when empty; with five entries it returns index 4.
     */
    public Transaction getLastItem() {
        Transaction transactionTemp = null;
        if (getCount() > 0) {
            transactionTemp = transactionList.get(getCount() - 1);
        }
        return transactionTemp;
    }

    /**
     * The new entry is not shown until something else calls notifyDataSetChanged.
     */
    public void addFirst(Transaction transactionTemp) {
        this.transactionList.addFirst(transactionTemp);
    }

    @Override
    public int getCount() {
        return transactionList.size();
    }

    public Transaction getItem(int position) {
        return transactionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position and shifts when entries before it change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Transaction transactionTemp = transactionList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so each row starts from the layout's own colours and
        // typefaces; the red and bold set below never carry over to another position.
        View rowView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDate     = (TextView) rowView.findViewById(R.id.txtDate);
        TextView txtProfit   = (TextView) rowView.findViewById(R.id.txtProfit);
        TextView txtTotal    = (TextView) rowView.findViewById(R.id.txtTotal);

        txtDate.setText(transactionTemp.getDate());

        txtProfit.setText("");
        // getType must be non-null; RSELL rows show their profit in red, and other rows keep the
        // layout's colour.
        if (transactionTemp.getType().equals("RSELL")) {
            txtProfit.setText(StringFunc.toStrUSD(transactionTemp.getProfit()));
            txtProfit.setTextColor(Color.RED);
        }else {
            txtProfit.setText(StringFunc.toStrUSD(transactionTemp.getProfit()));
        }
        txtTotal.setText(StringFunc.toStrUSD(transactionTemp.getTotal()));

        // A row whose date text is JUMLAH is bolded in all three columns; getDate must be
        // non-null.
        if (transactionTemp.getDate().equals("JUMLAH")) {
            txtDate.setTypeface(null, Typeface.BOLD);
            txtProfit.setTypeface(null, Typeface.BOLD);
            txtTotal.setTypeface(null, Typeface.BOLD);
        }

        return rowView;
    }
}
