/*
 * Feeds a RecyclerView with cards for PpobTrx items held in an ArrayList that the caller passes in
 * and that the adapter edits in place. DataObjectHolder caches each card's views along with the
 * status text's default colors. onBindViewHolder fills the views, colors the status, and routes
 * card taps to the listener given through setOnItemClickListener. Methods keyed by uxid scan
 * linearly and redraw all rows, while add and remove by position send single-row notifications.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.PpobTrx;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.ArrayList;

public class PpobTrxRecyclerAdapter extends RecyclerView.Adapter<PpobTrxRecyclerAdapter.DataObjectHolder> {

    private Context mContext;
    private OnMyItemClickListener onMyItemClickListener;
    private ArrayList<PpobTrx> ppob_trxs;

    /**
     * Built once per inflated card and then reused for other transactions, so every bind must
     * overwrite each field it touches.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView card;
        TextView txtIdpel, txtDetail,txtInfo,txtStatus,txtPrice, txtDate;
        /**
         * The text colors txtStatus had when inflated from the layout, captured before any bind
         * changes them so that each bind can restore the default.
         */
        ColorStateList defaultStatusColors;

        public DataObjectHolder(View convertView) {
            super(convertView);
            card = (CardView) convertView.findViewById(R.id.card);
            txtIdpel = (TextView) convertView.findViewById(R.id.txtIdpel);
            txtDetail = (TextView) convertView.findViewById(R.id.txtDetail);
            txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);
            txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
            defaultStatusColors = txtStatus.getTextColors();
            txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
            txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            convertView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    public interface OnMyItemClickListener {
        void onItemClick(PpobTrx ppob_trx);
    }

    /**
     * Must be set before cards are tapped, because the card handler calls it without a null check.
     */
    public void setOnItemClickListener(OnMyItemClickListener listener) {
        this.onMyItemClickListener = listener;
    }

    public PpobTrxRecyclerAdapter(Context context, ArrayList<PpobTrx> ppob_trxs) {
        mContext = context;
        this.ppob_trxs = ppob_trxs;
    }

    /**
     * Sends one change notice per position so that all rows rebind; an empty list sends none.
     */
    public void refresh() {
        int count = ppob_trxs.size();
        if (count>0) {
            for (int i=0; i<count; i++) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.otl_a_ppob_trx_recycler_adapter, parent, false);
        PpobTrxRecyclerAdapter.DataObjectHolder pvh = new PpobTrxRecyclerAdapter.DataObjectHolder(view);
        return pvh;
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        // Final so that the tap handler below captures this transaction.
        final PpobTrx ppob_trx = ppob_trxs.get(position);

        // The customer line joins getIdpel and getNmpel with a space. setSelected is needed
        // because a TextView marquee scrolls only while selected.
        holder.txtIdpel.setText(ppob_trx.getIdpel() + " " + ppob_trx.getNmpel());
        holder.txtIdpel.setSelected(true);
        holder.txtDetail.setText(ppob_trx.getPpobName());
        holder.txtDetail.setSelected(true);
        holder.txtInfo.setText(ppob_trx.getPeriode());
        holder.txtStatus.setText(ppob_trx.getBayarStatus());
        // The price shown is getTagihanSaldo formatted by toRupiah; the date is
        // TimeFunc.getDateTime applied to getTimestamp.
        holder.txtPrice.setText(StringFunc.toRupiah(ppob_trx.getTagihanSaldo()));
        holder.txtDate.setText(TimeFunc.getDateTime(ppob_trx.getTimestamp()));

        // Colors are set only for MENUNGGU, PROSES, GAGAL and SUKSES, matched exactly and
        // case-sensitively. Any other status shows the layout's default color.
        // getBayarStatus must not be null.
        holder.txtStatus.setTextColor(holder.defaultStatusColors);
        // These are independent ifs, but the four strings differ, so at most one color applies per
        // bind.
        if (ppob_trx.getBayarStatus().equals("MENUNGGU")) {
            holder.txtStatus.setTextColor(Color.GREEN);
        }

        if (ppob_trx.getBayarStatus().equals("PROSES")) {
            holder.txtStatus.setTextColor(Color.BLUE);
        }

        if (ppob_trx.getBayarStatus().equals("GAGAL")) {
            holder.txtStatus.setTextColor(Color.RED);
        }

        if (ppob_trx.getBayarStatus().equals("SUKSES")) {
            holder.txtStatus.setTextColor(Color.BLACK);
        }

        // Replaced on every bind so that a recycled card reports the transaction it now shows.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyItemClickListener.onItemClick(ppob_trx);
            }
        });
    }

    /**
     * Also empties the caller's list, since it is the same object, and then redraws.
     */
    public void clear() {
        ppob_trxs.clear();
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return ppob_trxs.size();
    }

    /**
     * Returns true at the first uxid match; every stored uxid must be non-null.
     */
    public boolean exists(String uxid) {
        boolean exisitng = false;
        for (int i=0; i<ppob_trxs.size(); i++) {
            String get_uxid = ppob_trxs.get(i).getUxid();
            if (get_uxid.equals(uxid)) {
                exisitng = true;
                break;
            }
        }
        return exisitng;
    }

    /**
     * Replaces the first uxid match only and redraws all rows whether or not anything matched.
     */
    public void update(PpobTrx ppob_trx) {
        for (int i=0; i<ppob_trxs.size(); i++) {
            String get_uxid = ppob_trxs.get(i).getUxid();
            if (get_uxid.equals(ppob_trx.getUxid())) {
                ppob_trxs.set(i, ppob_trx);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Removes only the first matching uxid and redraws all rows.
     */
    public void delete(String uxid) {
        for (int i=0; i<ppob_trxs.size(); i++) {
            String get_uxid = ppob_trxs.get(i).getUxid();
            if (get_uxid.equals(uxid)) {
                ppob_trxs.remove(i);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * position must be in 0..size-1; notifyItemRemoved updates just that row.
     */
    public void remove(int position) {
        ppob_trxs.remove(position);
        this.notifyItemRemoved(position);
    }

    public void add(int position, PpobTrx item) {
        ppob_trxs.add(position, item);
        this.notifyItemInserted(position);
    }

    /**
     * Appends at the end; position equals the old size, so with 5 items the new one gets index 5.
     */
    public void add(PpobTrx item) {
        int position = ppob_trxs.size();
        ppob_trxs.add(position, item);
        this.notifyItemInserted(position);
    }

    /**
     * RecyclerView reads its row count from here; getCount returns the same value.
     */
    @Override
    public int getItemCount() {
        return ppob_trxs.size();
    }
}
