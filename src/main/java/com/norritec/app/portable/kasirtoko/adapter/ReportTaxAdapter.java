/*
 * Shows a tax report list, with one row per Transaction, from a LinkedList that the caller shares
 * with this adapter. Entries are found, replaced, removed and appended by uxid, and the list view
 * is redrawn after most edits. Each row shows a date and that transaction's tax value. A row dated
 * JUMLAH is drawn bold.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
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

public class ReportTaxAdapter extends ArrayAdapter<Transaction> {

    private Context mContext;

    /**
     * The caller's list, which the superclass also holds; all edits happen in place.
     */
    public LinkedList<Transaction> transactionList;
    /**
     * Layout resource inflated for every row.
     */
    int layoutListViewItem;

    public ReportTaxAdapter(Context context, int textViewResourceId,
                                LinkedList<Transaction> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutListViewItem = textViewResourceId;
        transactionList = objects;
    }

    public void delete(String uxid) {
        // Forward scan: after a removal the next entry slides into slot i, so i-- looks at that
        // slot again. With [A, B, C], where B and C match, B goes at i=1, i falls back to 0, and C
        // is then checked at 1.
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction transactionTemp = transactionList.get(i);
            if (transactionTemp.getUxid().equals(uxid)) {
                transactionList.remove(transactionTemp);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The first entry whose uxid matches is swapped for transactionIn; the view redraws even if
     * there is none.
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
     * Linear search; equals is called on each stored uxid, so none may be null.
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
     * Returns the first match, or a blank Transaction when absent, never null.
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
            // Checks against the growing list, so duplicates within the input are appended only
            // once.
            if (!exists(transactionTemp.getUxid())) {
                transactionList.add(transactionTemp);
            }
        }
        // Skips the redraw only for an empty input.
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
     * null when the list is empty, or else the entry at getCount() - 1.
     */
    public Transaction getLastItem() {
        Transaction transactionTemp = null;
        if (getCount() > 0) {
            transactionTemp = transactionList.get(getCount() - 1);
        }
        return transactionTemp;
    }

    /**
     * No notify follows, so the prepended entry shows only after a later refresh.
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
        // The id is the position and changes as entries before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Transaction transactionTemp = transactionList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row, so the bold typeface set below never leaks into other
        // positions.
        View rowView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDate     = (TextView) rowView.findViewById(R.id.txtDate);
        TextView txtTotal    = (TextView) rowView.findViewById(R.id.txtTotal);

        txtDate.setText(transactionTemp.getDate());
        // The total column shows the tax value rather than the transaction total.
        txtTotal.setText(StringFunc.toStrUSD(transactionTemp.getTaxValue()));

        // JUMLAH in the date marks the row to be bolded; getDate must be non-null.
        if (transactionTemp.getDate().equals("JUMLAH")) {
            txtDate.setTypeface(null, Typeface.BOLD);
            txtTotal.setTypeface(null, Typeface.BOLD);
        }

        return rowView;
    }
}
