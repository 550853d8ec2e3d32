/*
 * Backs a ListView of HutangBayar payment records keyed by uxid and renders them as numbered rows.
 * The lookup and edit methods scan the shared LinkedList linearly by uxid. delete, update and
 * addList refresh the view; addFirst does not. A record whose date is "JUMLAH" is drawn as a bold
 * total row instead of a numbered payment.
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
import com.norritec.app.portable.kasirtoko.model.HutangBayar;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class HutangBayarAdapter extends ArrayAdapter<HutangBayar> {

    private Context mContext;
    int layoutListViewItem;
    public LinkedList<HutangBayar> hutangBayarList;

    public HutangBayarAdapter(Context context, int _layoutListViewItem, LinkedList<HutangBayar> objects) {
        super(context, _layoutListViewItem, objects);
        mContext =  context ;
        layoutListViewItem = _layoutListViewItem;
        hutangBayarList = objects;
    }

    /**
     * Removes every matching uxid; decrementing i re-checks the index that the following item
     * moved into.
     */
    public void delete(String uxid) {
        for (int i=0; i< hutangBayarList.size(); i++) {
            HutangBayar hutangBayar = hutangBayarList.get(i);
            if (hutangBayar.getUxid().equals(uxid)) {
                hutangBayarList.remove(hutangBayar);
                i--;
            }
        }
        notifyDataSetChanged();
    }
    public void update(HutangBayar hutangBayar) {
        for (int i=0; i< hutangBayarList.size(); i++) {
            if (hutangBayarList.get(i).getUxid().equals(hutangBayar.getUxid())) {
                hutangBayarList.set(i, hutangBayar);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid) {
        boolean intExist = false;
        for (int i=0; i< hutangBayarList.size(); i++) {
            if (hutangBayarList.get(i).getUxid().equals(uxid)) {
                intExist = true;
                break;
            }
        }
        return intExist;
    }
    /**
     * Falls back to a new, empty HutangBayar, so callers never get null.
     */
    public HutangBayar info(String uxid) {
        HutangBayar hutangBayar  = new HutangBayar();
        for (int i=0; i< hutangBayarList.size(); i++) {
            HutangBayar item = hutangBayarList.get(i);
            if (item.getUxid().equals(uxid)) {
                hutangBayar = item;
                break;
            }
        }
        return hutangBayar;
    }

    /**
     * Skips uxids already present, including repeats within the incoming list, and refreshes
     * whenever the input is non-empty.
     */
    public void addList(LinkedList<HutangBayar> hutangBayarItems) {
        for (int i=0;i<hutangBayarItems.size();i++) {
            HutangBayar hutangBayar = hutangBayarItems.get(i);
            if ( !exists(hutangBayar.getUxid())) {
                hutangBayarList.add(hutangBayar);
            }
        }
        if (hutangBayarItems.size()>0)
            notifyDataSetChanged();
    }
    /**
     * getFirstItem and getLastItem return null on an empty list.
     */
    public HutangBayar getFirstItem(){
        HutangBayar hutangBayar = null;
        if (getCount()>0)
            hutangBayar = hutangBayarList.get(0);
        return hutangBayar;
    }
    public HutangBayar getLastItem(){
        HutangBayar hutangBayar = null;
        if (getCount()>0)
            hutangBayar = hutangBayarList.get(getCount()-1);
        return hutangBayar;
    }

    /**
     * No change notice is sent; the caller must call notifyDataSetChanged.
     */
    public void addFirst(HutangBayar hutangBayar) {
        hutangBayarList.addFirst(hutangBayar);
    }

    @Override
    public int getCount() {
        return hutangBayarList.size();
    }

    @Override
    public HutangBayar getItem(int i) {
        return hutangBayarList.get(i);
    }

    /**
     * The id is simply the position.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        HutangBayar hutangBayar = hutangBayarList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call, so the bold typeface set on a total row never
        // carries over to a payment row.
        View rowView = inflater.inflate(layoutListViewItem, viewGroup, false);

        TextView txtNo = (TextView) rowView.findViewById(R.id.txtNo);
        TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);
        TextView txtValue = (TextView) rowView.findViewById(R.id.txtValue);
        // Sentinel check: a "JUMLAH" date marks the summary row, which gets no number, the label
        // "TOTAL" and its value in bold.
        if(hutangBayar.getDate().equals("JUMLAH")) {
            txtNo.setText("");
            txtDate.setText("TOTAL");
            txtDate.setSelected(true);
            txtDate.setTypeface(null, Typeface.BOLD);
            txtValue.setText(StringFunc.toStrUSD(hutangBayar.getNilai()));
            txtValue.setTypeface(null, Typeface.BOLD);
        } else {
            // Numbers come from the position, so position 0 shows "1.". A total row placed in the
            // list still takes up one position.
            txtNo.setText(String.valueOf(position+1)+".");
            txtDate.setText(TimeFunc.getDate(hutangBayar.getTimestamp()));
            txtDate.setSelected(true);
            txtValue.setText(StringFunc.toStrUSD(hutangBayar.getNilai()));
        }

        return rowView;
    }



}
