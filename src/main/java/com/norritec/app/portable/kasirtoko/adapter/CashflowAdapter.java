/*
 * Feeds a ListView with Cashflow entries laid out as a ledger: a row number, the date with the
 * operator username, the detail, and the value in either an in column or an out column. The
 * constructor's LinkedList is shared with ArrayAdapter, so changes made by these helpers are what
 * the view draws. Entries are matched by uxid from the front; delete removes every match, update
 * and info use the first, and addList skips uxids already present.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class CashflowAdapter extends ArrayAdapter<Cashflow>
{
    private Context mContext;
    public LinkedList<Cashflow> cashflowList;
    int layoutListViewItem;

    public CashflowAdapter(Context context, int resourceId, LinkedList<Cashflow> listObjects)
    {
        super(context, resourceId, listObjects);
        this.mContext = context;
        this.layoutListViewItem = resourceId;
        this.cashflowList = listObjects;
    }

    /**
     * After a removal i is stepped back so the element that shifted into slot i is checked, which
     * removes consecutive matches too.
     */
    public void delete(String uxid)
    {
        for (int i = 0; i < cashflowList.size(); i ++)
        {
            Cashflow object = cashflowList.get(i);
            if (object.getUxid().equals(uxid)) {
                cashflowList.remove(object);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the first element with the same uxid is replaced; the view is refreshed even when none
     * matched.
     */
    public void update(Cashflow object)
    {
        for (int i = 0; i < cashflowList.size(); i++) {
            if (cashflowList.get(i).getUxid().equals(object.getUxid())) {
                cashflowList.set(i, object);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid)
    {
        boolean is_exists = false;
        for (int i = 0; i < cashflowList.size(); i++) {
            Cashflow object = cashflowList.get(i);
            if (object.getUxid().equals(uxid))
            {
                is_exists = true;
                break;
            }
        }
        return is_exists;
    }

    /**
     * Returns a new empty Cashflow when nothing matches.
     */
    public Cashflow info(String uxid)
    {
        Cashflow info = new Cashflow();
        Cashflow object;
        for (int i = 0; i < cashflowList.size(); i++) {
            object = cashflowList.get(i);
            if (object.getUxid().equals(uxid))
            {
                info = object;
                break;
            }
        }
        return info;
    }

    /**
     * Appends unseen uxids in input order; a uxid repeated in listObjects is added once, and an
     * empty input triggers no notify.
     */
    public void addList(LinkedList<Cashflow> listObjects)
    {
        Cashflow object;
        for (int i = 0; i < listObjects.size(); i++)
        {
            object = listObjects.get(i);
            if (!exists(object.getUxid()))
            {
                cashflowList.add(object);
            }
        }
        if (listObjects.size() > 0)
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null when the list is empty; getLastItem does the same and otherwise reads index
     * count-1.
     */
    public Cashflow getFirstItem()
    {
        Cashflow object = null;
        if (getCount() > 0)
        {
            object = cashflowList.get(0);
        }
        return object;
    }
    public Cashflow getLastItem()
    {
        Cashflow object = null;
        int count = getCount();
        if (count > 0)
        {
            object = cashflowList.get(count-1);
        }
        return object;
    }

    /**
     * Inserts at the head with no notify; on the next redraw every later row's number goes up by
     * one.
     */
    public void addFirst(Cashflow object)
    {
        cashflowList.addFirst(object);
    }

    @Override
    public int getCount()
    {
        return cashflowList.size();
    }

    @Override
    public Cashflow getItem(int position)
    {
        return cashflowList.get(position);
    }

    /**
     * The position is used as the id.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Cashflow cashflow = cashflowList.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutListViewItem, parent, false);
        TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
        TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
        TextView txtDetail = (TextView) view.findViewById(R.id.txtDetail);
        TextView txtValueIn = (TextView) view.findViewById(R.id.txtValueIn);
        TextView txtValueOut = (TextView) view.findViewById(R.id.txtValueOut);

        // Numbering is 1-based from the position, so the first row shows 1.
        txtNo.setText(String.valueOf(position+1));
        txtDate.setText(cashflow.getDate() + " " + cashflow.getOperatorUsername() );
        txtDetail.setText(cashflow.getDetail());
        txtDetail.setSelected(true);
        // Only flow "IN" goes to the in column; any other flow value goes to the out column in
        // red. Each row is freshly inflated, so the red color does not carry over to an IN row.
        if (cashflow.getFlow().equals("IN"))
        {
            txtValueIn.setText( StringFunc.toStrUSD(cashflow.getValue()) );
            txtValueOut.setText(" ");
        }
        else
        {
            txtValueIn.setText(" ");
            txtValueOut.setText(StringFunc.toStrUSD(cashflow.getValue()));
            txtValueOut.setTextColor(Color.RED);
        }

        return view;
    }
}
