/*
 * A RecyclerView adapter that shows each Product from a caller-supplied ArrayList as an item with
 * an image, a name and a sale price, and passes image taps to a registered OnMyItemClickListener.
 * Callers change the list through add, remove, update and clear. Each of these edits the list and
 * then fires the matching RecyclerView notification, so the view stays in step with the data. When
 * a position is bound, the image is first reset to a default, and Ion then loads a local image
 * file asynchronously if the product names one and that file exists on disk.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;

public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<ProductRecyclerViewAdapter.DataObjectHolder>{
    private Context mContext;
    private ArrayList<Product> products;
    AppSettings appSettings;
    /**
     * Set through setOnItemClickListener. It must be set before the user taps an image, because
     * every click handler built in onBindViewHolder calls it directly.
     */
    private OnMyItemClickListener onMyItemClickListener;

    public void setOnItemClickListener(final OnMyItemClickListener onMyItemClickListener) {
        this.onMyItemClickListener = onMyItemClickListener;
    }

    public static class DataObjectHolder extends RecyclerView.ViewHolder implements  View.OnClickListener{
        ImageView image;
        TextView name;
        TextView info;
        public DataObjectHolder(final View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            // The holder registers itself for clicks on the whole row, but its onClick body is
            // empty. Taps therefore have an effect only through the image listener installed in
            // onBindViewHolder.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    public ProductRecyclerViewAdapter(Context context, ArrayList<Product> products){
        this.mContext = context;
        // The adapter keeps the caller's list itself rather than a copy, so every method below
        // reads and edits that same list.
        this.products = products;
        appSettings = new AppSettings(this.mContext);
    }

    /**
     * Marks each current position as changed so that every row is re-bound. With an empty list no
     * notification is sent.
     */
    public void refresh(){
        int icount = products.size();
        if(icount > 0){
            for(int i=0; i < icount; i++){
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.a_product_recycler_view_adapter, parent, false);
        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        final Product product = products.get(position);

        // Holders are recycled, so the image is reset to the default first. Without this, a
        // product with no image, or with a missing file, would keep the previous product's
        // picture.
        holder.image.setImageResource(R.drawable.product_default);
        if(!TextUtils.isEmpty(products.get(position).getImage())) {

            AppDir appDir = new AppDir("KasirToko");
            File images_dir = appDir.dir("images");

            // The stored image value is a file name resolved inside the images directory. The file
            // goes to Ion only if it exists. Ion shows the loading drawable until the image is
            // ready and falls back to the default drawable on error.
            File image_file = new File(images_dir, product.getImage());
            if(image_file.exists()) {

                Ion.with(holder.image)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.product_default)
                    .load(image_file.getAbsolutePath());
            }
        }

        holder.name.setText(product.getName());
        holder.info.setText("Rp. " + StringFunc.toStrUSD(product.getSalePrice()));

        // The typeface is created from the asset file again on every bind.
        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "MavenPro-Regular.ttf");
        holder.name.setTypeface(tf);
        holder.name.setSelected(true);
        holder.info.setSelected(true);

        // Each bind installs a new listener that captures the product bound at this moment. It
        // replaces the listener left from the holder's earlier use, so a tap always reports the
        // product currently shown.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onMyItemClickListener.onItemClick(product);
            }
        });

    }

    public void clear() {
        products.clear();
        notifyDataSetChanged();
    }

    public int getCount(){
        return products.size();
    }

    public boolean exists(String uxid){

        boolean sw = false;
        for (int i=0; i < products.size(); i++){

            Product product = products.get(i);
            if(product.getUxid().equals(uxid)){

                sw = true;
                break;
            }
        }
        return sw;
    }

    /**
     * Replaces the first product whose uxid matches pr's. If none matches, the list is left
     * unchanged, but the whole data set is still reported as changed.
     */
    public void update(Product pr){

        for (int i=0; i < products.size(); i++){

            Product product = products.get(i);
            if(product.getUxid().equals(pr.getUxid())){
                products.set(i, pr);
                break;
            }
        }
        notifyDataSetChanged();

    }

    /**
     * position must lie within 0..size-1, otherwise ArrayList.remove throws before any
     * notification is sent.
     */
    public void remove(int position){

        products.remove(position);
        notifyItemRemoved(position);

    }

    /**
     * position may range from 0 to size. Later items shift up by one index, and notifyItemInserted
     * lets RecyclerView update just that slot.
     */
    public void add(int position, Product product){

        products.add(position, product);
        notifyItemInserted(position);
    }

    /**
     * Appends at the end: with 3 items, the new product goes to index 3 and position 3 is reported
     * as inserted.
     */
    public void add(Product product) {

        int position = products.size();
        products.add(position, product);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public interface OnMyItemClickListener {
        void onItemClick(Product product);
    }
}
