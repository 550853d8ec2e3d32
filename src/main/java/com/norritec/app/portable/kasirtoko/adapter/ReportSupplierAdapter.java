/*
 * Shows a supplier report list, one row per Transaction, from a LinkedList that the caller keeps
 * sharing. Entries are looked up, replaced, removed and appended by uxid, and edits trigger a
 * redraw of the list view. Each row shows a 1-based number, the supplier's real name and the
 * transaction total. getCount and getItem read the shared list directly.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class ReportSupplierAdapter extends ArrayAdapter<Transaction> {

    private Context mContext;

    /**
     * The same list the caller passed and the superclass holds; changes here are made in place.
     */
    public LinkedList<Transaction> transactionList;
    /**
     * Row layout resource id.
     */
    int layoutListViewItem;

    public ReportSupplierAdapter(Context context, int textViewResourceId,
                              LinkedList<Transaction> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutListViewItem = textViewResourceId;
        transactionList = objects;
    }

    public void delete(String uxid) {
        // Removes by index while walking backwards, so each removal only shifts entries already
        // checked; every match is removed, and the view is refreshed regardless.
        for (int i = transactionList.size() - 1; i >= 0; i--) {
            Transaction transactionTemp = transactionList.get(i);
            if (transactionTemp.getUxid().equals(uxid)) {
                transactionList.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the first entry with the matching uxid is replaced; a redraw follows even without a
     * match.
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
     * Stops at the first hit; stored entries must have non-null uxids.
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
     * With no match the result is a blank Transaction, never null.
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
            // Because exists checks the list as it grows, a uxid repeated in the input is appended
            // once.
            if (!exists(transactionTemp.getUxid())) {
                transactionList.add(transactionTemp);
            }
        }
        // No redraw for an empty input; any other input redraws even if nothing was added.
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
     * null on an empty list; otherwise the entry at getCount() - 1.
     */
    public Transaction getLastItem() {
        Transaction transactionTemp = null;
        if (getCount() > 0) {
            transactionTemp = transactionList.get(getCount() - 1);
        }
        return transactionTemp;
    }

    /**
     * Prepends silently; the list view updates only on a later notify.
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
        // Position serves as the id, so it is not stable when entries move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Transaction transactionTemp = transactionList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is left unused.
        View rowView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = (TextView) rowView.findViewById(R.id.txtNo);
        TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
        TextView txtTotal = (TextView) rowView.findViewById(R.id.txtTotal);

        // Numbering is position plus one, so position 0 shows 1.
        txtNo.setText(String.valueOf(position + 1));
        txtName.setText(transactionTemp.getSupplierRealname());
        // Selecting the name lets a marquee-ellipsized TextView scroll a long supplier name.
        txtName.setSelected(true);
        txtTotal.setText(StringFunc.toStrUSD(transactionTemp.getTotal()));

        return rowView;
    }
}
