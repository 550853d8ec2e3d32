/*
 * Shows a list of Dps records as clickable cards in a RecyclerView and keeps that list in step
 * with edits made through the adapter. Each bind turns the record's expiredStatus and
 * paymentStatus flags into a label, a status word and text colors. Both flags are compared as the
 * strings "0" and "1". Every mutator changes the constructor's list in place, so the caller and
 * the adapter share one list, and then sends the RecyclerView a matching change notice. Card taps
 * go to the listener given to setOnItemClickListener.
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
import com.norritec.app.portable.kasirtoko.model.Dps;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class DpsRecyclerAdapter extends RecyclerView.Adapter<DpsRecyclerAdapter.DataObjectHolder>{

    /**
     * This is the list object the caller passed in, so changes made through the adapter are
     * visible to the caller.
     */
    private LinkedList<Dps> dpses;
    private Context mContext;
    private OnMyItemClickListener onMyItemClickListener;
    public void setOnItemClickListener(OnMyItemClickListener onListItemClickListener) {
        onMyItemClickListener = onListItemClickListener;
    }

    public interface OnMyItemClickListener {
        public void onItemClick(Dps item);
    }

    public DpsRecyclerAdapter(Context context, LinkedList<Dps> usulSurvei) {
        mContext = context;
        this.dpses = usulSurvei;
    }

    /**
     * Marks each current position as changed so every visible card is rebound; an empty list sends
     * no notice.
     */
    public void refresh() {
        int sizeOfItem = dpses.size();
        if (sizeOfItem>0) {
            for (int i=0;i<sizeOfItem; i++) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.otl_a_dps_recycler_adapter, parent, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder dataObjectHolder, int position) {
        final Dps dps = dpses.get(position);
        dataObjectHolder.txtDate.setText(TimeFunc.getDateTime(dps.getTimestamp()));
        dataObjectHolder.txtDate.setSelected(true);
        dataObjectHolder.txtDetail.setText(dps.getBankName());
        // If expired is "1" and payment is "0", the label is "Tidak berlaku"; any other pair gives
        // "Menunggu pembayaran". The next line then lets payment "1" override both with
        // "Pembayaran telah diterima", whatever the expired flag holds.
        String str_info = ((dps.getExpiredStatus().equals("1") && dps.getPaymentStatus().equals("0"))) ? "Tidak berlaku" : "Menunggu pembayaran";
        str_info = (dps.getPaymentStatus().equals("1")) ? "Pembayaran telah diterima" : str_info;
        dataObjectHolder.txtInfo.setText(str_info);

        // The status word follows the same three cases: "EXPIRED" for expired and unpaid, "OK"
        // once paid, and empty while payment is awaited.
        String str_status = ((dps.getExpiredStatus().equals("1") && dps.getPaymentStatus().equals("0"))) ? "EXPIRED" : "";
        str_status = (dps.getPaymentStatus().equals("1")) ? "OK" : str_status;
        dataObjectHolder.txtStatus.setText(str_status);

        dataObjectHolder.txtAmount.setText(StringFunc.toRupiah(dps.getAmount()));

        // Holders are reused, so the info color is reset to the layout's original before the cases
        // below may turn it blue.
        dataObjectHolder.txtInfo.setTextColor(dataObjectHolder.infoColor);
        if ((dps.getExpiredStatus().equals("1") && dps.getPaymentStatus().equals("0"))) {
            dataObjectHolder.txtAmount.setTextColor(Color.GRAY);
            dataObjectHolder.txtStatus.setTextColor(Color.RED);
        }
        if (dps.getPaymentStatus().equals("1")) {
            dataObjectHolder.txtAmount.setTextColor(Color.BLACK);
            dataObjectHolder.txtStatus.setTextColor(Color.BLACK);
        }
        if ((dps.getExpiredStatus().equals("0") && dps.getPaymentStatus().equals("0"))) {
            dataObjectHolder.txtAmount.setTextColor(Color.BLUE);
            dataObjectHolder.txtInfo.setTextColor(Color.BLUE);
            dataObjectHolder.txtStatus.setTextColor(Color.BLUE);
        }

        // The listener is attached on each bind so that it captures this row's Dps. A listener
        // must be set through setOnItemClickListener before any card is tapped.
        dataObjectHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMyItemClickListener.onItemClick(dps);
            }
        });
    }

    public void clear() {
        dpses.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return dpses.size();
    }

    public boolean exists(String uxid) {
        boolean intExist = false;
        for (int i=0; i< dpses.size(); i++) {
            if (dpses.get(i).getUxid().equals(uxid)) {
                intExist = true;
                break;
            }
        }
        return intExist;
    }
    /**
     * Replaces the first item whose uxid matches. With no match the list is unchanged, but a full
     * refresh is still sent.
     */
    public void update(Dps item) {
        for (int i=0; i< dpses.size(); i++) {
            if (dpses.get(i).getUxid().equals(item.getUxid())) {
                dpses.set(i, item);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes only the first item with the given uxid, then refreshes the whole list.
     */
    public void delete(String uxid) {
        for (int i=0; i< dpses.size(); i++) {
            if (dpses.get(i).getUxid().equals(uxid)) {
                dpses.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Index-based changes send per-item notices so the RecyclerView can animate them. An index
     * outside the list throws from LinkedList before any notice is sent.
     */
    public void remove(int location) {
        dpses.remove(location);
        notifyItemRemoved(location);
    }

    public void add(int location, Dps item) {
        dpses.add(location, item);
        notifyItemInserted(location);
    }

    public void addFirst(Dps item) {
        dpses.addFirst(item);
        notifyDataSetChanged();
    }

    /**
     * Appends at the end; the old size is the new item's index.
     */
    public void add(Dps item) {
        int position = dpses.size();
        dpses.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Looks up the row's views once, when the holder is created, so each bind only sets values.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtDate, txtDetail, txtInfo, txtStatus, txtAmount;
        CardView card;
        int infoColor;
        public DataObjectHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.card);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            txtDetail = (TextView) itemView.findViewById(R.id.txtDetail);
            txtInfo = (TextView) itemView.findViewById(R.id.txtInfo);
            // Captured before any bind changes it, giving onBindViewHolder the layout's default
            // info color to restore.
            infoColor = txtInfo.getCurrentTextColor();
            txtStatus = (TextView) itemView.findViewById(R.id.txtStatus);
            txtAmount = (TextView) itemView.findViewById(R.id.txtAmount);
            itemView.setOnClickListener(this);
        }

        /**
         * Clicks are handled by the card listener set in onBindViewHolder; this handler does
         * nothing.
         */
        @Override
        public void onClick(View view) {
        }
    }

    @Override
    public int getItemCount() {
        return dpses.size();
    }
}
