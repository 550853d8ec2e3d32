/*
 * Feeds a RecyclerView with Trx records kept in an ArrayList supplied by the caller.
 * onCreateViewHolder inflates a card and caches its text views in a holder, and onBindViewHolder
 * fills them for one position and attaches a click handler that passes that Trx to the listener
 * set through setOnItemClickListener. Mutators either send fine-grained insert and remove notices
 * or a full notifyDataSetChanged, and uxid lookups scan the list in order.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Trx;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.ArrayList;

public class TrxRecyclerAdapter extends RecyclerView.Adapter<TrxRecyclerAdapter.DataObjectHolder>{

    /**
     * The caller's list, kept without copying, so clear and the add and remove methods change that
     * same list.
     */
    private ArrayList<Trx> trxs;
    /**
     * Held per instance, so the last setOnItemClickListener call on this adapter wins for it.
     */
    private OnMyItemClickListener onMyItemClickListener;

    private Context mContext;

    public void setOnItemClickListener(OnMyItemClickListener myItemClickListener){
        onMyItemClickListener = myItemClickListener;
    }
    /**
     * Caches the row's views so each rebind avoids lookups. It also keeps the layout's original
     * status colors so a reused row can be restored to them.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView card;
        TextView txtPhone;
        TextView txtDetail;
        TextView txtInfo;
        TextView txtStatus;
        TextView txtPrice;
        TextView txtDate;
        ColorStateList defaultStatusColors;

        public DataObjectHolder(View itemView){
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.card);
            txtPhone = (TextView) itemView.findViewById(R.id.txtPhone);
            txtDetail = (TextView) itemView.findViewById(R.id.txtDetail);
            txtInfo = (TextView) itemView.findViewById(R.id.txtInfo);
            txtStatus = (TextView) itemView.findViewById(R.id.txtStatus);
            // Captured once, before any bind changes the color, so it always holds the layout's
            // own color list.
            defaultStatusColors = txtStatus.getTextColors();
            txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }

    }
    public interface OnMyItemClickListener{
        void onItemClick(Trx trx);
    }

    public TrxRecyclerAdapter(Context context, ArrayList<Trx> list){
        mContext = context;
        trxs = list;
    }

    /**
     * Sends one change notice per index from 0 to size-1, which rebinds every row without changing
     * the data. An empty list sends none.
     */
    public void refresh(){
        int size = trxs.size();
        if(size>0){
            for(int i=0;i<size;i++){
                notifyItemChanged(i);
            }
        }
    }

    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate the layout, initialize the View Holder
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.otl_a_trx_recycler_adapter, parent, false);
        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    public void onBindViewHolder(final DataObjectHolder holder, int position) {
        // The phone line has three forms. With idcust "C1" and phone "0812" it reads "C1 - 0812".
        // With idcust set and phone empty or equal to the literal checked below, it reads "C1".
        // Without idcust it reads the phone alone, or stays empty.
        final Trx trx = trxs.get(position);
        String phone="";
        if (!TextUtils.isEmpty(trx.getIdcust())){
            phone = trx.getIdcust();
            if (!TextUtils.isEmpty(trx.getPhone())&&!trx.getPhone().equals("080000000000")) {
                phone = trx.getIdcust()+" - "+trx.getPhone();
            }
        }else{
            if (!TextUtils.isEmpty(trx.getPhone())) {
                phone = trx.getPhone();
            }
        }
        holder.txtPhone.setText(phone);

        // Name and detail are joined with " - ", so "Pulsa" and "10K" show as "Pulsa - 10K".
        holder.txtDetail.setText(trx.getName()+" - "+trx.getDetail());
        holder.txtDetail.setSelected(true);

        String info = trx.getCallbackSn();
        // An empty or null callback SN is shown as "-" so the row never has a blank info field.
        if(TextUtils.isEmpty(info)){
            info = "-";
        }
        holder.txtInfo.setText(info);
        holder.txtStatus.setText(trx.getStatusInfo());
        holder.txtPrice.setText(StringFunc.toRupiah(trx.getPrice()));
        holder.txtDate.setText(TimeFunc.getDateTime(trx.getTimestamp()));
        // The color changes only for DP, PD, GG and OK. Any other code shows the layout's default
        // color.
        holder.txtStatus.setTextColor(holder.defaultStatusColors);
        if(trx.getStatusCode().equals("DP")){
            holder.txtStatus.setTextColor(Color.GREEN);
        }
        if(trx.getStatusCode().equals("PD")){
            holder.txtStatus.setTextColor(Color.BLUE);
        }
        if(trx.getStatusCode().equals("GG")){
            holder.txtStatus.setTextColor(Color.RED);
        }
        if(trx.getStatusCode().equals("OK")){
            holder.txtStatus.setTextColor(Color.BLACK);
        }
        // Set on every bind so the handler captures the Trx for the current position rather than
        // one bound earlier to this holder.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyItemClickListener.onItemClick(trx);
            }
        });

    }

    /**
     * Empties the caller's list as well, since the adapter holds that same list.
     */
    public void clear(){
        trxs.clear();
        notifyDataSetChanged();
    }
    /**
     * Returns the same value as getItemCount.
     */
    public int getCount() {
        return trxs.size();
    }
    public boolean exists(String uxid) {
        boolean isexist = false;
        for (int i = 0; i < trxs.size(); i++) {
            Trx trx = trxs.get(i);
            if (trx.getUxid().equals(uxid)) {
                isexist = true;
                break;
            }
        }
        return isexist;
    }

    public void update(Trx trx) {
        for (int i = 0; i < trxs.size(); i++) {
            if (trxs.get(i).getUxid().equals(trx.getUxid())) {
                trxs.set(i, trx);
                break;
            }
        }
        this.notifyDataSetChanged();
    }
    /**
     * Unlike the list adapters, this removes only the first entry with a matching uxid.
     */
    public void delete(String uxid) {
        for (int i = 0; i < trxs.size(); i++) {
            if (trxs.get(i).getUxid().equals(uxid)) {
                trxs.remove(i);
                break;
            }
        }
        this.notifyDataSetChanged();
    }
    /**
     * Removes by index and reports only that slot. An index outside 0..size-1 throws from
     * ArrayList.
     */
    public void remove(int position){
        trxs.remove(position);
        notifyItemRemoved(position);
    }

    public void add(int position,Trx trx){
        trxs.add(position,trx);
        notifyItemInserted(position);
    }

    /**
     * Appends at index size, so with three items the new one goes to index 3 and that index is
     * reported as inserted.
     */
    public void add(Trx trx){
        int position = trxs.size();
        trxs.add(position,trx);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return trxs.size();
    }
}
