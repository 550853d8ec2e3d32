/*
 * Feeds a list view with one row per printer item, showing its name and address, from a LinkedList
 * that the discovery page keeps adding to. The same list object is handed to ArrayAdapter, so
 * ArrayAdapter's add and clear change printerItemList, and getCount and getItem read that list
 * directly.
 */
package com.norritec.app.portable.kasirtoko.rongta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;

import java.util.LinkedList;

public class PrinterItemAdapter extends ArrayAdapter<PrinterItem> {
    int layoutListViewItem;
    public LinkedList<PrinterItem> printerItemList;
    private Context mContext;

    public PrinterItemAdapter(Context context, int layoutListViewItem, LinkedList<PrinterItem> printerItemList) {
        super(context, layoutListViewItem, printerItemList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.printerItemList = printerItemList;
    }

    /**
     * A linear scan by address that keeps a device from being listed twice; it returns false for
     * an empty list.
     */
    public boolean exists(String id) {
        boolean x = false;
        for (int i = 0; i < printerItemList.size(); i++) {
            if (id.equals(printerItemList.get(i).getAddress())) {
                x = true;
                break;
            }
        }

        return x;
    }

    /**
     * Inserts straight into the shared list; unlike ArrayAdapter's add, it sends no change
     * notification itself.
     */
    public void addFirst(PrinterItem object) {
        this.printerItemList.addFirst(object);
    }

    public int getCount() {
        return (this.printerItemList.size());
    }

    public PrinterItem getItem(int position) {
        return printerItemList.get(position);
    }

    /**
     * Inflates a fresh row on every call and never reuses convertView.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        PrinterItem item = printerItemList.get(position);

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listViewItem = layoutInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) listViewItem.findViewById(R.id.txtName);
        TextView txtAdress = (TextView) listViewItem.findViewById(R.id.txtAddress);

        txtName.setText(item.getName());
        txtName.setSelected(true);
        txtAdress.setText(item.getAddress());

        return listViewItem;
    }

    /**
     * The row id is simply the position.
     */
    public long getItemId(int position) {
        return position;
    }

}
