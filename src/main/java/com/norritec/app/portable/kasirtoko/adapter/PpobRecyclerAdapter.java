/*
 * Feeds a RecyclerView with cards for Ppob items held in an ArrayList that the caller passes in
 * and that the adapter edits in place. onCreateViewHolder inflates a card and DataObjectHolder
 * caches its views. onBindViewHolder fills those views and wires a tap on the card to the listener
 * given through setOnItemClickListener. Edits keyed by uxid use linear scans and a full
 * notifyDataSetChanged, while add and remove by position send single-row insert and remove
 * notifications.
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
import com.norritec.app.portable.kasirtoko.model.Ppob;
import com.norritec.myutils.StringFunc;

import java.util.ArrayList;

public class PpobRecyclerAdapter extends RecyclerView.Adapter<PpobRecyclerAdapter.DataObjectHolder> {

    private Context mContext;
    private OnMyItemClickListener onMyItemClickListener;
    private ArrayList<Ppob> ppobs;

    /**
     * Caches a card's views once per inflated card. Holders are recycled, so onBindViewHolder must
     * set every field on each bind. This class's own onClick does nothing; taps are handled by the
     * listener put on card during binding.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView card;
        TextView txtName, txtCode,txtInfo,txtAdmin,txtFee;

        public DataObjectHolder(View convertView) {
            super(convertView);
            card = (CardView) convertView.findViewById(R.id.card);
            txtName = (TextView) convertView.findViewById(R.id.txtName);
            txtCode = (TextView) convertView.findViewById(R.id.txtCode);
            txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);
            txtAdmin = (TextView) convertView.findViewById(R.id.txtAdmin);
            txtFee = (TextView) convertView.findViewById(R.id.txtFee);
            convertView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    public interface OnMyItemClickListener {
        void onItemClick(Ppob ppob);
    }

    /**
     * Must be called before any card is tapped, because the card handler calls this listener
     * without a null check.
     */
    public void setOnItemClickListener(OnMyItemClickListener listener) {
        this.onMyItemClickListener = listener;
    }

    public PpobRecyclerAdapter(Context context, ArrayList<Ppob> ppobs) {
        mContext = context;
        this.ppobs = ppobs;
    }

    /**
     * Notifies each position in turn so that every row rebinds; with an empty list nothing is
     * sent.
     */
    public void refresh() {
        int count = ppobs.size();
        if (count>0) {
            for (int i=0; i<count; i++) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.otl_a_ppob_recycler_adapter, parent, false);
        DataObjectHolder pvh = new DataObjectHolder(view);
        return pvh;
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        // The item is final so that the tap handler below can capture it.
        final Ppob ppob = ppobs.get(position);

        holder.txtName.setText(ppob.getName());
        holder.txtCode.setText(ppob.getCode());
        holder.txtInfo.setText(ppob.getPriority() + " - " + ppob.getCategory());
        holder.txtAdmin.setText(StringFunc.toRupiah(ppob.getAdmin()));
        holder.txtFee.setText(StringFunc.toRupiah(ppob.getFeeUser()));
        holder.txtName.setSelected(true);

        // Available items ("1") get a half-transparent black name; any other value gets red. Both
        // branches set a color, so a recycled holder never keeps the previous item's color.
        // getAvailable must not be null.
        if (ppob.getAvailable().equals("1")) {
            holder.txtName.setTextColor(Color.parseColor("#80000000"));
        } else {
            holder.txtName.setTextColor(Color.RED);
        }

        // A new listener replaces the old one on each bind, so a recycled card always reports the
        // item it currently shows.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyItemClickListener.onItemClick(ppob);
            }
        });
    }

    public void clear() {
        ppobs.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Returns the same value as getItemCount.
     */
    public int getCount() {
        return ppobs.size();
    }

    public boolean exists(String uxid) {
        boolean exisitng = false;
        for (int i=0; i<ppobs.size(); i++) {
            String get_uxid = ppobs.get(i).getUxid();
            if (get_uxid.equals(uxid)) {
                exisitng = true;
                break;
            }
        }
        return exisitng;
    }

    /**
     * Replaces the first uxid match only, then redraws all rows even if nothing matched.
     */
    public void update(Ppob ppob) {
        for (int i=0; i<ppobs.size(); i++) {
            String get_uxid = ppobs.get(i).getUxid();
            if (get_uxid.equals(ppob.getUxid())) {
                ppobs.set(i, ppob);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Removes only the first item with this uxid and then redraws all rows.
     */
    public void delete(String uxid) {
        for (int i=0; i<ppobs.size(); i++) {
            String get_uxid = ppobs.get(i).getUxid();
            if (get_uxid.equals(uxid)) {
                ppobs.remove(i);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * position must be within 0..size-1, otherwise ArrayList throws. notifyItemRemoved updates
     * just that row.
     */
    public void remove(int position) {
        ppobs.remove(position);
        this.notifyItemRemoved(position);
    }

    public void add(int position, Ppob ppob) {
        ppobs.add(position, ppob);
        this.notifyItemInserted(position);
    }

    /**
     * Appends at the end. position is read before the add, so with 3 items the new one goes to
     * index 3 and that index is the one reported.
     */
    public void add(Ppob ppob) {
        int position = ppobs.size();
        ppobs.add(position, ppob);
        this.notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return ppobs.size();
    }
}
