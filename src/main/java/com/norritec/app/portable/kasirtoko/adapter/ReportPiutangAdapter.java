/*
 * Backs a list of Piutang records with one LinkedList that is shared by ArrayAdapter and
 * piutangList. Records are located by uxid through exists and info, merged through addList, and
 * replaced or removed through update and delete, with a redraw after each; addFirst inserts
 * without one. getView renders the customer real name, then nilai and bayar, then saldo.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class ReportPiutangAdapter extends ArrayAdapter<Piutang> {
    private Context mContext;
    /**
     * Public and shared with the caller, so changes made to it directly surface only after
     * notifyDataSetChanged.
     */
    public LinkedList<Piutang> piutangList;
    int layoutListViewItem;

    public ReportPiutangAdapter(Context context, int layout, LinkedList<Piutang> list) {
        super(context, layout, list);
        this.mContext = context;
        this.layoutListViewItem = layout;
        this.piutangList = list;
    }
    /**
     * Removes by index every record whose uxid matches, and redraws even when nothing matched.
     */
    public void delete(String uxid){
        for (int i=0; i<piutangList.size(); i++){
            Piutang piutang = piutangList.get(i);
            if (piutang.getUxid().equals(uxid)){
                piutangList.remove(i);
                // After remove(i), the next record sits at i, so i is stepped back; otherwise the
                // second of two adjacent matches would survive.
                i--;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Replaces the first matching record and stops; a miss leaves the list unchanged but still
     * notifies.
     */
    public void update(Piutang newPiutang){
        for (int i=0; i<piutangList.size(); i++){
            Piutang piutang = piutangList.get(i);
            if (piutang.getUxid().equals(newPiutang.getUxid())){
                piutangList.set(i, newPiutang);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid){
        boolean found = false;
        for (int i=0; i<piutangList.size(); i++){
            Piutang piutang = piutangList.get(i);
            if (piutang.getUxid().equals(uxid)){
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns a new empty Piutang, never null, when no uxid matches.
     */
    public Piutang info(String uxid){
        Piutang newPiutang = new Piutang();
        for (int i=0; i<piutangList.size(); i++){
            Piutang piutang = piutangList.get(i);
            if (piutang.getUxid().equals(uxid)){
                newPiutang = piutang;
                break;
            }
        }
        return newPiutang;
    }

    /**
     * Appends only uxids not yet in the list, a repeated one in the same batch included, and
     * redraws for any non-empty batch.
     */
    public void addList(LinkedList<Piutang> list){
        for (int i=0; i<list.size(); i++){
            Piutang piutang = list.get(i);
            if (!exists(piutang.getUxid())) piutangList.add(piutang);
        }
        if (list.size() > 0) notifyDataSetChanged();
    }

    /**
     * Returns null for an empty list; getLastItem returns null or the element at count-1.
     */
    public Piutang getFirstItem(){
        Piutang firstData = null;
        if (getCount() > 0) firstData = piutangList.get(0);
        return firstData;
    }

    public Piutang getLastItem(){
        Piutang lastData = null;
        if (getCount() > 0) lastData = piutangList.get(getCount()-1);
        return lastData;
    }

    /**
     * Front insert without a redraw; existing rows move down one position.
     */
    public void addFirst(Piutang item){
        piutangList.addFirst(item);
    }

    @Override
    public int getCount() {
        return piutangList.size();
    }

    @Override
    public Piutang getItem(int position) {
        return piutangList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the current position, so it shifts as records are added or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Piutang piutang = piutangList.get(position);

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a fresh row on every call and does not reuse convertView.
        View rowView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDetail = (TextView) rowView.findViewById(R.id.txtDetail);
        TextView txtInfo = (TextView) rowView.findViewById(R.id.txtInfo);
        TextView txtValue = (TextView) rowView.findViewById(R.id.txtValue);

        txtDetail.setText(piutang.getCustomerRealname());
        txtDetail.setSelected(true);
        // Shows nilai, a dash, then bayar, each formatted by StringFunc.toStrUSD; saldo is
        // formatted the same way on the next line.
        txtInfo.setText(StringFunc.toStrUSD(piutang.getNilai())+" - "+StringFunc.toStrUSD(piutang.getBayar()));
        txtValue.setText(StringFunc.toStrUSD(piutang.getSaldo()));

        return rowView;
    }
}
