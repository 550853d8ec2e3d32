/*
 * Backs a list of suppliers for an AdapterView using a LinkedList that is passed to ArrayAdapter
 * and also read directly by the overridden getCount, getItem and getView. Suppliers are matched by
 * uxid, and delete, update, exists, info and addList each scan the whole list in order. delete and
 * update always notify the view, addList notifies only when given a non-empty list, and addFirst
 * does not notify. Each row shows the supplier's real name and phone.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Supplier;

import java.util.LinkedList;

public class SupplierAdapter extends ArrayAdapter<Supplier> {
    /**
     * The same list object goes to the base class. The caller's list is stored without copying, so
     * changes the caller makes to it show on the next redraw.
     */
    public LinkedList<Supplier> supplierList;
    private Context mContext;
    int layoutListViewItem;

    public SupplierAdapter(Context mContext, int layoutListViewItem, LinkedList<Supplier> supplierList) {
        super(mContext, layoutListViewItem, supplierList);
        this.mContext = mContext;
        this.layoutListViewItem = layoutListViewItem;
        this.supplierList = supplierList;
    }

    /**
     * Removes every entry whose uxid matches, not just the first one, and then notifies the view.
     */
    public void delete(String uxid) {
        for(int i=0;i<supplierList.size();i++) {
            Supplier supplier = supplierList.get(i);
            if (supplier.getUxid().equals(uxid)){
                supplierList.remove(i);
                // Stepping i back rechecks the element that moved into slot i. With [A,B,B,C] and
                // uxid B, i=1 removes the first B, i goes back to 0 and then forward to 1, and the
                // second B is removed, leaving [A,C].
                i--;
            }
        }
        this.notifyDataSetChanged();
    }
    /**
     * Replaces only the first entry with the same uxid. With no match the list is unchanged, but
     * the view is still notified.
     */
    public void update(Supplier supplier){
        for(int i=0;i<supplierList.size();i++) {
            if (supplierList.get(i).getUxid().equals(supplier.getUxid())){
                supplierList.set(i,supplier);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean exists(String uxid) {
        boolean isexist = false;
        for(int i=0;i<supplierList.size();i++) {
            Supplier supplier = supplierList.get(i);
            if (supplier.getUxid().equals(uxid)){
                isexist = true;
                break;
            }
        }
        return isexist;
    }
    /**
     * Returns a new empty Supplier rather than null when nothing matches, so use exists to tell
     * the two cases apart.
     */
    public Supplier info(String uxid) {
        Supplier supplier = new Supplier();
        for(int i=0;i<supplierList.size();i++) {
            Supplier supplier2 = supplierList.get(i);
            if (supplier2.getUxid().equals(uxid)){
                supplier = supplier2;
                break;
            }
        }
        return supplier;
    }


    /**
     * Appends each incoming supplier whose uxid is not present yet. Because later exists calls see
     * the items already added, a uxid repeated inside mSupplierList is added once.
     */
    public void addList(LinkedList<Supplier> mSupplierList) {
        for(int i=0;i<mSupplierList.size();i++) {
            Supplier toko = mSupplierList.get(i);
            if (!exists(toko.getUxid())){
                supplierList.add(toko);
            }
        }
        // Notifies whenever the input is non-empty, even if every item was already present.
        if (mSupplierList.size() > 0) {
            this.notifyDataSetChanged();
        }
    }


    /**
     * Inserts at the head without notifying, so the new row appears only after a later
     * notifyDataSetChanged.
     */
    public void addFirst(Supplier supplier) {
        supplierList.addFirst(supplier);
    }

    @Override
    public int getCount() {
        return supplierList.size();
    }

    @Override
    public Supplier getItem(int i) {
        return supplierList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, so it shifts when earlier items are added or removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Supplier supplier = supplierList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call; convertView is not reused.
        View vCell = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtName = (TextView) vCell.findViewById(R.id.txtName);
        TextView txtPhone = (TextView) vCell.findViewById(R.id.txtPhone);

        txtName.setText(supplier.getRealname());
        txtName.setSelected(true);
        txtPhone.setText(supplier.getPhone());
        return vCell;
    }


}
