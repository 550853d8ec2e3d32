/*
 * Shows Blc records in a RecyclerView, one card per record with its time, detail, reference code,
 * amount and last amount, and passes a tap on a card to a listener set by the caller. The adapter
 * keeps the caller's ArrayList and edits it in place, so add, remove, update, delete and clear
 * change that list and then tell the RecyclerView which rows changed. Lookups by uxid scan the
 * list from the start and act on the first match. Each card's click handler reads the listener
 * field at tap time, so setOnItemClickListener has to run before rows are tapped.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Blc;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.ArrayList;

public class BlcRecyclerAdapter extends RecyclerView.Adapter<BlcRecyclerAdapter.DataObjectHolder>
{

    /**
     * Backing list shared with the caller; each mutator below edits it directly and then notifies
     * the RecyclerView.
     */
    private ArrayList<Blc> blcs;
    private OnMyItemClickListener onMyItemClickListener;
    private Context mContext;
    public interface OnMyItemClickListener
    {
        void onItemClick(Blc blc);
    }
    public void setOnItemClickListener(OnMyItemClickListener onMyItemClickListener)
    {
        this.onMyItemClickListener = onMyItemClickListener;
    }

    public BlcRecyclerAdapter(Context mContext, ArrayList<Blc> blcs) {
        this.mContext = mContext;
        this.blcs = blcs;
    }

    /**
     * Rebinds every current row without changing the row count, by marking indexes 0 to size-1 as
     * changed one at a time; on an empty list nothing is notified.
     */
    public void refresh()
    {
        int size = blcs.size();
        if (size > 0)
        {
            for(int i=0; i < size; i++)
            {
                notifyItemChanged(i);
            }

        }
    }

    /**
     * Holds the views of one card, looked up once when the row is created so that binding does not
     * search the layout again.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        CardView card;
        TextView txtDate, txtDetail, txtInfo, txtAmount, txtLastAmount;

        public DataObjectHolder(View itemView)
        {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.card);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            txtDetail = (TextView) itemView.findViewById(R.id.txtDetail);
            txtInfo = (TextView) itemView.findViewById(R.id.txtInfo);
            txtAmount = (TextView) itemView.findViewById(R.id.txtAmount);
            txtLastAmount = (TextView) itemView.findViewById(R.id.txtLastAmount);
            // The holder registers itself on the whole row, but its onClick body is empty; taps
            // reach the caller through the card listener attached in onBindViewHolder.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {

        }
    }

    @Override
    public BlcRecyclerAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.otl_a_blc_recycler_adapter, parent, false);
        BlcRecyclerAdapter.DataObjectHolder dataObjectHolder = new BlcRecyclerAdapter.DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final BlcRecyclerAdapter.DataObjectHolder holder, int position)
    {
        final Blc blc = blcs.get(position);
        holder.txtDate.setText(TimeFunc.getDateTime(blc.getTimestamp()));
        holder.txtDetail.setText(blc.getDetail());
        // Selected state lets the detail text scroll if the layout enables marquee ellipsizing.
        holder.txtDetail.setSelected(true);
        holder.txtInfo.setText(blc.getReferenceCode());
        holder.txtAmount.setText(StringFunc.toRupiah(blc.getAmount()));
        holder.txtLastAmount.setText(StringFunc.toRupiah(blc.getLastAmount().doubleValue()) );

        // Type "DB" shows the amount in red and any other type in black; both branches set the
        // color because holders are reused, and a reused red row would otherwise stay red for a
        // non-DB record.
        if (blc.getType().equals("DB"))
        {
            holder.txtAmount.setTextColor(Color.RED);
        }
        else
        {
            holder.txtAmount.setTextColor(Color.BLACK);
        }
        // A new listener is attached on each bind so that the captured blc is the record currently
        // shown in this reused holder.
        holder.card.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onMyItemClickListener.onItemClick(blc);
            }
        });
    }

    public void clear()
    {
        blcs.clear();
        notifyDataSetChanged();
    }

    /**
     * Same value as getItemCount, for callers outside the RecyclerView.
     */
    public int getCount()
    {
        return blcs.size();
    }
    /**
     * Linear scan comparing uxid with equals; returns true at the first match and false for an
     * empty list.
     */
    public boolean exists(String uxid) {
        boolean is_exists = false;
        for(int i = 0; i < blcs.size(); i++)
        {
            if (blcs.get(i).getUxid().equals(uxid))
            {
                is_exists = true;
                break;
            }
        }
        return is_exists;
    }

    /**
     * Replaces only the first element with the same uxid; if none matches, the list is unchanged
     * but the whole view is still refreshed.
     */
    public void update(Blc blc)
    {
        for (int i = 0; i < blcs.size(); i++)
        {
            if (blcs.get(i).getUxid().equals(blc.getUxid()))
            {
                blcs.set(i, blc);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void delete(String uxid)
    {
        for (int i = 0; i < blcs.size(); i++)
        {
            if (blcs.get(i).getUxid().equals(uxid))
            {
                blcs.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Position must be within 0..size-1, or the list throws; notifyItemRemoved lets the
     * RecyclerView animate just that row.
     */
    public void remove(int position)
    {
        blcs.remove(position);
        notifyItemRemoved(position);
    }

    public void add(int position, Blc blc)
    {
        blcs.add(position, blc);
        notifyItemInserted(position);
    }
    /**
     * Appends at the end: with 3 items, position is 3 and row 3 is reported as inserted.
     */
    public void add(Blc blc)
    {
        int position = blcs.size();
        blcs.add(position, blc);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount()
    {
        return blcs.size();
    }
}
