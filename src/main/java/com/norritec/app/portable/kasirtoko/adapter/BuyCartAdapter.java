/*
 * Feeds a ListView with cart lines, one row per Cart showing a line number, product name, amount
 * and total. The LinkedList given to the constructor is also handed to ArrayAdapter, so both refer
 * to the same list and the edits made here are what the list view draws. Lookups by uxid scan from
 * the front; delete removes every match while update and info act on the first. Rows for SHIPPING,
 * DISCOUNT and TAX lines are drawn without a number or an amount.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class BuyCartAdapter extends ArrayAdapter<Cart>
{
    private Context mContext;
    /**
     * Public and shared with the ArrayAdapter superclass, so edits made from outside change the
     * rows shown after the next notify.
     */
    public LinkedList<Cart> cartList;
    int layoutListViewItem;

    public BuyCartAdapter(Context context, int resourceId, LinkedList<Cart> listObjects)
    {
        super(context, resourceId, listObjects);
        this.mContext = context;
        this.layoutListViewItem = resourceId;
        this.cartList = listObjects;
    }

    /**
     * Removes every element with this uxid; after a removal i is stepped back so the element that
     * shifted into slot i is checked too. Example: uxids A,B,B,C with delete(B) removes at index
     * 1, checks index 1 again, removes again, and leaves A,C.
     */
    public void delete(String uxid)
    {
        for (int i = 0; i < cartList.size(); i ++)
        {
            Cart object = cartList.get(i);
            if (object.getUxid().equals(uxid)) {
                cartList.remove(object);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    public void update(Cart object)
    {
        for (int i = 0; i < cartList.size(); i++) {
            if (cartList.get(i).getUxid().equals(object.getUxid())) {
                cartList.set(i, object);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid)
    {
        boolean is_exists = false;
        for (int i = 0; i < cartList.size(); i++) {
            Cart object = cartList.get(i);
            if (object.getUxid().equals(uxid))
            {
                is_exists = true;
                break;
            }
        }
        return is_exists;
    }

    /**
     * Returns the first element with this uxid, or a new empty Cart when none matches, so the
     * result is not null.
     */
    public Cart info(String uxid)
    {
        Cart info = new Cart();
        Cart object;
        for (int i = 0; i < cartList.size(); i++) {
            object = cartList.get(i);
            if (object.getUxid().equals(uxid))
            {
                info = object;
                break;
            }
        }
        return info;
    }

    /**
     * Appends only elements whose uxid is not yet present; because exists also sees elements added
     * earlier in this same loop, a uxid repeated inside listObjects is added once. Notifies only
     * when the input list is non-empty.
     */
    public void addList(LinkedList<Cart> listObjects)
    {
        Cart object;
        for (int i = 0; i < listObjects.size(); i++)
        {
            object = listObjects.get(i);
            if (!exists(object.getUxid()))
            {
                cartList.add(object);
            }
        }
        if (listObjects.size() > 0)
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null instead of throwing when the list is empty.
     */
    public Cart getFirstItem()
    {
        Cart object = null;
        if (getCount() > 0)
        {
            object = cartList.get(0);
        }
        return object;
    }
    /**
     * With 5 items this reads index 4; with none it returns null.
     */
    public Cart getLastItem()
    {
        Cart object = null;
        int count = getCount();
        if (count > 0)
        {
            object = cartList.get(count-1);
        }
        return object;
    }

    /**
     * Inserts at the head without notifying, so the new row appears only after the next
     * notifyDataSetChanged.
     */
    public void addFirst(Cart object)
    {
        cartList.addFirst(object);
    }

    @Override
    public int getCount()
    {
        return cartList.size();
    }

    @Override
    public Cart getItem(int position)
    {
        return cartList.get(position);
    }

    /**
     * The position is used as the id, so ids shift when rows are inserted or removed.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Inflates a new row view on each call, leaving convertView unused, and fills it from the Cart
     * at this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Cart cart = cartList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtNumber = (TextView) view.findViewById(R.id.txtNumber);
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtAmount = (TextView) view.findViewById(R.id.txtAmount);
        TextView txtTotal = (TextView) view.findViewById(R.id.txtTotal);

        // Fee-type lines leave the number and amount blank; numbering still follows position, so a
        // product row after a DISCOUNT row at position 0 shows 2.
        if (cart.getProductType().equals("SHIPPING") || cart.getProductType().equals("DISCOUNT") || cart.getProductType().equals("TAX"))
        {
            txtNumber.setText("");
            txtName.setText(cart.getProductName());
            txtName.setSelected(true);
            txtAmount.setText("");
            txtTotal.setText(StringFunc.toStrUSD(cart.getBaseValue()));
        }
        else
        {
            txtNumber.setText(String.valueOf(position+1));
            txtName.setText(cart.getProductName());
            txtName.setSelected(true);
            txtAmount.setText(StringFunc.toStr(cart.getAmount(), 2) );
            txtTotal.setText(StringFunc.toStrUSD(cart.getBaseValue()));
        }
        return view;
    }
}
