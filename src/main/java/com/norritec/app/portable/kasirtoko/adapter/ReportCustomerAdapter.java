/*
 * Backs a numbered list of transactions with a single LinkedList that is shared by ArrayAdapter
 * and the transactionList field, so counts, lookups and rows all read the same list. Rows are
 * found by uxid through exists and info, batches are merged through addList, and rows are changed
 * through update and delete, each followed by a redraw. addFirst inserts without redrawing.
 * getView shows each transaction's row number, customer real name, profit and total.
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

public class ReportCustomerAdapter extends ArrayAdapter<Transaction> {
    private Context mContext;
    /**
     * Public and shared with the caller, so direct edits to this list appear only after
     * notifyDataSetChanged.
     */
    public LinkedList<Transaction> transactionList;
    int layoutListViewItem;

    public ReportCustomerAdapter(Context context, int layout, LinkedList<Transaction> list) {
        super(context, layout, list);
        this.mContext = context;
        this.layoutListViewItem = layout;
        this.transactionList = list;
    }
    /**
     * Removes all transactions with the given uxid and always redraws, even when nothing was
     * removed.
     */
    public void delete(String uxid){
        for (int i=0; i<transactionList.size(); i++){
            Transaction transaction = transactionList.get(i);
            if (transaction.getUxid().equals(uxid)){
                transactionList.remove(transaction);
                // Moves back one index because the element after the removed one now sits at i;
                // without this, two matching neighbours would leave the second one in place.
                i--;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Swaps in the new object at the first matching uxid only; on a miss the list is unchanged,
     * but the view is notified anyway.
     */
    public void update(Transaction newTransaction){
        for (int i=0; i<transactionList.size(); i++){
            Transaction transaction = transactionList.get(i);
            if (transaction.getUxid().equals(newTransaction.getUxid())){
                transactionList.set(i, newTransaction);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid){
        boolean found = false;
        for (int i=0; i<transactionList.size(); i++){
            Transaction transaction = transactionList.get(i);
            if (transaction.getUxid().equals(uxid)){
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * A miss returns a new empty Transaction rather than null, so callers can't use null to detect
     * absence.
     */
    public Transaction info(String uxid){
        Transaction newTransaction = new Transaction();
        for (int i=0; i<transactionList.size(); i++){
            Transaction transaction = transactionList.get(i);
            if (transaction.getUxid().equals(uxid)){
                newTransaction = transaction;
                break;
            }
        }
        return newTransaction;
    }

    /**
     * Skips uxids already in the list, including a repeat within the same batch, since exists sees
     * items added earlier in this loop; it notifies whenever the batch is non-empty.
     */
    public void addList(LinkedList<Transaction> list){
        for (int i=0; i<list.size(); i++){
            Transaction transaction = list.get(i);
            if (!exists(transaction.getUxid())) transactionList.add(transaction);
        }
        if (list.size() > 0) notifyDataSetChanged();
    }

    /**
     * Null on an empty list; getLastItem likewise returns null, or the element at count-1.
     */
    public Transaction getFirstItem(){
        Transaction firstData = null;
        if (getCount() > 0) firstData = transactionList.get(0);
        return firstData;
    }

    public Transaction getLastItem(){
        Transaction lastData = null;
        if (getCount() > 0) lastData = transactionList.get(getCount()-1);
        return lastData;
    }

    /**
     * Prepends without notifying, and every existing position shifts up by one.
     */
    public void addFirst(Transaction item){
        transactionList.addFirst(item);
    }

    @Override
    public int getCount() {
        return transactionList.size();
    }

    @Override
    public Transaction getItem(int position) {
        return transactionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes as rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Transaction transaction = transactionList.get(position);

        // A fresh row is inflated for every position and convertView is not reused.
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = (TextView) rowView.findViewById(R.id.txtNo);
        TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
        TextView txtProfit = (TextView) rowView.findViewById(R.id.txtProfit);
        TextView txtTotal = (TextView) rowView.findViewById(R.id.txtTotal);

        // The row number is 1-based: position 0 shows 1. It follows list order, so addFirst
        // renumbers every row.
        txtNo.setText(String.valueOf(position+1));
        txtName.setText(transaction.getCustomerRealname());
        txtName.setSelected(true);
        txtProfit.setText(StringFunc.toStrUSD(transaction.getProfit()));
        txtTotal.setText(StringFunc.toStrUSD(transaction.getTotal()));

        return rowView;
    }
}
