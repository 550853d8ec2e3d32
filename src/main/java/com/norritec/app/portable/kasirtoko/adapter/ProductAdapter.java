/*
 * Backs a product list view with a LinkedList shared with ArrayAdapter, and keeps it editable by
 * uxid through linear-scan helpers that mutate it and then request a redraw. Rendering a row reads
 * the "sw_product_image" setting each time. When the setting is on, the product's image file is
 * loaded asynchronously from the app's images folder with Ion. When it is off, the image area is
 * hidden. Unit and base price text depend on whether the product type is "BARANG": that type shows
 * stock with its unit plus the base price, and other types show only the unit.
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

public class ProductAdapter extends ArrayAdapter<Product> {

    /**
     * Same instance as the superclass list, so edits here change what ArrayAdapter serves.
     */
    public LinkedList<Product> productList;
    private Context mContext;
    int layoutListViewItem;
    /**
     * Created once per adapter and read on every getView call to decide whether images are shown.
     */
    AppSettings appSettings;

    public ProductAdapter(Context context, int textViewResourceId, LinkedList<Product> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        layoutListViewItem = textViewResourceId;
        productList = objects;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Decrementing i after a removal re-examines the slot the next element moved into, so
     * consecutive matches such as two equal uxids at positions 1 and 2 are both removed. The
     * redraw is unconditional.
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
     * Replaces just the first matching product. If none matches, the list is unchanged but a
     * redraw is still requested.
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
     * A miss returns a newly constructed Product, never null, so use exists to tell a miss from a
     * real entry.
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
     * Skips any uxid already present, including ones appended earlier in this same loop, so [A]
     * plus list_ [A,B,B] ends as [A,B]. notifyDataSetChanged runs for any non-empty list_.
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
     * Null signals an empty list.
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
            // getCount is productList.size(), so with five rows this reads index 4.
            item = productList.get(getCount() -1);
        }
        return item;
    }

    /**
     * No redraw here, unlike the other mutators.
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
        // Returns the position itself, so an id is not stable across inserts or deletes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Product data = productList.get(i);
        // Each call inflates a new row and does not reuse the view argument.
        View myview = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutListViewItem,viewGroup,false);

        TextView txtName = (TextView) myview.findViewById(R.id.txtName);
        TextView txtCode = (TextView) myview.findViewById(R.id.txtCode);
        TextView txtUnit = (TextView) myview.findViewById(R.id.txtUnit);
        TextView txtBasePrice = (TextView) myview.findViewById(R.id.txtBasePrice);
        TextView txtPrice = (TextView) myview.findViewById(R.id.txtPrice);
        LinearLayout layoutImage = (LinearLayout) myview.findViewById(R.id.layoutImage);
        ImageView imgPhoto = (ImageView) myview.findViewById(R.id.img);

        // Passes true as the default, so images are shown until the setting is switched off.
        boolean sw_product_image = appSettings.getBoolean("sw_product_image", true);
        if(sw_product_image){

            // An empty image name skips loading entirely, and so does a file that is not on disk.
            // The ImageView then keeps whatever the inflated layout gives it.
            if(!TextUtils.isEmpty(data.getImage())) {
                File folderImages = new AppDir("KasirToko").dir("images");
                File imgFile = new File(folderImages, data.getImage());
                if (imgFile.exists()) {
                    // Ion shows the loading drawable while decoding and the product_default
                    // drawable if loading fails.
                    Ion.with(imgPhoto)
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.product_default)
                            .load(imgFile.getAbsolutePath());
                }
            }

        }else{
            // GONE also frees the space the image column would take.
            layoutImage.setVisibility(View.GONE);
        }

        txtName.setText(data.getName());
        txtName.setSelected(true);
        txtCode.setText(data.getCode());
        // For "BARANG" the unit line reads as stock amount then unit, and the base price is shown.
        // Other types leave the base price as a single space.
        if(data.getType().equals("BARANG")){
            txtUnit.setText(StringFunc.toStr(data.getStockAmount(), 2) + " " + data.getUnit());
            txtBasePrice.setText(StringFunc.toStrUSD(data.getBasePrice()));
        }else {
            txtUnit.setText(data.getUnit());
            txtBasePrice.setText(" ");
        }
        // The sale price is shown for every type.
        txtPrice.setText(StringFunc.toStrUSD(data.getSalePrice()));

        return myview;
    }
}
