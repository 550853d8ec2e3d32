/*
 * An ArrayAdapter for a ListView of products to choose from when selling, backed by a LinkedList
 * that the caller passes in and keeps. The lookup and edit helpers match products by uxid with a
 * linear scan. delete, update and addList change the list and then call notifyDataSetChanged,
 * while addFirst does not notify. getView builds a row per position showing the name, code, stock
 * or unit, and sale price. When the sw_product_image setting is on (its default is true), the row
 * also shows a picture loaded from the local images directory.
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

public class ProductSellSelectAdapter extends ArrayAdapter<Product> {
	private Context mContext;
	int layoutListViewItem;
	public LinkedList<Product> productList;
	AppSettings appSettings;

	public ProductSellSelectAdapter(Context context, int viewLayout, LinkedList<Product> list) {
		super(context, viewLayout, list);
		this.mContext = context;
		this.layoutListViewItem = viewLayout;
		this.productList = list;
		this.appSettings = new AppSettings(this.mContext);
	}

	/**
	 * Removes every product with this uxid. After a removal, the next item slides into index i, so
	 * i-- makes the loop check that slot again instead of skipping it.
	 */
	public void delete(String uxid){
		Product product;
		for (int i=0; i < productList.size(); i++){
			product = productList.get(i);
			if(product.getUxid().equals(uxid)){
				this.productList.remove(i);
				i--;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces only the first product whose uxid matches. The list is reported as changed even
	 * when nothing matched.
	 */
	public void update(Product pr){
		Product product;
		for (int i=0; i < productList.size(); i++){
			product = productList.get(i);
			if(product.getUxid().equals(pr.getUxid())){
				this.productList.set(i, pr);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public boolean exists(String uxid){
		boolean sw = false;
		Product product;
		for (int i=0; i < productList.size(); i++){
			product = productList.get(i);
			if(product.getUxid().equals(uxid)){
				sw = true;
				break;
			}
		}
		return sw;
	}

	/**
	 * Returns the first product with this uxid, or a new empty Product when none matches, so the
	 * result is never null.
	 */
	public Product info(String uxid){
		Product product = new Product();
		Product p;
		for (int i=0; i < productList.size(); i++){
			p = productList.get(i);
			if(p.getUxid().equals(uxid)){
				product = p;
				break;
			}
		}
		return product;
	}

	/**
	 * Skips any product whose uxid is already present, including one added earlier in this same
	 * call, so a batch holding two equal uxids adds only the first. The notification fires
	 * whenever p is non-empty, even if every item was a duplicate.
	 */
	public void addList(LinkedList<Product> p){
		Product product;
		for(int i=0; i < p.size(); i++){
			product = p.get(i);
			if(!exists(product.getUxid())){
				productList.add(product);
			}
		}

		int icount = p.size();
		if(icount > 0){
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns null when the list is empty; getLastItem below does the same, and otherwise reads
	 * index getCount()-1.
	 */
	public Product getFirstItem(){
		Product product = null;
		int icount = getCount();
		if(icount > 0){
			product = this.productList.get(0);
		}
		return product;
	}

	public Product getLastItem(){
		Product product = null;
		int icount = getCount();
		if(icount > 0){
			product = this.productList.get(icount-1);
		}
		return product;
	}

	/**
	 * Does not notify, so the caller must call notifyDataSetChanged for the new first row to
	 * appear.
	 */
	public void addFirst(Product product){
		this.productList.addFirst(product);
	}

	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public Product getItem(int position) {
		return productList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever items are inserted or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Product product = productList.get(position);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// convertView is not used and every call inflates a new row, so hiding layoutImage below
		// never carries over to another row and needs no reset.
		View row = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) row.findViewById(R.id.txtName);
        TextView txtCode = (TextView) row.findViewById(R.id.txtCode);
        TextView txtUnit = (TextView) row.findViewById(R.id.txtUnit);
        TextView txtPrice = (TextView) row.findViewById(R.id.txtPrice);
        LinearLayout layoutImage = (LinearLayout) row.findViewById(R.id.layoutImage);
        ImageView image = (ImageView) row.findViewById(R.id.img);

		if(appSettings.getBoolean("sw_product_image", true)) {

            if (!TextUtils.isEmpty(product.getImage())) {

                AppDir appDir = new AppDir("KasirToko");
                File images_dir = appDir.dir("images");

                File image_file = new File(images_dir, product.getImage());
                if (image_file.exists()) {

                    Ion.with(image)
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.product_default)
                            .load(image_file.getAbsolutePath());
                }
            }

        } else {
            layoutImage.setVisibility(View.GONE);
        }

		txtName.setText(product.getName());
        txtName.setSelected(true);
        txtCode.setText(product.getCode());
		String sStock = "";
		// Only items of type BARANG show their stock amount, at two decimals, before the unit. Any
		// other type shows the unit alone.
		if(product.getType().equals("BARANG")) {
			sStock = StringFunc.toStr(product.getStockAmount(), 2) + " " + product.getUnit();
		} else {
			sStock = product.getUnit();
		}
        txtUnit.setText(sStock);
        txtPrice.setText(StringFunc.toStrUSD(product.getSalePrice()));

		return row;
	}
}
