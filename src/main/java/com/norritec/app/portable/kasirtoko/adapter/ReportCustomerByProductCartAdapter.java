/*
 * Backs a numbered list of cart entries with a single LinkedList that is shared by ArrayAdapter
 * and cartList. Entries are located by uxid through exists and info, merged through addList, and
 * changed through update and delete, which redraw the list; addFirst does not redraw. getView
 * shows the row number, the customer real name or the fallback Umum, the amount, and the sale
 * value.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class ReportCustomerByProductCartAdapter extends ArrayAdapter<Cart> {
    private Context mContext;
    /**
     * Public and shared with the caller, so changes made directly to it show only after
     * notifyDataSetChanged.
     */
    public LinkedList<Cart> cartList;
    int layoutListViewItem;

    public ReportCustomerByProductCartAdapter(Context context, int layout, LinkedList<Cart> list) {
        super(context, layout, list);
        this.mContext = context;
        this.layoutListViewItem = layout;
        this.cartList = list;
    }
    /**
     * Removes by index every cart entry with a matching uxid, then redraws even when none matched.
     */
    public void delete(String uxid){
        for (int i=0; i<cartList.size(); i++){
            Cart cart = cartList.get(i);
            if (cart.getUxid().equals(uxid)){
                cartList.remove(i);
                // The list shifts left after remove(i), so i is stepped back to re-check the same
                // index; with uxids a, a, b, both a entries are removed.
                i--;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Only the first entry with the same uxid is replaced; a miss changes nothing but still
     * redraws.
     */
    public void update(Cart newCart){
        for (int i=0; i<cartList.size(); i++){
            Cart cart = cartList.get(i);
            if (cart.getUxid().equals(newCart.getUxid())){
                cartList.set(i, newCart);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid){
        boolean found = false;
        for (int i=0; i<cartList.size(); i++){
            Cart cart = cartList.get(i);
            if (cart.getUxid().equals(uxid)){
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns a newly constructed Cart, never null, when no uxid matches.
     */
    public Cart info(String uxid){
        Cart newCart = new Cart();
        for (int i=0; i<cartList.size(); i++){
            Cart cart = cartList.get(i);
            if (cart.getUxid().equals(uxid)){
                newCart = cart;
                break;
            }
        }
        return newCart;
    }

    /**
     * Adds entries whose uxid is absent, and a uxid repeated in the batch goes in once because
     * exists scans the list as it grows; any non-empty batch triggers a redraw.
     */
    public void addList(LinkedList<Cart> list){
        for (int i=0; i<list.size(); i++){
            Cart cart = list.get(i);
            if (!exists(cart.getUxid())) cartList.add(cart);
        }
        if (list.size() > 0) notifyDataSetChanged();
    }

    /**
     * Null when there are no entries; getLastItem reads index count-1, or returns null.
     */
    public Cart getFirstItem(){
        Cart firstData = null;
        if (getCount() > 0) firstData = cartList.get(0);
        return firstData;
    }

    public Cart getLastItem(){
        Cart lastData = null;
        if (getCount() > 0) lastData = cartList.get(getCount()-1);
        return lastData;
    }

    /**
     * Head insert with no redraw; every existing position shifts by one.
     */
    public void addFirst(Cart item){
        cartList.addFirst(item);
    }

    @Override
    public int getCount() {
        return cartList.size();
    }

    @Override
    public Cart getItem(int position) {
        return cartList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it does not follow an entry when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cart cart = cartList.get(position);

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row each call, leaving convertView unused.
        View rowView = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtNo = (TextView) rowView.findViewById(R.id.txtNo);
        TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
        TextView txtAmount = (TextView) rowView.findViewById(R.id.txtAmount);
        TextView txtTotal = (TextView) rowView.findViewById(R.id.txtTotal);

        txtNo.setText(String.valueOf(position+1));
        // TextUtils.isEmpty is true for both null and "", so either case shows Umum.
        if (TextUtils.isEmpty(cart.getCustomerRealname())){
            txtName.setText("Umum");
        } else {
            txtName.setText(cart.getCustomerRealname());
        }
        txtName.setSelected(true);
        // The amount goes through StringFunc.toStr with 2 as its second argument, while the sale
        // value uses toStrUSD.
        txtAmount.setText(StringFunc.toStr(cart.getAmount(),2));
        txtTotal.setText(StringFunc.toStrUSD(cart.getSaleValue()));

        return rowView;
    }
}
