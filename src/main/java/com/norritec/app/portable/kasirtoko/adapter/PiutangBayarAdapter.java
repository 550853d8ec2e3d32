/*
 * Backs a list view of PiutangBayar rows, editing in place the LinkedList the caller passes in and
 * matching items by getUxid using linear scans. delete and update always notify the view, addList
 * notifies when it is given items, and addFirst does not notify. getView draws a row whose getDate
 * is "JUMLAH" as a bold total line and every other row as a numbered, dated payment.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.PiutangBayar;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class PiutangBayarAdapter extends ArrayAdapter<PiutangBayar> {
    private Context mContext;

    int layoutListViewItem;
    /**
     * This list is shared with the caller and with ArrayAdapter; the row numbers in getView come
     * from positions in it.
     */
    public LinkedList<PiutangBayar> piutangBayarList;

    public PiutangBayarAdapter(Context context, int resource, LinkedList<PiutangBayar> objects) {
        super(context, resource, objects);
        mContext = context;
        layoutListViewItem = resource;
        piutangBayarList = objects;
    }

    /**
     * Removes all items with this uxid. remove(i--) deletes index i and then steps i back, so
     * after the loop's i++ the item that slid into index i is checked too; without this, the
     * second of two adjacent matches would be skipped.
     */
    public void delete(String uxid) {
        for (int i=0; i<piutangBayarList.size(); i++) {
            PiutangBayar piutangBayar = piutangBayarList.get(i);
            String get_uxid = piutangBayar.getUxid();
            if (get_uxid.equals(uxid)) {
                piutangBayarList.remove(i--);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Replaces only the first uxid match; the view is notified even when nothing matched.
     */
    public void update(PiutangBayar piutangBayar) {
        for (int i=0; i<piutangBayarList.size(); i++) {
            PiutangBayar piutang = piutangBayarList.get(i);
            String get_uxid = piutang.getUxid();
            if (get_uxid.equals(piutangBayar.getUxid())) {
                piutangBayarList.set(i, piutangBayar);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Stops at the first match; every stored uxid must be non-null.
     */
    public boolean exists(String uxid) {
        boolean exisitng = false;
        for (int i=0; i<piutangBayarList.size(); i++) {
            String get_uxid = piutangBayarList.get(i).getUxid();
            if (get_uxid.equals(uxid)) {
                exisitng = true;
                break;
            }
        }
        return exisitng;
    }

    /**
     * A miss returns a new empty PiutangBayar, never null.
     */
    public PiutangBayar info(String uxid) {
        PiutangBayar piutangBayar = new PiutangBayar();
        for (int i=0; i<piutangBayarList.size(); i++) {
            PiutangBayar item_piutang = piutangBayarList.get(i);
            String get_uxid = item_piutang.getUxid();
            if (get_uxid.equals(uxid)) {
                piutangBayar = item_piutang;
                break;
            }
        }
        return piutangBayar;
    }

    /**
     * Skips items whose uxid is already present, including repeats within new_items itself,
     * because exists sees items appended earlier in this same loop. The view is notified whenever
     * new_items is non-empty.
     */
    public void addList(LinkedList<PiutangBayar> new_items) {
        for (int i=0; i<new_items.size(); i++) {
            PiutangBayar piutang = new_items.get(i);
            if (!exists(piutang.getUxid())) {
                piutangBayarList.add(piutang);
            }
        }
        if (new_items.size()>0) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns null on an empty list, as getLastItem does.
     */
    public PiutangBayar getFirstItem() {
        PiutangBayar piutang = null;
        if (getCount() > 0) {
            piutang = piutangBayarList.get(0);
        }
        return piutang;
    }

    public PiutangBayar getLastItem() {
        PiutangBayar piutang = null;
        if (getCount() > 0) {
            piutang = piutangBayarList.get(getCount()-1);
        }
        return piutang;
    }

    /**
     * Does not notify, so the inserted row appears only after the next notifyDataSetChanged.
     */
    public void addFirst(PiutangBayar piutangBayar) {
        piutangBayarList.addFirst(piutangBayar);
    }

    @Override
    public int getCount() {
        return piutangBayarList.size();
    }

    @Override
    public PiutangBayar getItem(int position) {
        return piutangBayarList.get(position);
    }

    /**
     * Ids are list positions, not uxids.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PiutangBayar piutangBayar = piutangBayarList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = (TextView) convertView.findViewById(R.id.txtNo);
        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
        TextView txtValue = (TextView) convertView.findViewById(R.id.txtValue);

        // An item whose date text equals "JUMLAH" is drawn as the total: no number, the label
        // TOTAL, and its nilai in bold. getDate must not be null here.
        if (piutangBayar.getDate().equals("JUMLAH")) {
            txtNo.setText("");
            txtDate.setText("TOTAL");
            // TextView runs a marquee only while it is selected.
            txtDate.setSelected(true);
            txtDate.setTypeface(null, Typeface.BOLD);
            txtValue.setText(StringFunc.toStrUSD(piutangBayar.getNilai()));
            txtValue.setTypeface(null, Typeface.BOLD);
        } else {
            // Numbers count from 1 by position, so position 0 shows "1.". A total row placed
            // before the payments would shift their numbers by one.
            txtNo.setText(String.valueOf(position+1) + ".");
            txtDate.setText(TimeFunc.getDate(piutangBayar.getTimestamp()));
            txtDate.setSelected(true);
            txtValue.setText(StringFunc.toStrUSD(piutangBayar.getNilai()));
        }

        return convertView;
    }
}
