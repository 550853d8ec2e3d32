/*
 * Feeds a ListView with Cart entries chosen from history, each row showing the entry's timestamp
 * as date-time text and its product base price. The constructor's LinkedList is also handed to
 * ArrayAdapter, so the edits below change the same list that is drawn. The uxid helpers scan from
 * the front: delete removes every match, while update and info act on the first.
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
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class BuyCartHistorySelectAdapter extends ArrayAdapter<Cart>
{
    private Context mContext;
    public LinkedList<Cart> cartList;
    int layoutListViewItem;

    public BuyCartHistorySelectAdapter(Context context, int resourceId, LinkedList<Cart> listObjects)
    {
        super(context, resourceId, listObjects);
        this.mContext = context;
        this.layoutListViewItem = resourceId;
        this.cartList = listObjects;
    }

    /**
     * Removing shifts later elements left, so i is stepped back to check the element now at slot
     * i.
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

    /**
     * Replaces the first match only; the view is refreshed even when nothing matched.
     */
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
     * A new empty Cart is returned for a missing uxid, so callers get an object rather than null.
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
     * Skips incoming carts whose uxid is already listed, including repeats within listObjects
     * itself; an empty input triggers no notify.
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
     * Adds at the head without notifying the view.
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
     * The id equals the position, so it changes across inserts and removals.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Inflates a new row on each call and shows the timestamp and the product base price.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Cart cart = cartList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtValue = (TextView) view.findViewById(R.id.txtValue);

        txtName.setText(TimeFunc.getDateTime(cart.getTimestamp()));
        txtName.setSelected(true);
        txtValue.setText(StringFunc.toStrUSD(cart.getProductBasePrice()));

        return view;
    }
}
