/*
 * Backs a list of Hutang records with one LinkedList that is shared by ArrayAdapter and
 * hutangList. Records are located by uxid through exists and info, batches are appended through
 * addList, and records are replaced or removed through update and delete, each followed by a
 * redraw; addFirst skips the redraw. getView renders the supplier real name, then nilai and bayar,
 * then saldo.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class ReportHutangAdapter extends ArrayAdapter<Hutang> {
    private Context mContext;
    /**
     * Public and shared with the caller, so edits made to it directly need notifyDataSetChanged
     * before the view changes.
     */
    public LinkedList<Hutang> hutangList;
    int layoutListViewItem;

    public ReportHutangAdapter(Context context, int layout, LinkedList<Hutang> list) {
        super(context, layout, list);
        this.mContext = context;
        this.layoutListViewItem = layout;
        this.hutangList = list;
    }
    /**
     * Removes every record with the given uxid by index, and redraws whether or not any were
     * removed.
     */
    public void delete(String uxid){
        for (int i=0; i<hutangList.size(); i++){
            Hutang hutang = hutangList.get(i);
            if (hutang.getUxid().equals(uxid)){
                hutangList.remove(i);
                // The next record slides into index i after removal, so i is reduced to examine it
                // on the next pass.
                i--;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * The first uxid match is replaced and the loop stops; on a miss the view is still notified.
     */
    public void update(Hutang newHutang){
        for (int i=0; i<hutangList.size(); i++){
            Hutang hutang = hutangList.get(i);
            if (hutang.getUxid().equals(newHutang.getUxid())){
                hutangList.set(i, newHutang);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid){
        boolean found = false;
        for (int i=0; i<hutangList.size(); i++){
            Hutang hutang = hutangList.get(i);
            if (hutang.getUxid().equals(uxid)){
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * On a miss it returns a new empty Hutang, not null, so check exists to distinguish a miss.
     */
    public Hutang info(String uxid){
        Hutang newHutang = new Hutang();
        for (int i=0; i<hutangList.size(); i++){
            Hutang hutang = hutangList.get(i);
            if (hutang.getUxid().equals(uxid)){
                newHutang = hutang;
                break;
            }
        }
        return newHutang;
    }

    /**
     * Appends records whose uxid is not already listed, counting ones added earlier in the same
     * batch, and redraws for any non-empty batch.
     */
    public void addList(LinkedList<Hutang> list){
        for (int i=0; i<list.size(); i++){
            Hutang hutang = list.get(i);
            if (!exists(hutang.getUxid())) hutangList.add(hutang);
        }
        if (list.size() > 0) notifyDataSetChanged();
    }

    /**
     * Returns null on an empty list; getLastItem does the same and otherwise reads index count-1.
     */
    public Hutang getFirstItem(){
        Hutang firstData = null;
        if (getCount() > 0) firstData = hutangList.get(0);
        return firstData;
    }

    public Hutang getLastItem(){
        Hutang lastData = null;
        if (getCount() > 0) lastData = hutangList.get(getCount()-1);
        return lastData;
    }

    /**
     * Inserts at the front without redrawing; existing rows shift one position down.
     */
    public void addFirst(Hutang item){
        hutangList.addFirst(item);
    }

    @Override
    public int getCount() {
        return hutangList.size();
    }

    @Override
    public Hutang getItem(int position) {
        return hutangList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when records are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Hutang hutang = hutangList.get(position);

        // Every call inflates a new row from the layout given to the constructor, ignoring
        // convertView.
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtDetail = (TextView) rowView.findViewById(R.id.txtDetail);
        TextView txtInfo = (TextView) rowView.findViewById(R.id.txtInfo);
        TextView txtValue = (TextView) rowView.findViewById(R.id.txtValue);

        txtDetail.setText(hutang.getSupplierRealname());
        txtDetail.setSelected(true);
        // Shows nilai, a dash, then bayar, each formatted by StringFunc.toStrUSD.
        txtInfo.setText(StringFunc.toStrUSD(hutang.getNilai())+" - "+StringFunc.toStrUSD(hutang.getBayar()));
        txtValue.setText(StringFunc.toStrUSD(hutang.getSaldo()));

        return rowView;
    }
}
