/*
 * Backs a ListView of Operator records keyed by uxid, showing each one's real name and username on
 * a freshly inflated row. The shared LinkedList is scanned linearly by uxid for lookups and edits.
 * delete, update and addList refresh the view, while addFirst only changes the list.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Operator;

import java.util.LinkedList;

public class OperatorAdapter extends ArrayAdapter<Operator> {

    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Operator> operatorList;

    public OperatorAdapter(Context context, int _layoutListViewItem, LinkedList<Operator> objects) {
        super(context, _layoutListViewItem, objects);
        mContext =  context ;
        layoutListViewItem = _layoutListViewItem;
        operatorList = objects;
    }

    /**
     * remove(i--) removes the item at i and steps back, so the next pass re-checks the item that
     * shifted into that slot; every match is removed.
     */
    public void delete(String uxid) {
        for (int i=0; i< operatorList.size(); i++) {
            Operator operator = operatorList.get(i);
            if (operator.getUxid().equals(uxid)) {
                operatorList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }
    public void update(Operator operator) {
        for (int i=0; i< operatorList.size(); i++) {
            if (operatorList.get(i).getUxid().equals(operator.getUxid())) {
                operatorList.set(i, operator);
                break;
            }
        }
        notifyDataSetChanged();
    }
    public boolean exists(String uxid) {
        boolean intExist = false;
        for (int i=0; i< operatorList.size(); i++) {
            if (operatorList.get(i).getUxid().equals(uxid)) {
                intExist = true;
                break;
            }
        }
        return intExist;
    }
    /**
     * Returns a new, empty Operator when nothing matches, never null.
     */
    public Operator info(String uxid) {
        Operator operator  = new Operator();
        for (int i=0; i< operatorList.size(); i++) {
            Operator item = operatorList.get(i);
            if (item.getUxid().equals(uxid)) {
                operator = item;
                break;
            }
        }
        return operator;
    }

    /**
     * Adds only uxids not yet present, so repeats inside operatorItems are dropped too; any
     * non-empty input triggers a refresh.
     */
    public void addList(LinkedList<Operator> operatorItems) {
        for (int i=0;i<operatorItems.size();i++) {
            Operator operator = operatorItems.get(i);
            if ( !exists(operator.getUxid())) {
                operatorList.add(operator);
            }
        }
        if (operatorItems.size()>0)
            notifyDataSetChanged();
    }

    /**
     * Leaves notifying the ListView to the caller.
     */
    public void addFirst(Operator operator) {
        operatorList.addFirst(operator);
    }

    @Override
    public int getCount() {
        return operatorList.size();
    }

    @Override
    public Operator getItem(int i) {
        return operatorList.get(i);
    }

    /**
     * The position doubles as the id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Operator operator = operatorList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated fresh on each call; the recycled view argument is not used.
        View rowView = inflater.inflate(layoutListViewItem, viewGroup, false);

        TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
        TextView txtUsername = (TextView) rowView.findViewById(R.id.txtUsername);
        txtName.setText(operator.getRealname());
        // Selecting the name view lets it scroll if the layout sets it to marquee ellipsizing.
        txtName.setSelected(true);
        txtUsername.setText(operator.getUsername());
        return rowView;
    }



}
