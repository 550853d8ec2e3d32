/*
 * Backs a list view of cashflow rows with one LinkedList, which is handed to ArrayAdapter and also
 * kept in cashflowList, so every count, lookup and row reads that same list. Callers find rows by
 * uxid through exists and info, merge batches through addList, and change rows through update and
 * delete, and each of those redraws the list. addFirst does not redraw. getView renders each row
 * from the cashbox name, the in and out amounts and the value, and styles the JUMLAH row
 * differently.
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
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class ReportCashflowAdapter extends ArrayAdapter<Cashflow> {
    private Context mContext;
    /**
     * The field is public and shares its list with the caller, so edits made straight to it reach
     * the screen only after notifyDataSetChanged is called.
     */
    public LinkedList<Cashflow> cashflowList;
    int layoutListViewItem;

    public ReportCashflowAdapter(Context context, int layout, LinkedList<Cashflow> list) {
        super(context, layout, list);
        this.mContext = context;
        this.layoutListViewItem = layout;
        this.cashflowList = list;
    }
    /**
     * Removes every entry whose uxid matches, not only the first one, and redraws even when
     * nothing matched.
     */
    public void delete(String uxid){
        for (int i=0; i<cashflowList.size(); i++){
            Cashflow cashflow = cashflowList.get(i);
            if (cashflow.getUxid().equals(uxid)){
                cashflowList.remove(cashflow);
                // After a removal, the next element has moved into index i, so stepping back stops
                // it from being skipped; with uxids x, x, y, both x rows are removed.
                i--;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Replaces only the first entry with the same uxid; when none matches, the list is left
     * unchanged but the view is still notified.
     */
    public void update(Cashflow newCashflow){
        for (int i=0; i<cashflowList.size(); i++){
            Cashflow cashflow = cashflowList.get(i);
            if (cashflow.getUxid().equals(newCashflow.getUxid())){
                cashflowList.set(i, newCashflow);
                break;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * A linear scan from the head; addList calls it once for each incoming item.
     */
    public boolean exists(String uxid){
        boolean found = false;
        for (int i=0; i<cashflowList.size(); i++){
            Cashflow cashflow = cashflowList.get(i);
            if (cashflow.getUxid().equals(uxid)){
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Never returns null: on a miss it returns a freshly constructed Cashflow, so use exists to
     * tell a miss apart from a hit.
     */
    public Cashflow info(String uxid){
        Cashflow newCashflow = new Cashflow();
        for (int i=0; i<cashflowList.size(); i++){
            Cashflow cashflow = cashflowList.get(i);
            if (cashflow.getUxid().equals(uxid)){
                newCashflow = cashflow;
                break;
            }
        }
        return newCashflow;
    }

    /**
     * Appends only uxids not yet present, and because exists checks the growing list, a uxid
     * repeated inside the batch is added once; a non-empty batch triggers a redraw even if every
     * item was skipped.
     */
    public void addList(LinkedList<Cashflow> list){
        for (int i=0; i<list.size(); i++){
            Cashflow cashflow = list.get(i);
            if (!exists(cashflow.getUxid())) cashflowList.add(cashflow);
        }
        if (list.size() > 0) notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing when the list is empty; getLastItem works the same way and
     * reads index count-1, so four rows give index 3.
     */
    public Cashflow getFirstItem(){
        Cashflow firstData = null;
        if (getCount() > 0) firstData = cashflowList.get(0);
        return firstData;
    }

    public Cashflow getLastItem(){
        Cashflow lastData = null;
        if (getCount() > 0) lastData = cashflowList.get(getCount()-1);
        return lastData;
    }

    /**
     * Inserts at the head without notifying, which shifts every existing row's position, and with
     * it its id, up by one.
     */
    public void addFirst(Cashflow item){
        cashflowList.addFirst(item);
    }

    @Override
    public int getCount() {
        return cashflowList.size();
    }

    @Override
    public Cashflow getItem(int position) {
        return cashflowList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever rows are inserted or removed ahead
        // of an item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cashflow cashflow = cashflowList.get(position);

        // A new row is inflated on every call and convertView is ignored, so each row starts from
        // the layout's default style.
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDetail = (TextView) rowView.findViewById(R.id.txtDetail);
        TextView txtInfo = (TextView) rowView.findViewById(R.id.txtInfo);
        TextView txtValue = (TextView) rowView.findViewById(R.id.txtValue);

        txtDetail.setText(cashflow.getCashboxName());
        txtDetail.setSelected(true);
        // Shows the in amount, a dash, then the out amount, each passed through
        // StringFunc.toStrUSD.
        txtInfo.setText(StringFunc.toStrUSD(cashflow.getIn())+" - "+StringFunc.toStrUSD(cashflow.getOut()));
        txtValue.setText(StringFunc.toStrUSD(cashflow.getValue()));
        // The totals row is highlighted
        if (cashflow.getCashboxName().equals("JUMLAH")){
            // The match is exact and case-sensitive; because rows are never reused, other rows
            // need no style reset back to normal.
            txtDetail.setTypeface(null, Typeface.BOLD);
            txtValue.setTypeface(null, Typeface.BOLD);
            txtDetail.setTextColor(Color.BLACK);
            txtValue.setTextColor(Color.BLACK);
        }

        return rowView;
    }
}
