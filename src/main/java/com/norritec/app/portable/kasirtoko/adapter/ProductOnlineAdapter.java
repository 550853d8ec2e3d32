/*
 * Backs a list of products whose images come from a remote server, over a LinkedList shared with
 * ArrayAdapter and edited through uxid-matching helpers that request a redraw. getView always
 * requests a remote image when the product has an image name; no settings are consulted. Stock is
 * shown only when the amount is positive, and products whose visible flag is "0" get a red name.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.koushikdutta.ion.Ion;

import java.util.LinkedList;

public class ProductOnlineAdapter extends ArrayAdapter<Product> {

    /**
     * The superclass holds the same list, so edits here are what the view renders.
     */
    public LinkedList<Product> productList;
    private Context mContext;
    int layoutListViewItem;
    AppSettings appSettings;

    public ProductOnlineAdapter(Context context, int textViewResourceId, LinkedList<Product> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutListViewItem = textViewResourceId;
        productList = objects;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Removes by index rather than by object. The i-- then re-checks the element that shifted into
     * position i, so consecutive matches are all removed. Redraw is unconditional.
     */
    public void delete(String idx){
        for(int i = 0; i < productList.size(); i++){
            Product item = productList.get(i);
            if(item.getUxid().equals(idx)){
                productList.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the first uxid match is replaced. Without a match, the redraw still happens.
     */
    public void update(Product itemsave){

        for(int i = 0; i < productList.size(); i++){
            Product item = productList.get(i);
            if(item.getUxid().equals(itemsave.getUxid())){
                productList.set(i,itemsave);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists (String idx){
        boolean ada = false;
        for(int i = 0; i < productList.size(); i++){
            Product item = productList.get(i);
            if(item.getUxid().equals(idx)){
                ada = true;
                break;
            }
        }
        return  ada;
    }

    /**
     * Returns a freshly built Product instead of null when nothing matches.
     */
    public Product info(String idx){
        Product item = new Product();
        for(int i = 0; i < productList.size(); i++){
            Product _item = productList.get(i);
            if(_item.getUxid().equals(idx)){
                item = _item;
                break;
            }
        }
        return  item;
    }

    /**
     * Since exists scans the list being appended to, repeats within list_ are added once. With [A]
     * present and list_ [B,A,B], the result is [A,B]. A non-empty list_ always triggers
     * notifyDataSetChanged.
     */
    public void addList(LinkedList<Product> list_){
        for(int i = 0; i < list_.size(); i++){
            Product _item = list_.get(i);
            if(!exists(_item.getUxid())){
                productList.add(_item);
            }
        }
        if(list_.size()>0){ notifyDataSetChanged(); }
    }

    /**
     * Yields null for an empty list.
     */
    public Product getFirstItem(){
        Product item = null;
        if(getCount()>0){
            item = productList.get(0);
        }
        return item;
    }

    public Product getLastItem(){
        Product item = null;
        if(getCount() > 0){
            // Index count minus one, for example 1 when there are two rows.
            item = productList.get(getCount() -1);
        }
        return item;
    }

    /**
     * No notifyDataSetChanged here; the caller handles the redraw.
     */
    public void addFirst (Product item){
        productList.addFirst(item);
    }

    @Override
    public int getCount() {
        return productList.size();
    }

    @Override
    public Product getItem(int i) {
        return productList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Product data = productList.get(i);
        // Each call inflates a new row; the recycled view is unused.
        View myview = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutListViewItem,viewGroup,false);

        TextView txtName = (TextView) myview.findViewById(R.id.txtName);
        TextView txtCode = (TextView) myview.findViewById(R.id.txtCode);
        TextView txtUnit = (TextView) myview.findViewById(R.id.txtUnit);
        TextView txtPrice = (TextView) myview.findViewById(R.id.txtPrice);
        ImageView imgPhoto = (ImageView) myview.findViewById(R.id.img);

        if(!TextUtils.isEmpty(data.getImage())) {
            // The URL is a fixed remote path ending in "100_" followed by the image name. Ion
            // shows the loading drawable meanwhile and product_default if the fetch fails.
            Ion.with(imgPhoto)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.product_default)
                    .load("http://market.example/images/product/100_" + data.getImage());
        }

        txtName.setText(data.getName());
        txtName.setSelected(true);
        txtCode.setText(data.getCode());
        // A stock of 0 or less hides the amount and shows just the unit, for example 3 with unit
        // pcs versus only pcs.
        if(data.getStockAmount() > 0){
            txtUnit.setText(StringFunc.toStr(data.getStockAmount(), 2) + " " + data.getUnit());
        }else {
            txtUnit.setText(data.getUnit());
        }
        // The sale price is shown for every product.
        txtPrice.setText(StringFunc.toStrUSD(data.getSalePrice()));

        // Red marks a product whose visible value is "0". There is no else branch that resets the
        // colour, so other products keep the layout's colour.
        if(data.getVisible().equals("0")){
            txtName.setTextColor(Color.RED);
        }

        return myview;
    }
}
