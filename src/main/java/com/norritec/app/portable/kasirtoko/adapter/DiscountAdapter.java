/*
 * Lists Discount rules in a ListView. Each row shows a 1-based number, the product name, the
 * discount value, the minimum amount with its unit, and the product price. The backing LinkedList
 * is shared with ArrayAdapter and exposed as discountList. The uxid-keyed delete, update, exists,
 * info and addList methods all work on it by linear scan.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Discount;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class DiscountAdapter extends ArrayAdapter<Discount> {

    private Context mContext;
    public LinkedList<Discount> discountList;
    int layoutListViewItem;

    public DiscountAdapter(Context context, int layoutListViewItem, LinkedList<Discount> discountList) {
        super(context, layoutListViewItem, discountList);
        this.mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        this.discountList = discountList;
    }

    /**
     * Removes all matches; the i-- rechecks the slot that the next item shifted into.
     */
    public void delete(String uxid) {
        for (int i = 0; i < this.discountList.size(); i++) {
            Discount d = discountList.get(i);
            if (d.getUxid().equals(uxid)) {
                this.discountList.remove(d);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps in the new object for the first uxid match only; a discount whose uxid is not present
     * is not added.
     */
    public void update(Discount discount) {
        for (int i = 0; i < this.discountList.size(); i++) {
            Discount d = discountList.get(i);
            if (d.getUxid().equals(discount.getUxid())) {
                this.discountList.set(i, discount);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String uxid) {
        boolean exists = false;
        for (int i = 0; i < this.discountList.size(); i++) {
            Discount d = discountList.get(i);
            if (d.getUxid().equals(uxid)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Falls back to a new empty Discount rather than null when nothing matches.
     */
    public Discount info(String uxid) {
        Discount d_return = new Discount();
        for (int i = 0; i < this.discountList.size(); i++) {
            Discount d = discountList.get(i);
            if (d.getUxid().equals(uxid)) {
                d_return = d;
                break;
            }
        }
        return d_return;
    }

    /**
     * Skips uxids already in discountList, including ones added earlier in the same call. The view
     * is notified whenever list is non-empty.
     */
    public void addList(LinkedList<Discount> list) {
        for (int i = 0; i < list.size(); i++) {
            Discount discount = list.get(i);
            if (!exists(discount.getUxid())) {
                discountList.add(discount);
            }
        }
        if (list.size() > 0) {
            notifyDataSetChanged();
        }
    }

    public Discount getFirstItem() {
        Discount aItem = null;
        if (getCount() > 0) {
            aItem = discountList.get(0);
        }
        return aItem;
    }

    public Discount getLastItem() {
        Discount aItem = null;
        if (getCount() > 0) {
            aItem = discountList.get(getCount()-1);
        }
        return aItem;
    }

    /**
     * No notifyDataSetChanged here; the caller must trigger the refresh.
     */
    public void addFirst(Discount discount) {
        discountList.addFirst(discount);
    }

    @Override
    public int getCount() {
        return discountList.size();
    }

    @Override
    public Discount getItem(int position) {
        return discountList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a fresh row per call; convertView is not reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Discount aDiscount = discountList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtNumber = (TextView) rowView.findViewById(R.id.txtNumber);
        TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
        TextView txtValue = (TextView) rowView.findViewById(R.id.txtValue);
        TextView txtInfo = (TextView) rowView.findViewById(R.id.txtInfo);
        TextView txtPrice = (TextView) rowView.findViewById(R.id.txtPrice);

        // Row numbers are 1-based: position 0 shows 1.
        txtNumber.setText(String.valueOf(position+1));
        txtName.setText(aDiscount.getProductName());
        txtName.setSelected(true);
        // Values below 100 are shown as a percentage, and values of 100 and above as a currency
        // amount. Example: 15.0 takes the percent branch and ends in "%", while 250.0 goes through
        // toStrUSD. Exactly 100.0 counts as an amount, not as 100%.
        if (aDiscount.getValue() < 100.0) {
            txtValue.setText("Diskon "+StringFunc.toStr(aDiscount.getValue())+"%");
        } else {
            txtValue.setText("Diskon "+StringFunc.toStrUSD(aDiscount.getValue()));
        }
        // Shows ">= " followed by getAmount formatted by StringFunc.toStr with 2 as its second
        // argument, then the product unit.
        txtInfo.setText(">= "+StringFunc.toStr(aDiscount.getAmount(), 2)+" "+aDiscount.getProductUnit());
        txtPrice.setText(StringFunc.toStrUSD(aDiscount.getProductPrice()));

        return rowView;
    }
}
