/*
 * An ArrayAdapter that lists buy-report rows, each showing a Transaction's date and total, from a
 * caller-supplied LinkedList. The helpers match transactions by uxid with a linear scan. delete,
 * update and addList edit the list and then call notifyDataSetChanged, while addFirst leaves
 * notification to the caller. getView formats the total with StringFunc.toStrUSD and shows in bold
 * the row whose date text is JUMLAH.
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

public class ReportBuyAdapter extends ArrayAdapter<Transaction> {
	private Context mContext;
	int layoutListViewItem;
	public LinkedList<Transaction> transactionList;

	public ReportBuyAdapter(Context context, int viewLayout, LinkedList<Transaction> list) {
		super(context, viewLayout, list);
		this.mContext = context;
		this.layoutListViewItem = viewLayout;
		this.transactionList = list;
	}

	/**
	 * Removes every transaction with this uxid. After each removal, i-- makes the loop recheck
	 * index i, which now holds the next item.
	 */
	public void delete(String uxid){
		Transaction transaction;
		for (int i=0; i < transactionList.size(); i++){
			transaction = transactionList.get(i);
			if(transaction.getUxid().equals(uxid)){
				this.transactionList.remove(transaction);
				i--;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces only the first transaction with a matching uxid. The list is still reported as
	 * changed when nothing matched.
	 */
	public void update(Transaction pr){
		Transaction transaction;
		for (int i=0; i < transactionList.size(); i++){
			transaction = transactionList.get(i);
			if(transaction.getUxid().equals(pr.getUxid())){
				this.transactionList.set(i, pr);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public boolean exists(String uxid){
		boolean sw = false;
		Transaction transaction;
		for (int i=0; i < transactionList.size(); i++){
			transaction = transactionList.get(i);
			if(transaction.getUxid().equals(uxid)){
				sw = true;
				break;
			}
		}
		return sw;
	}

	/**
	 * Returns a new empty Transaction instead of null when no uxid matches.
	 */
	public Transaction info(String uxid){
		Transaction transaction = new Transaction();
		Transaction p;
		for (int i=0; i < transactionList.size(); i++){
			p = transactionList.get(i);
			if(p.getUxid().equals(uxid)){
				transaction = p;
				break;
			}
		}
		return transaction;
	}

	/**
	 * Transactions already present by uxid are skipped, so a uxid repeated within p is added once.
	 * The notification fires whenever p is non-empty.
	 */
	public void addList(LinkedList<Transaction> p){
		Transaction transaction;
		for(int i=0; i < p.size(); i++){
			transaction = p.get(i);
			if(!exists(transaction.getUxid())){
				transactionList.add(transaction);
			}
		}

		int icount = p.size();
		if(icount > 0){
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns null for an empty list. getLastItem returns null in the same case and otherwise
	 * reads index getCount()-1.
	 */
	public Transaction getFirstItem(){
		Transaction transaction = null;
		int icount = getCount();
		if(icount > 0){
			transaction = this.transactionList.get(0);
		}
		return transaction;
	}

	public Transaction getLastItem(){
		Transaction transaction = null;
		int icount = getCount();
		if(icount > 0){
			transaction = this.transactionList.get(icount-1);
		}
		return transaction;
	}

	/**
	 * Does not notify; the caller must call notifyDataSetChanged for the row to appear.
	 */
	public void addFirst(Transaction transaction){
		this.transactionList.addFirst(transaction);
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
		// The id is just the position and shifts as items before it are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Transaction transaction = transactionList.get(position);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Every call inflates a fresh row, and convertView is not reused.
		View row = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDate = (TextView) row.findViewById(R.id.txtDate);
        TextView txtTotal = (TextView) row.findViewById(R.id.txtTotal);

        txtDate.setText(transaction.getDate());
        txtTotal.setText(StringFunc.toStrUSD(transaction.getTotal()));

        // The summary row is shown in bold
        if(transaction.getDate().equals("JUMLAH")){
            // Passing null keeps the default font family and applies bold. Other rows need no
            // reset to normal, because each row is freshly inflated and never reused.
            txtDate.setTypeface(null, Typeface.BOLD);
            txtTotal.setTypeface(null, Typeface.BOLD);
        }

		return row;
	}
}
