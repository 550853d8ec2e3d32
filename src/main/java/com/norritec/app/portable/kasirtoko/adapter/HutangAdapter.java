/*
 * Backs a ListView of Hutang records, each keyed by a uxid string, with one freshly inflated row
 * per position. delete, update, addList and the lookups scan the shared LinkedList linearly by
 * uxid. delete, update and addList then call notifyDataSetChanged, while addFirst leaves that to
 * the caller. getView shows the start and expiry dates and the amounts, plus either the
 * outstanding amounts in red or "LUNAS" in blue.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class HutangAdapter extends ArrayAdapter<Hutang> {

    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Hutang> hutangList;

    public HutangAdapter(Context context, int _layoutListViewItem, LinkedList<Hutang> objects) {
        super(context, _layoutListViewItem, objects);
        mContext =  context ;
        layoutListViewItem = _layoutListViewItem;
        hutangList = objects;
    }

    /**
     * Removes every item with this uxid. Stepping i back after a removal re-checks the slot that
     * the next item shifted into.
     */
    public void delete(String uxid) {
        for (int i=0; i< hutangList.size(); i++) {
            Hutang hutang = hutangList.get(i);
            if (hutang.getUxid().equals(uxid)) {
                hutangList.remove(hutang);
                i--;
            }
        }
        notifyDataSetChanged();
    }
    public void update(Hutang hutang) {
        for (int i=0; i< hutangList.size(); i++) {
            if (hutangList.get(i).getUxid().equals(hutang.getUxid())) {
                hutangList.set(i, hutang);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid) {
        boolean intExist = false;
        for (int i=0; i< hutangList.size(); i++) {
            if (hutangList.get(i).getUxid().equals(uxid)) {
                intExist = true;
                break;
            }
        }
        return intExist;
    }
    /**
     * Never returns null: with no match it returns a new, empty Hutang.
     */
    public Hutang info(String uxid) {
        Hutang hutang  = new Hutang();
        for (int i=0; i< hutangList.size(); i++) {
            Hutang item = hutangList.get(i);
            if (item.getUxid().equals(uxid)) {
                hutang = item;
                break;
            }
        }
        return hutang;
    }

    /**
     * Appends only items whose uxid is not already present. Each accepted item is added before the
     * next check, so duplicates inside hutangItems are also dropped. A non-empty input triggers a
     * refresh even if nothing was added.
     */
    public void addList(LinkedList<Hutang> hutangItems) {
        for (int i=0;i<hutangItems.size();i++) {
            Hutang hutang = hutangItems.get(i);
            if ( !exists(hutang.getUxid())) {
                hutangList.add(hutang);
            }
        }
        if (hutangItems.size()>0)
            notifyDataSetChanged();
    }
    /**
     * Both this and getLastItem return null for an empty list.
     */
    public Hutang getFirstItem(){
        Hutang hutang = null;
        if (getCount()>0)
            hutang = hutangList.get(0);
        return hutang;
    }
    public Hutang getLastItem(){
        Hutang hutang = null;
        if (getCount()>0)
            hutang = hutangList.get(getCount()-1);
        return hutang;
    }

    /**
     * Sends no change notice; the ListView shows the new first row only after a later
     * notifyDataSetChanged.
     */
    public void addFirst(Hutang hutang) {
        hutangList.addFirst(hutang);
    }

    @Override
    public int getCount() {
        return hutangList.size();
    }

    @Override
    public Hutang getItem(int i) {
        return hutangList.get(i);
    }

    /**
     * The id is just the position, so it does not follow an item when the list is reordered.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Hutang hutang = hutangList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The passed-in view is not reused. Every row therefore starts from the layout's default
        // colors and only needs the red and blue set below.
        View rowView = inflater.inflate(layoutListViewItem, viewGroup, false);

        TextView txtDate1 = (TextView) rowView.findViewById(R.id.txtDate1);
        TextView txtDate2 = (TextView) rowView.findViewById(R.id.txtDate2);
        TextView txtValue = (TextView) rowView.findViewById(R.id.txtValue);
        TextView txtTotal = (TextView) rowView.findViewById(R.id.txtTotal);
        TextView txtStatus = (TextView) rowView.findViewById(R.id.txtStatus);
        txtDate1.setText(hutang.getDateStart());
        txtDate2.setText(hutang.getDateExpired());
        txtValue.setText(StringFunc.toStrUSD(hutang.getNilai()));
        txtTotal.setText(StringFunc.toStrUSD(hutang.getSaldo()));
        // The current timestamp is compared directly with getTimeExpired, so both must use the
        // same time scale.
        int mDate=TimeFunc.getTimestamp();
        txtStatus.setText(StringFunc.toStrUSD(hutang.getNilai()) + " - " + StringFunc.toStrUSD(hutang.getBayar()));
        // With saldo above zero, the status reads nilai and bayar joined by " - " in red. For
        // example, 100000 and 40000 show the two formatted amounts around the dash. The expiry
        // date also turns red once now is past the expiry time. A saldo of zero or below replaces
        // the text with "LUNAS".
        if (hutang.getSaldo()>0) {
            txtStatus.setTextColor(Color.RED);
            if (mDate > hutang.getTimeExpired()) {
                txtDate2.setTextColor(Color.RED);
            }
        } else {
            txtStatus.setText("LUNAS");
            txtStatus.setTextColor(Color.BLUE);
        }
        return rowView;
    }



}
