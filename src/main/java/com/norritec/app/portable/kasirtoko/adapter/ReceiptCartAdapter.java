/*
 * An ArrayAdapter that renders receipt cart lines from a caller-supplied LinkedList of Cart items.
 * Lines are matched by uxid with a linear scan for delete, update, exists, info and addList, and
 * the methods that change the list notify afterwards. getView writes three pieces of text: a name
 * line, numbered if a setting asks for it; a detail line of quantity times price; and a line
 * total. The cart's type decides whether sale or base prices are used, and fonts come from the
 * app's assets.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class ReceiptCartAdapter extends ArrayAdapter<Cart> {
	private Context mContext;
	int layoutListViewItem;
	public LinkedList<Cart> cartList;
	/**
	 * Read once in the constructor from the swEnableCartNumber setting, which defaults to false. A
	 * later change to that setting takes effect only when a new adapter is built.
	 */
	boolean swEnableCartNumberStatus;

	public ReceiptCartAdapter(Context context, int viewLayout, LinkedList<Cart> list) {
		super(context, viewLayout, list);
		this.mContext = context;
		this.layoutListViewItem = viewLayout;
		this.cartList = list;
        this.swEnableCartNumberStatus = new AppSettings(this.mContext).getBoolean("swEnableCartNumber", false);
	}

	/**
	 * Removes every line with this uxid. Removal is by object, and i-- then makes the loop
	 * re-examine index i, which now holds the line that followed.
	 */
	public void delete(String uxid){
		Cart cart;
		for (int i=0; i < cartList.size(); i++){
			cart = cartList.get(i);
			if(cart.getUxid().equals(uxid)){
				this.cartList.remove(cart);
				i--;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Only the first line with a matching uxid is replaced. The notification fires even when
	 * nothing matched.
	 */
	public void update(Cart pr){
		Cart cart;
		for (int i=0; i < cartList.size(); i++){
			cart = cartList.get(i);
			if(cart.getUxid().equals(pr.getUxid())){
				this.cartList.set(i, pr);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public boolean exists(String uxid){
		boolean sw = false;
		Cart cart;
		for (int i=0; i < cartList.size(); i++){
			cart = cartList.get(i);
			if(cart.getUxid().equals(uxid)){
				sw = true;
				break;
			}
		}
		return sw;
	}

	/**
	 * Returns a new empty Cart rather than null when no line has this uxid.
	 */
	public Cart info(String uxid){
		Cart cart = new Cart();
		Cart p;
		for (int i=0; i < cartList.size(); i++){
			p = cartList.get(i);
			if(p.getUxid().equals(uxid)){
				cart = p;
				break;
			}
		}
		return cart;
	}

	/**
	 * Lines whose uxid is already present, including ones added earlier in this loop, are skipped.
	 * The list is notified whenever p is non-empty.
	 */
	public void addList(LinkedList<Cart> p){
		Cart cart;
		for(int i=0; i < p.size(); i++){
			cart = p.get(i);
			if(!exists(cart.getUxid())){
				cartList.add(cart);
			}
		}

		int icount = p.size();
		if(icount > 0){
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns null on an empty list; getLastItem below behaves the same way.
	 */
	public Cart getFirstItem(){
		Cart cart = null;
		int icount = getCount();
		if(icount > 0){
			cart = this.cartList.get(0);
		}
		return cart;
	}

	public Cart getLastItem(){
		Cart cart = null;
		int icount = getCount();
		if(icount > 0){
			cart = this.cartList.get(icount-1);
		}
		return cart;
	}

	/**
	 * Does not notify; the caller has to call notifyDataSetChanged.
	 */
	public void addFirst(Cart cart){
		this.cartList.addFirst(cart);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Cart cart = cartList.get(position);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call, and convertView is not reused.
		View row = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) row.findViewById(R.id.txtName);
        TextView txtDetail = (TextView) row.findViewById(R.id.txtDetail);
        TextView txtTotal = (TextView) row.findViewById(R.id.txtTotal);

        // All four typefaces are created from asset files each time a row is built.
        Typeface faceFCBascic = Typeface.createFromAsset(mContext.getAssets(),"FCBasicFont.ttf");
        Typeface faceRoboto = Typeface.createFromAsset(mContext.getAssets(),"RobotoCondensed-Bold.ttf");
        Typeface fontTotal = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
        Typeface fontNote = Typeface.createFromAsset(mContext.getAssets(), "OpenSans-Regular.ttf");

        // NOTE
        String note = "";
        if(!TextUtils.isEmpty(cart.getNote())){
            note = " "+cart.getNote();
        }
        String discount = "";
        if(!TextUtils.isEmpty(cart.getDiscountInfo())){
            discount = " "+cart.getDiscountInfo();
        }

        // Cart Number
        String iSpace = "";
        // The indent lines the detail text up under the product name instead of under the number.
        // Position 0 shows "1. " (three characters) and gets three spaces; position 9 shows "10. "
        // (four characters) and gets four. With numbering off, iSpace stays empty.
        if(swEnableCartNumberStatus){
            if(position >= 9){
                iSpace = "    ";
            } else {
                iSpace = "   ";
            }
            txtName.setText(String.valueOf(position + 1) + ". " + cart.getProductName() + note + discount);
        } else {

            txtName.setText(cart.getProductName() + note + discount);
        }

        // SET FONT ROBOTO
        txtName.setTypeface(faceRoboto);

        // Cart Detail
        if(cart.getType().equals("SELL") || cart.getType().equals("RSELL")) {
            // SELL and RSELL lines are priced at the product's sale price, and every other type
            // uses its base price. For example, an amount of 2 at a sale price of 5000 prints the
            // amount, unit and "X" followed by the formatted 5000.
            txtDetail.setText(iSpace+StringFunc.toStrIND(cart.getAmount(),2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductSalePrice()));
        } else{
            txtDetail.setText(iSpace+StringFunc.toStrIND(cart.getAmount(),2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductBasePrice()));
        }
        txtDetail.setTypeface(fontNote);

        // Cart Total
        if(cart.getType().equals("SELL") || cart.getType().equals("RSELL")){
            // The total follows the same split: the stored sale value for SELL and RSELL, and the
            // base value for every other type.
            txtTotal.setText(StringFunc.toRupiah(cart.getSaleValue()));
        } else {
            txtTotal.setText(StringFunc.toRupiah(cart.getBaseValue()));
        }
        txtTotal.setTypeface(fontTotal);

		return row;
	}
}
