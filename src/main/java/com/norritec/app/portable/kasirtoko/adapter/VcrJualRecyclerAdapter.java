/*
 * Feeds a RecyclerView with Vcr entries from a caller-owned ArrayList, binding each into a card
 * with its description, service and item codes, provider pair and sale price. Description color
 * depends on status: "normal" gets one fixed color and every other status gets red. A click on the
 * card passes the bound Vcr to the listener set through setOnItemClickListener. uxid-based lookups
 * scan in order, and positional add and remove send matching insert and remove notices.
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
import com.norritec.app.portable.kasirtoko.model.Vcr;
import com.norritec.myutils.StringFunc;

import java.util.ArrayList;

public class VcrJualRecyclerAdapter extends RecyclerView.Adapter<VcrJualRecyclerAdapter.DataObjectHolder>{

    /**
     * The list passed to the constructor, kept by reference, so the adapter's changes are seen by
     * the caller.
     */
    private ArrayList<Vcr> vcrs;
    /**
     * Held per instance, so the last setOnItemClickListener call on this adapter wins for it.
     */
    private VcrJualRecyclerAdapter.OnMyItemClickListener onMyItemClickListener;

    private Context mContext;

    public void setOnItemClickListener(VcrJualRecyclerAdapter.OnMyItemClickListener myItemClickListener){
        onMyItemClickListener = myItemClickListener;
    }
    /**
     * Holds the four text views and the card found in the inflated row, so binding does not repeat
     * findViewById.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView card;
        TextView txtDescription;
        TextView txtCode;
        TextView txtInfo;
        TextView txtPrice;

        public DataObjectHolder(View itemView){
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.card);
            txtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            txtCode = (TextView) itemView.findViewById(R.id.txtCode);
            txtInfo = (TextView) itemView.findViewById(R.id.txtInfo);
            txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    public interface OnMyItemClickListener{
        void onItemClick(Vcr vcr);
    }

    public VcrJualRecyclerAdapter(Context context, ArrayList<Vcr> list){
        mContext = context;
        vcrs = list;
    }

    /**
     * Rebinds rows 0 through size-1 by sending one change notice each. With an empty list nothing
     * is sent.
     */
    public void refresh(){
        int size = vcrs.size();
        if(size>0){
            for(int i=0;i<size;i++){
                notifyItemChanged(i);
            }
        }
    }

    public VcrJualRecyclerAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate the layout, initialize the View Holder
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.otl_a_vcr_recycler_adapter, parent, false);
        VcrJualRecyclerAdapter.DataObjectHolder dataObjectHolder = new VcrJualRecyclerAdapter.DataObjectHolder(view);
        return dataObjectHolder;
    }

    public void onBindViewHolder(final VcrJualRecyclerAdapter.DataObjectHolder holder, int position) {
        final Vcr vcr = vcrs.get(position);
        holder.txtDescription.setText(vcr.getDescription());
        // Shown as service code and item code joined by " - ", for example "TSEL - T10".
        holder.txtCode.setText(vcr.getSrvCode()+" - "+vcr.getCode());
        holder.txtInfo.setText(vcr.getProvider()+" - "+vcr.getProviderSub());
        holder.txtPrice.setText(StringFunc.toRupiah(vcr.getSalePrice()));
        holder.txtDescription.setSelected(true);
        // The comparison is exact and case-sensitive, so "Normal" falls into the red branch.
        if (vcr.getStatus().equals("normal")){
            // Color.parseColor reads this string as ARGB. Both branches set a color, so a reused
            // holder never keeps the previous row's color.
            holder.txtDescription.setTextColor(Color.parseColor("#80000000"));
        }else{
            holder.txtDescription.setTextColor(Color.RED);
        }

        // Rebound each time so the click reports the Vcr for the current position.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyItemClickListener.onItemClick(vcr);
            }
        });
    }

    /**
     * Clears the shared list itself, then redraws everything.
     */
    public void clear(){
        vcrs.clear();
        notifyDataSetChanged();
    }
    public int getCount() {
        return vcrs.size();
    }
    /**
     * Returns true on the first uxid match; an empty list gives false.
     */
    public boolean exists(String uxid) {
        boolean isexist = false;
        for (int i = 0; i < vcrs.size(); i++) {
            Vcr vcr = vcrs.get(i);
            if (vcr.getUxid().equals(uxid)) {
                isexist = true;
                break;
            }
        }
        return isexist;
    }

    /**
     * Swaps in the first entry with the same uxid. A full redraw follows even when nothing
     * matched.
     */
    public void update(Vcr vcr) {
        for (int i = 0; i < vcrs.size(); i++) {
            if (vcrs.get(i).getUxid().equals(vcr.getUxid())) {
                vcrs.set(i, vcr);
                break;
            }
        }
        this.notifyDataSetChanged();
    }
    /**
     * Only the first matching entry is removed, then the whole list is redrawn.
     */
    public void delete(String uxid) {
        for (int i = 0; i < vcrs.size(); i++) {
            if (vcrs.get(i).getUxid().equals(uxid)) {
                vcrs.remove(i);
                break;
            }
        }
        this.notifyDataSetChanged();
    }
    /**
     * Uses the index directly; a value outside 0..size-1 makes ArrayList throw.
     */
    public void remove(int position){
        vcrs.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The index may run from 0 to size, and later items shift up by one.
     */
    public void add(int position,Vcr vcr){
        vcrs.add(position,vcr);
        notifyItemInserted(position);
    }

    /**
     * Appends at the current size, so with five items the new one lands at index 5 and that index
     * is reported.
     */
    public void add(Vcr vcr){
        int position = vcrs.size();
        vcrs.add(position,vcr);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return vcrs.size();
    }
}
