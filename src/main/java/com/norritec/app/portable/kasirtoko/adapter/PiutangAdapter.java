/*
 * Backs a list view of Piutang rows with a LinkedList that the caller passes in and that the
 * adapter then edits in place. Lookups, edits and deduplication all match items by getUxid using
 * linear scans. delete and update always call notifyDataSetChanged, addList calls it only when it
 * is given items, and addFirst never does. getView builds each row from scratch and colors it from
 * the balance and the expiry time.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class PiutangAdapter extends ArrayAdapter<Piutang> {
    private Context mContext;

    int layoutListViewItem;
    /**
     * This is the same list object handed to the constructor and to ArrayAdapter, so outside edits
     * change what getCount and getView see at once, though the view only redraws after a
     * notification.
     */
    public LinkedList<Piutang> piutangList;

    public PiutangAdapter(Context context, int resource, LinkedList<Piutang> objects) {
        super(context, resource, objects);
        mContext = context;
        layoutListViewItem = resource;
        piutangList = objects;
    }

    /**
     * Removes every item with this uxid, not just the first. After a removal the next item shifts
     * into index i, so i-- makes the loop test it. For example, with [A, B, B] and B as the
     * argument, index 1 is removed, i steps back to 0, and the loop then finds the second B at
     * index 1 again. Each stored uxid must be non-null because equals is called on it.
     */
    public void delete(String uxid) {
        for (int i=0; i<piutangList.size(); i++) {
            Piutang piutang = piutangList.get(i);
            String get_uxid = piutang.getUxid();
            if (get_uxid.equals(uxid)) {
                piutangList.remove(piutang);
                i--;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Replaces only the first item whose uxid matches; if nothing matches, the list is unchanged
     * but the view is still notified.
     */
    public void update(Piutang piutang) {
        for (int i=0; i<piutangList.size(); i++) {
            Piutang item = piutangList.get(i);
            String get_uxid = item.getUxid();
            if (get_uxid.equals(piutang.getUxid())) {
                piutangList.set(i, piutang);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns true as soon as one stored uxid equals the argument; a null argument never matches.
     */
    public boolean exists(String uxid) {
        boolean exisitng = false;
        for (int i=0; i<piutangList.size(); i++) {
            String get_uxid = piutangList.get(i).getUxid();
            if (get_uxid.equals(uxid)) {
                exisitng = true;
                break;
            }
        }
        return exisitng;
    }

    /**
     * Never returns null: when no uxid matches, a new empty Piutang is returned, so a miss is not
     * signalled by null.
     */
    public Piutang info(String uxid) {
        Piutang piutang = new Piutang();
        for (int i=0; i<piutangList.size(); i++) {
            Piutang item_piutang = piutangList.get(i);
            String get_uxid = item_piutang.getUxid();
            if (get_uxid.equals(uxid)) {
                piutang = item_piutang;
                break;
            }
        }
        return piutang;
    }

    /**
     * Appends only items whose uxid is not already present. Because exists scans the growing list,
     * two entries in new_items with the same uxid add only the first. The view is notified
     * whenever new_items is non-empty, even if every item was skipped.
     */
    public void addList(LinkedList<Piutang> new_items) {
        for (int i=0; i<new_items.size(); i++) {
            Piutang piutang = new_items.get(i);
            if (!exists(piutang.getUxid())) {
                piutangList.add(piutang);
            }
        }
        if (new_items.size()>0) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns null rather than throwing on an empty list; getLastItem does the same.
     */
    public Piutang getFirstItem() {
        Piutang piutang = null;
        if (getCount() > 0) {
            piutang = piutangList.get(0);
        }
        return piutang;
    }

    public Piutang getLastItem() {
        Piutang piutang = null;
        if (getCount() > 0) {
            piutang = piutangList.get(getCount()-1);
        }
        return piutang;
    }

    /**
     * Inserts at the top without notifying, so the row appears only after a later
     * notifyDataSetChanged.
     */
    public void addFirst(Piutang piutang) {
        piutangList.addFirst(piutang);
    }

    @Override
    public int getCount() {
        return piutangList.size();
    }

    @Override
    public Piutang getItem(int position) {
        return piutangList.get(position);
    }

    /**
     * Ids are positions, so an item's id changes when items before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Piutang piutang = piutangList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDate1 = (TextView) convertView.findViewById(R.id.txtDate1);
        TextView txtDate2 = (TextView) convertView.findViewById(R.id.txtDate2);
        TextView txtValue = (TextView) convertView.findViewById(R.id.txtValue);
        TextView txtTotal = (TextView) convertView.findViewById(R.id.txtTotal);
        TextView txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);

        txtDate1.setText(piutang.getDateStart());
        txtDate2.setText(piutang.getDateExpired());
        txtValue.setText(StringFunc.toStrUSD(piutang.getNilai()));
        txtTotal.setText(StringFunc.toStrUSD(piutang.getSaldo()));
        int timestamp_now = TimeFunc.getTimestamp();

        // The status text starts as the formatted nilai and bayar joined by " - ". The branch
        // below replaces it with LUNAS when saldo is not positive.
        txtStatus.setText(StringFunc.toStrUSD(piutang.getNilai()) + " - " + StringFunc.toStrUSD(piutang.getBayar()));

        // A positive saldo turns the status red, and the end date also turns red once the current
        // timestamp is past getTimeExpired. For example, saldo 50 with now 1000 and expiry 900
        // colors both red. A saldo of 0 or below counts as settled and shows LUNAS in blue.
        if (piutang.getSaldo() > 0) {
            txtStatus.setTextColor(Color.RED);
            if (timestamp_now > piutang.getTimeExpired()) {
                txtDate2.setTextColor(Color.RED);
            }
        } else {
            txtStatus.setText("LUNAS");
            txtStatus.setTextColor(Color.BLUE);
        }

        return convertView;
    }
}
