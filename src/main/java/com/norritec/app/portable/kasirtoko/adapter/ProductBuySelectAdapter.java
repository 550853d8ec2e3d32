/*
 * Backs a product picker whose rows show the base price, over a LinkedList shared with
 * ArrayAdapter and edited by uxid-matching helpers that then request a redraw. getView checks the
 * "sw_product_image" setting for each row. With the setting on, the product's image file is loaded
 * from the app's images folder through Ion. With it off, the image area is collapsed. Only
 * products of type "BARANG" show their stock amount beside the unit.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.LinkedList;

public class ProductBuySelectAdapter extends ArrayAdapter<Product> {

    /**
     * Shared with the superclass, so mutations here are what the list view displays after a
     * notify.
     */
    public LinkedList<Product> productList;
    private Context mContext;
    int layoutListViewItem;
    /**
     * Built from the constructor's context and queried per row in getView.
     */
    AppSettings appSettings;

    public ProductBuySelectAdapter(Context context, int textViewResourceId, LinkedList<Product> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutListViewItem = textViewResourceId;
        productList = objects;
        appSettings = new AppSettings(mContext);
    }

    /**
     * After a removal, i-- makes the loop revisit the index that now holds the next element.
     * Removing X from [X,X,Y] therefore leaves [Y]. The redraw fires regardless of matches.
     */
    public void delete(String idx){
        for(int i = 0; i < productList.size(); i++){
            Product item = productList.get(i);
            if(item.getUxid().equals(idx)){
                productList.remove(item);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Overwrites the first row whose uxid equals the argument's. On no match the redraw still
     * fires.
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
     * Falls back to a new empty Product on a miss, never null.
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
     * The duplicate check runs against the list as it grows, so a uxid occurring twice in list_ is
     * added once. A non-empty list_ always triggers a redraw, even if every item was skipped.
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
     * Null when the list is empty.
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
            // Last index is getCount() - 1, for example 3 for four rows.
            item = productList.get(getCount() -1);
        }
        return item;
    }

    /**
     * The caller must call notifyDataSetChanged afterwards, since this does not.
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
        // The id equals the position and shifts as rows move.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Product data = productList.get(i);
        // Inflates a new row every time rather than reusing the supplied view.
        View myview = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutListViewItem,viewGroup,false);

        TextView txtName = (TextView) myview.findViewById(R.id.txtName);
        TextView txtCode = (TextView) myview.findViewById(R.id.txtCode);
        TextView txtUnit = (TextView) myview.findViewById(R.id.txtUnit);
        TextView txtPrice = (TextView) myview.findViewById(R.id.txtPrice);
        LinearLayout layoutImage = (LinearLayout) myview.findViewById(R.id.layoutImage);
        ImageView imgPhoto = (ImageView) myview.findViewById(R.id.img);

        // Defaults to true, so images show unless the setting was turned off.
        boolean sw_product_image = appSettings.getBoolean("sw_product_image", true);
        if(sw_product_image){

            // Loading is attempted only for a non-empty image name whose file exists in the images
            // folder. Otherwise the ImageView keeps its layout content.
            if(!TextUtils.isEmpty(data.getImage())) {
                File folderImages = new AppDir("KasirToko").dir("images");
                File imgFile = new File(folderImages, data.getImage());
                if (imgFile.exists()) {
                    // While loading, the loading drawable shows; on failure, product_default
                    // replaces it.
                    Ion.with(imgPhoto)
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.product_default)
                            .load(imgFile.getAbsolutePath());
                }
            }

        }else{
            // Collapses the image column so the text fills the row.
            layoutImage.setVisibility(View.GONE);
        }

        txtName.setText(data.getName());
        txtName.setSelected(true);
        txtCode.setText(data.getCode());
        // "BARANG" products show stock amount followed by unit. Other types show only the unit.
        if(data.getType().equals("BARANG")){
            txtUnit.setText(StringFunc.toStr(data.getStockAmount(), 2) + " " + data.getUnit());
        }else {
            txtUnit.setText(data.getUnit());
        }
        // Unlike ProductAdapter, this row shows the base price rather than the sale price, for
        // every type.
        txtPrice.setText(StringFunc.toStrUSD(data.getBasePrice()));

        return myview;
    }
}
