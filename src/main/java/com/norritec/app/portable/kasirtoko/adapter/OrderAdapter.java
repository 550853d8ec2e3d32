/*
 * Backs a ListView of Order records keyed by uxid and shows each one as a numbered row with
 * customer name, order number and total. Lookups and edits scan the shared LinkedList linearly by
 * uxid. delete, update and addList refresh the view, while addFirst leaves that to the caller.
 * getFirstItem and getLastItem give null for an empty list.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Order;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class OrderAdapter extends ArrayAdapter<Order> {

    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Order> orderList;

    public OrderAdapter(Context context, int _layoutListViewItem, LinkedList<Order> objects) {
        super(context, _layoutListViewItem, objects);
        mContext =  context ;
        layoutListViewItem = _layoutListViewItem;
        orderList = objects;
    }

    /**
     * Removes all orders with this uxid; the decrement after each removal re-examines the index
     * that the next order moved into.
     */
    public void delete(String uxid) {
        for (int i=0; i< orderList.size(); i++) {
            Order order = orderList.get(i);
            if (order.getUxid().equals(uxid)) {
                orderList.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    public void update(Order order) {
        for (int i=0; i< orderList.size(); i++) {
            if (orderList.get(i).getUxid().equals(order.getUxid())) {
                orderList.set(i, order);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String uxid) {
        boolean intExist = false;
        for (int i=0; i< orderList.size(); i++) {
            if (orderList.get(i).getUxid().equals(uxid)) {
                intExist = true;
                break;
            }
        }
        return intExist;
    }
    /**
     * With no match, returns a new, empty Order instead of null.
     */
    public Order info(String uxid) {
        Order order = new Order();
        for (int i=0; i< orderList.size(); i++) {
            Order item = orderList.get(i);
            if (item.getUxid().equals(uxid)) {
                order = item;
                break;
            }
        }
        return order;
    }

    /**
     * Adds only orders whose uxid is not already listed, which also drops repeats within
     * orderItems. Refreshes whenever orderItems is non-empty.
     */
    public void addList(LinkedList<Order> orderItems) {
        for (int i=0;i<orderItems.size();i++) {
            Order order = orderItems.get(i);
            if ( !exists(order.getUxid())) {
                orderList.add(order);
            }
        }
        if (orderItems.size()>0)
            notifyDataSetChanged();
    }
    public Order getFirstItem(){
        Order order = null;
        if (getCount()>0)
            order = orderList.get(0);
        return order;
    }
    public Order getLastItem(){
        Order order = null;
        if (getCount()>0)
            order = orderList.get(getCount()-1);
        return order;
    }

    /**
     * No change notice is sent here.
     */
    public void addFirst(Order order) {
        orderList.addFirst(order);
    }

    @Override
    public int getCount() {
        return orderList.size();
    }

    @Override
    public Order getItem(int i) {
        return orderList.get(i);
    }

    /**
     * Returns the position, which changes for an item when items before it are added or removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Order order = orderList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row rather than reusing the view passed in.
        View rowView = inflater.inflate(layoutListViewItem, viewGroup, false);

        TextView txtNo = (TextView) rowView.findViewById(R.id.txtNo);
        TextView txtCustomer = (TextView) rowView.findViewById(R.id.txtCustomer);
        TextView txtNumber = (TextView) rowView.findViewById(R.id.txtNumber);
        TextView txtValue = (TextView) rowView.findViewById(R.id.txtValue);
        // The row number is the position plus one, so position 0 shows "1". The order number gets
        // a "#" prefix, so number 15 shows "#15".
        txtNo.setText(String.valueOf(position+1));
        txtCustomer.setText(order.getCustomerRealname());
        txtCustomer.setSelected(true);
        txtNumber.setText("#"+order.getNumber());
        txtValue.setText(StringFunc.toStrUSD(order.getTotal()));

        return rowView;
    }

}
