/*
 * Keeps a LinkedList of Price rows that is the same list handed to ArrayAdapter, so the helpers
 * here edit it in place and then call notifyDataSetChanged to redraw the list. Rows are matched by
 * string equality on getUxid, and delete, update, exists, info and addList each scan the whole
 * list in order. getView builds one row per position and shows the product name, product code, the
 * price's own name as the unit, and the formatted value.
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
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class PriceAdapter extends ArrayAdapter<Price> {

    /**
     * Same object the superclass was given, so changes made here and through ArrayAdapter act on
     * one list.
     */
    public LinkedList<Price> priceList;
    private Context mContext;
    int layoutListViewItem;
    AppSettings appSettings;

    public PriceAdapter(Context context, int textViewResourceId, LinkedList<Price> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutListViewItem = textViewResourceId;
        priceList = objects;
        appSettings = new AppSettings(mContext);
    }

    /**
     * The i-- keeps the index on the element that slid into the removed slot, so adjacent matches
     * are all removed. Deleting B from [A,B,B,C] removes index 1, steps back to 0, advances to 1
     * and removes the second B. A redraw fires even when nothing matched.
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
     * Only the first row with the same uxid is replaced. With no match the list is unchanged but a
     * redraw still fires.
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
     * Never returns null: a miss yields a new empty Price, so callers that must tell a miss apart
     * should check exists first.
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
     * exists checks the growing list, so duplicates inside list_ go in once: with [A] present and
     * list_ [A,B,B], only one B is appended. A redraw fires whenever list_ is non-empty, even if
     * nothing was added.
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
     * Returns null on an empty list instead of throwing.
     */
    public Price getFirstItem(){
        Price item = null;
        if(getCount()>0){
            item = priceList.get(0);
        }
        return item;
    }

    public Price getLastItem(){
        Price item = null;
        if(getCount() > 0){
            // With three rows this reads index 2.
            item = priceList.get(getCount() -1);
        }
        return item;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must trigger the redraw.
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
        // The position is used as the id, so ids change when rows are inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Price data = priceList.get(i);
        // The recycled view argument is not reused; every call inflates a new row.
        View myview = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutListViewItem,viewGroup,false);

        TextView txtName = (TextView) myview.findViewById(R.id.txtName);
        TextView txtCode = (TextView) myview.findViewById(R.id.txtCode);
        TextView txtUnit = (TextView) myview.findViewById(R.id.txtUnit);
        TextView txtPrice = (TextView) myview.findViewById(R.id.txtPrice);

        txtName.setText(data.getProductName());
        // A TextView must be selected for marquee ellipsizing to scroll long names.
        txtName.setSelected(true);
        txtCode.setText(data.getProductCode());

        txtUnit.setText(data.getName());
        txtPrice.setText(StringFunc.toStrUSD(data.getValue()));

        return myview;
    }
}
