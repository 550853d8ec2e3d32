/*
 * Lists saved draft transactions in an AdapterView through a LinkedList that is shared with
 * ArrayAdapter and read directly by getCount, getItem and getView. Lookups, replacement and
 * removal go by uxid through linear scans. addList skips uxids already present, and getFirstItem
 * and getLastItem give null when the list is empty. Each row shows the 1-based position, the draft
 * name, a blank date column, and the total formatted by StringFunc.toStrUSD.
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

public class TransactionDraftAdapter extends ArrayAdapter<Transaction> {
    /**
     * Holds the caller's list by reference; the base class holds the same object.
     */
    public LinkedList<Transaction> transactionList;
    private Context mContext;
    int layoutListViewItem;

    public TransactionDraftAdapter(Context mContext, int layoutListViewItem, LinkedList<Transaction> transactionList) {
        super(mContext, layoutListViewItem, transactionList);
        this.mContext = mContext;
        this.layoutListViewItem = layoutListViewItem;
        this.transactionList = transactionList;
    }

    /**
     * Removes all matching entries and notifies the view afterwards, even if none matched.
     */
    public void delete(String uxid) {
        for(int i=0;i<transactionList.size();i++) {
            Transaction transaction = transactionList.get(i);
            if (transaction.getUxid().equals(uxid)){
                transactionList.remove(i);
                // Moving i back one keeps the element that shifted into slot i from being skipped.
                // For [D1,D2,D2] and D2, the loop removes index 1, rechecks index 1, and removes
                // it again.
                i--;
            }
        }
        this.notifyDataSetChanged();
    }
    /**
     * Replaces the first match only. The view is redrawn whether or not anything changed.
     */
    public void update(Transaction transaction){
        for(int i=0;i<transactionList.size();i++) {
            if (transactionList.get(i).getUxid().equals(transaction.getUxid())){
                transactionList.set(i,transaction);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean exists(String uxid) {
        boolean isexist = false;
        for(int i=0;i<transactionList.size();i++) {
            Transaction transaction = transactionList.get(i);
            if (transaction.getUxid().equals(uxid)){
                isexist = true;
                break;
            }
        }
        return isexist;
    }
    /**
     * Returns a new empty Transaction when the uxid is absent, so the result is never null.
     */
    public Transaction info(String uxid) {
        Transaction transaction = new Transaction();
        for(int i=0;i<transactionList.size();i++) {
            Transaction transaction2 = transactionList.get(i);
            if (transaction2.getUxid().equals(uxid)){
                transaction = transaction2;
                break;
            }
        }
        return transaction;
    }


    /**
     * Appends only uxids not yet present. An item added earlier in this loop counts as present, so
     * repeats within mTransactionList are dropped.
     */
    public void addList(LinkedList<Transaction> mTransactionList) {
        for(int i=0;i<mTransactionList.size();i++) {
            Transaction toko = mTransactionList.get(i);
            if (!exists(toko.getUxid())){
                transactionList.add(toko);
            }
        }
        // Notifies on any non-empty input, even if every item was skipped.
        if (mTransactionList.size() > 0) {
            this.notifyDataSetChanged();
        }
    }


    /**
     * Returns null rather than throwing when there are no drafts.
     */
    public Transaction getFirstItem() {
        if (getCount()>0) {
            return transactionList.get(0);
        }else{
            return null;
        }
    }

    public Transaction getLastItem() {
        if (getCount()>0) {
            // getCount()-1 is the last valid index; with one draft this is index 0.
            return transactionList.get(getCount()-1);
        }else{
            return null;
        }
    }

    /**
     * Puts the draft at the head but does not notify the view.
     */
    public void addFirst(Transaction transaction) {
        transactionList.addFirst(transaction);
    }

    @Override
    public int getCount() {
        return transactionList.size();
    }

    @Override
    public Transaction getItem(int i) {
        return transactionList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id equals the position and changes as items before it move.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Transaction transaction = transactionList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a fresh row for each call instead of reusing convertView.
        View vCell = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtNo = (TextView) vCell.findViewById(R.id.txtNo);
        TextView txtUxid = (TextView) vCell.findViewById(R.id.txtUxid);
        TextView txtNumber = (TextView) vCell.findViewById(R.id.txtNumber);
        TextView txtValue = (TextView) vCell.findViewById(R.id.txtValue);

        // Positions are shown from 1, so index 4 is labelled "5".
        txtNo.setText(String.valueOf(position+1));
        // The view named txtUxid holds the draft name here.
        txtUxid.setText(transaction.getDraftName());
        txtUxid.setSelected(true);
        // Drafts show no date, so this column is left blank.
        txtNumber.setText("");
        txtValue.setText(StringFunc.toStrUSD(transaction.getTotal()));
        return vCell;
    }


}
