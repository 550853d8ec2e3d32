/*
 * Backs a selection list of Price entries with a LinkedList that it shares with ArrayAdapter.
 * Helpers edit that list in place and then call notifyDataSetChanged, matching rows by string
 * equality on getUxid. Each row shows only the price's name and its formatted value.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Price;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class PriceSelectAdapter extends ArrayAdapter<Price> {

    public LinkedList<Price> priceList;
    private Context mContext;
    int layoutListViewItem;

    public PriceSelectAdapter(Context context, int textViewResourceId, LinkedList<Price> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutListViewItem = textViewResourceId;
        priceList = objects;
    }

    /**
     * Stepping i back after each removal means the element that shifted into slot i is checked
     * next, so repeated matches are all dropped. notifyDataSetChanged runs even if no row matched.
     */
    public void delete(String idx){
        for(int i = 0; i < priceList.size(); i++){
            Price item = priceList.get(i);
            if(item.getUxid().equals(idx)){
                priceList.remove(item);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stops at the first matching uxid. A miss leaves the list unchanged but still triggers a
     * redraw.
     */
    public void update(Price itemsave){

        for(int i = 0; i < priceList.size(); i++){
            Price item = priceList.get(i);
            if(item.getUxid().equals(itemsave.getUxid())){
                priceList.set(i,itemsave);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists (String idx){
        boolean ada = false;
        for(int i = 0; i < priceList.size(); i++){
            Price item = priceList.get(i);
            if(item.getUxid().equals(idx)){
                ada = true;
                break;
            }
        }
        return  ada;
    }

    /**
     * Returns a blank new Price rather than null when no uxid matches.
     */
    public Price info(String idx){
        Price item = new Price();
        for(int i = 0; i < priceList.size(); i++){
            Price _item = priceList.get(i);
            if(_item.getUxid().equals(idx)){
                item = _item;
                break;
            }
        }
        return  item;
    }

    /**
     * Because exists sees items already appended, a uxid repeated within list_ is added only once.
     * The redraw depends on list_ being non-empty, not on whether anything was added.
     */
    public void addList(LinkedList<Price> list_){
        for(int i = 0; i < list_.size(); i++){
            Price _item = list_.get(i);
            if(!exists(_item.getUxid())){
                priceList.add(_item);
            }
        }
        if(list_.size()>0){ notifyDataSetChanged(); }
    }

    /**
     * Inserts at index 0 without a redraw. The caller is expected to call notifyDataSetChanged.
     */
    public void addFirst (Price item){
        priceList.addFirst(item);
    }

    @Override
    public int getCount() {
        return priceList.size();
    }

    @Override
    public Price getItem(int i) {
        return priceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row position serves as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Price data = priceList.get(i);
        // A fresh row is inflated on each call; the view passed in is ignored.
        View myview = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutListViewItem,viewGroup,false);

        TextView txtName = (TextView) myview.findViewById(R.id.txtName);
        TextView txtValue = (TextView) myview.findViewById(R.id.txtValue);

        // Unlike PriceAdapter, no product name or code is shown, only the price's own name and its
        // value.
        txtName.setText(data.getName());
        txtName.setSelected(true);

        txtValue.setText(StringFunc.toStrUSD(data.getValue()));

        return myview;
    }
}
