/*
 * Feeds a ListView with CartOnline lines, each row showing the product name with an optional note,
 * the amount with its unit, and the value. The constructor's LinkedList is shared with
 * ArrayAdapter, so edits through these methods or through the public field change what is drawn
 * after a notify. delete removes every element with a given uxid, update and info act on the first
 * match, and addList skips uxids already present.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.CartOnline;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class CartOnlineAdapter extends ArrayAdapter<CartOnline>
{
    private Context mContext;
    public LinkedList<CartOnline> cartOnlineList;
    int layoutListViewItem;

    public CartOnlineAdapter(Context context, int resourceId, LinkedList<CartOnline> listObjects)
    {
        super(context, resourceId, listObjects);
        this.mContext = context;
        this.layoutListViewItem = resourceId;
        this.cartOnlineList = listObjects;
    }

    public void delete(String uxid)
    {
        for (int i = 0; i < cartOnlineList.size(); i ++)
        {
            CartOnline object = cartOnlineList.get(i);
            if (object.getUxid().equals(uxid)) {
                // remove(i--) removes at the current index and then steps i back, so after the
                // loop's i++ the element that shifted into this slot is checked.
                cartOnlineList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }

    public void update(CartOnline object)
    {
        for (int i = 0; i < cartOnlineList.size(); i++) {
            if (cartOnlineList.get(i).getUxid().equals(object.getUxid())) {
                cartOnlineList.set(i, object);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid)
    {
        boolean is_exists = false;
        for (int i = 0; i < cartOnlineList.size(); i++) {
            CartOnline object = cartOnlineList.get(i);
            if (object.getUxid().equals(uxid))
            {
                is_exists = true;
                break;
            }
        }
        return is_exists;
    }

    /**
     * Returns a new empty CartOnline rather than null when nothing matches.
     */
    public CartOnline info(String uxid)
    {
        CartOnline info = new CartOnline();
        CartOnline object;
        for (int i = 0; i < cartOnlineList.size(); i++) {
            object = cartOnlineList.get(i);
            if (object.getUxid().equals(uxid))
            {
                info = object;
                break;
            }
        }
        return info;
    }

    /**
     * exists also sees items added earlier in this loop, so a uxid repeated in listObjects is
     * added once.
     */
    public void addList(LinkedList<CartOnline> listObjects)
    {
        CartOnline object;
        for (int i = 0; i < listObjects.size(); i++)
        {
            object = listObjects.get(i);
            if (!exists(object.getUxid()))
            {
                cartOnlineList.add(object);
            }
        }
        if (listObjects.size() > 0)
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Both this and getLastItem return null on an empty list; with 4 items getLastItem reads index
     * 3.
     */
    public CartOnline getFirstItem()
    {
        CartOnline object = null;
        if (getCount() > 0)
        {
            object = cartOnlineList.get(0);
        }
        return object;
    }
    public CartOnline getLastItem()
    {
        CartOnline object = null;
        int count = getCount();
        if (count > 0)
        {
            object = cartOnlineList.get(count-1);
        }
        return object;
    }

    /**
     * Inserts at the head without notifying the view.
     */
    public void addFirst(CartOnline object)
    {
        cartOnlineList.addFirst(object);
    }

    @Override
    public int getCount()
    {
        return cartOnlineList.size();
    }

    @Override
    public CartOnline getItem(int position)
    {
        return cartOnlineList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Builds a new row on each call, with convertView unused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CartOnline cartOnline = cartOnlineList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtAmount = (TextView) view.findViewById(R.id.txtAmount);
        TextView txtTotal = (TextView) view.findViewById(R.id.txtTotal);

        // A note is appended after one space only when it is non-empty: name Tea with note hot
        // gives "Tea hot", and a null or empty note gives just "Tea".
        String note = "";
        if (!TextUtils.isEmpty(cartOnline.getNote()))
        {
            note = " "+cartOnline.getNote();
        }

        txtName.setText(cartOnline.getProductName() + note);
        txtName.setSelected(true);
        // The amount goes through StringFunc.toStr with 2 as its second argument, then the unit is
        // added after a space.
        txtAmount.setText(StringFunc.toStr(cartOnline.getAmount(), 2) + " " + cartOnline.getProductUnit() );
        txtTotal.setText(StringFunc.toStrUSD(cartOnline.getValue()));

        return view;
    }
}
