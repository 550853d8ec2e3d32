/*
 * Feeds a ListView with Cashbox entries, each row showing only the cashbox name. The constructor's
 * LinkedList is shared with ArrayAdapter, so the edits below change the list that is drawn.
 * Helpers find entries by uxid from the front: delete removes all matches, update and info take
 * the first, and addList skips uxids already present.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Cashbox;

import java.util.LinkedList;

public class CashboxAdapter extends ArrayAdapter<Cashbox>
{
    private Context mContext;
    public LinkedList<Cashbox> cashboxList;
    int layoutListViewItem;

    public CashboxAdapter(Context context, int resourceId, LinkedList<Cashbox> listObjects)
    {
        super(context, resourceId, listObjects);
        this.mContext = context;
        this.layoutListViewItem = resourceId;
        this.cashboxList = listObjects;
    }

    /**
     * Stepping i back after a removal checks the element that moved into slot i, so consecutive
     * matches are all removed.
     */
    public void delete(String uxid)
    {
        for (int i = 0; i < cashboxList.size(); i ++)
        {
            Cashbox object = cashboxList.get(i);
            if (object.getUxid().equals(uxid)) {
                cashboxList.remove(object);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the first element whose uxid matches and leaves later duplicates alone; the list is
     * refreshed either way.
     */
    public void update(Cashbox object)
    {
        for (int i = 0; i < cashboxList.size(); i++) {
            if (cashboxList.get(i).getUxid().equals(object.getUxid())) {
                cashboxList.set(i, object);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid)
    {
        boolean is_exists = false;
        for (int i = 0; i < cashboxList.size(); i++) {
            Cashbox object = cashboxList.get(i);
            if (object.getUxid().equals(uxid))
            {
                is_exists = true;
                break;
            }
        }
        return is_exists;
    }

    /**
     * Falls back to a new empty Cashbox when no element has this uxid.
     */
    public Cashbox info(String uxid)
    {
        Cashbox info = new Cashbox();
        Cashbox object;
        for (int i = 0; i < cashboxList.size(); i++) {
            object = cashboxList.get(i);
            if (object.getUxid().equals(uxid))
            {
                info = object;
                break;
            }
        }
        return info;
    }

    /**
     * Duplicates within the incoming list are added once, since exists also checks items appended
     * during this loop.
     */
    public void addList(LinkedList<Cashbox> listObjects)
    {
        Cashbox object;
        for (int i = 0; i < listObjects.size(); i++)
        {
            object = listObjects.get(i);
            if (!exists(object.getUxid()))
            {
                cashboxList.add(object);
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
    public void addFirst(Cashbox object)
    {
        cashboxList.addFirst(object);
    }

    @Override
    public int getCount()
    {
        return cashboxList.size();
    }

    @Override
    public Cashbox getItem(int position)
    {
        return cashboxList.get(position);
    }

    /**
     * The position serves as the id, so ids change when rows move.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Inflates a new row on each call and shows the name, selected so that it can scroll if the
     * layout enables marquee.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Cashbox cashbox = cashboxList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        txtName.setText(cashbox.getName());
        txtName.setSelected(true);

        return view;
    }
}
