/*
 * Feeds a list view with Customer rows, one per list entry, each showing the real name and the
 * phone. delete, update and exists walk the list from the start and match entries by uxid with
 * equals, so every entry needs a non-null uxid; delete and update then call notifyDataSetChanged
 * so the view redraws from the changed list.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Customer;

import java.util.LinkedList;

/**
 * Wraps the caller's LinkedList without copying it. The same list is handed to ArrayAdapter and
 * kept here, so whatever customerList holds is what the list view shows.
 */
public class CustomerAdapter extends ArrayAdapter<Customer> {
    public LinkedList<Customer> customerList;
    private Context mContext;
    /**
     * Layout resource inflated for each row; it must hold TextViews with ids txtName and txtPhone.
     */
    int layoutListViewItem;

    public CustomerAdapter(Context mContext, int layoutListViewItem, LinkedList<Customer> customerList) {
        super(mContext, layoutListViewItem, customerList);
        this.mContext = mContext;
        this.layoutListViewItem = layoutListViewItem;
        this.customerList = customerList;
    }

    /**
     * Removes the first entry with a matching uxid.
     */
    public void delete(String uxid) {
        for(int i=0;i<customerList.size();i++) {
            if (customerList.get(i).getUxid().equals(uxid)){
                customerList.remove(i);
                break;
            }
        }
        this.notifyDataSetChanged();
    }
    /**
     * Replaces the first entry whose uxid equals customer's uxid; when none matches the list is
     * left as it is, though the view is still notified.
     */
    public void update(Customer customer){
        for(int i=0;i<customerList.size();i++) {
            if (customerList.get(i).getUxid().equals(customer.getUxid())){
                customerList.set(i,customer);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Stops at the first match; an empty list gives false.
     */
    public boolean exists(String uxid) {
        boolean isexist = false;
        for(int i=0;i<customerList.size();i++) {
            Customer customer = customerList.get(i);
            if (customer.getUxid().equals(uxid)){
                isexist = true;
                break;
            }
        }
        return isexist;
    }

    @Override
    public int getCount() {
        return customerList.size();
    }

    @Override
    public Customer getItem(int i) {
        return customerList.get(i);
    }

    /**
     * The id is the row position, so after a delete the same id can name a different customer.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Customer customer = customerList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row; convertView is not reused.
        View vCell = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtName = (TextView) vCell.findViewById(R.id.txtName);
        TextView txtPhone = (TextView) vCell.findViewById(R.id.txtPhone);

        txtName.setText(customer.getRealname());
        txtName.setSelected(true);
        txtPhone.setText(customer.getPhone());
        return vCell;
    }


}
