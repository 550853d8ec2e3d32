/*
 * Backs a stock list of products, each row showing name, code, unit, stock in, stock out and stock
 * amount, plus an optional image. The caller's LinkedList becomes productList, so delete, update,
 * addList and addFirst change it directly, and lookups match by uxid with a linear scan. An
 * AppSettings built once in the constructor decides for each row whether images are shown. When
 * they are, the image file is looked up in the app's images directory and loaded with Ion.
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

public class StockAdapter extends ArrayAdapter<Product>{

    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Product> productList;
    /**
     * Read in postCard for the sw_product_image switch.
     */
    AppSettings appSettings;

    public StockAdapter(Context c, int layoutListViewItem, LinkedList<Product> l) {
        super(c, layoutListViewItem, l);
        mContext = c;
        this.layoutListViewItem = layoutListViewItem;
        productList = l;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Removes every product with this uxid. i is not advanced after a removal because the next
     * element moves into slot i.
     */
    public void delete(String id) {
        int i = 0;
        while (i<productList.size()) {
            Product product = productList.get(i);
            if (product.getUxid().equals(id)) {
                productList.remove(product);
            } else {
                i++;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the first product with a matching uxid is replaced. The view is notified even when none
     * matched.
     */
    public void update(Product product) {
        int i = 0;
        while (i<productList.size()) {
            Product temp = productList.get(i);
            if (temp.getUxid().equals(product.getUxid())) {
                productList.set(i, product);
                break;
            }
            i++;
        }

        notifyDataSetChanged();
    }

    public boolean exists(String id) {
        boolean found = false;
        int i = 0;
        while (i<productList.size()) {
            Product product = productList.get(i);
            if (product.getUxid().equals(id)) {
                found = true;
                break;
            }
            i++;
        }

        return found;
    }

    /**
     * Returns a new empty Product when the id is absent, never null.
     */
    public Product info(String id) {
        Product info = new Product();
        int i = 0;
        while (i<productList.size()) {
            Product product = productList.get(i);
            if (product.getUxid().equals(id)) {
                info = product;
                break;
            }
            i++;
        }

        return info;
    }

    /**
     * Adds only products whose uxid is new, so a repeat within l is dropped after its first copy.
     * Notifies whenever l is non-empty, even if every item was skipped.
     */
    public void addList(LinkedList<Product> l) {
        for(int i=0;i<l.size();i++) {
            Product product = l.get(i);
            if (!exists(product.getUxid())) {
                productList.add(product);
            }
        }

        if (l.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Null when the list is empty.
     */
    public Product getFirstItem() {
        Product item = null;
        if (getCount() > 0) {
            item = productList.get(0);
        }
        return item;
    }

    public Product getLastItem() {
        Product item = null;
        if (getCount() > 0) {
            item = productList.get(getCount() - 1);
        }
        return item;
    }

    /**
     * Does not notify the view, so the new head appears only after a later notify.
     */
    public void addFirst(Product item) {
        productList.addFirst(item);
    }

    public int getCount() {
        return productList.size();
    }

    public Product getItem(int position) {
        return productList.get(position);
    }

    /**
     * The id is the position, not anything stored in the product.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return postCard(position, convertView, parent);
    }

    /**
     * Each call inflates a new row; convertView is not reused.
     */
    private View postCard(int position, View convertView, ViewGroup parent) {
        Product item = productList.get(position);


        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtCode = (TextView) view.findViewById(R.id.txtCode);
        TextView txtUnit = (TextView) view.findViewById(R.id.txtUnit);
        TextView txtIn = (TextView) view.findViewById(R.id.txtIn);
        TextView txtOut = (TextView) view.findViewById(R.id.txtOut);
        TextView txtAmount = (TextView) view.findViewById(R.id.txtAmount);

        LinearLayout layoutImage = (LinearLayout) view.findViewById(R.id.layoutImage);
        ImageView imgView = (ImageView) view.findViewById(R.id.img);

        // The setting defaults to true, so images show unless it has been switched off.
        if (appSettings.getBoolean("sw_product_image", true)) {
            if (!TextUtils.isEmpty(item.getImage())) {
                AppDir appDir = new AppDir("KasirToko");
                File fDirImage = appDir.dir("images");
                File f = new File(fDirImage, item.getImage());
                // Ion is only called when the file exists. With no image name or a missing file,
                // the ImageView keeps what the layout gives it. While loading, the loading
                // drawable shows, and product_default replaces it if loading fails.
                if (f.exists()) {

                    Ion.with(imgView)
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.product_default)
                            .load(f.getAbsolutePath());
                }
            }
        } else {
            // With images off, the whole image container is removed from the row's layout rather
            // than left as empty space.
            layoutImage.setVisibility(View.GONE);
        }

        txtName.setText(item.getName());
        txtName.setSelected(true);
        
        txtCode.setText(item.getCode());
        txtUnit.setText(item.getUnit());
        txtIn.setText(StringFunc.toStr(item.getStockIn(), 2));
        txtOut.setText(StringFunc.toStr(item.getStockOut(), 2));
        txtAmount.setText(StringFunc.toStr(item.getStockAmount(), 2));

        return view;
    }
}
