/*
 * Shows a full-screen dialog that lists the cart lines of one online transaction and hands the
 * user's choice back through OnView. open builds the dialog and, inside onBuildDone, fills a fresh
 * adapter from the given list and wires the single positive action. Pressing that action calls
 * onProcess and then dismisses the dialog, and the dismiss listener calls onClose. A caller
 * therefore gets onClose after onProcess, or onClose alone when the dialog is closed any other
 * way.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.CartOnlineAdapter;
import com.norritec.app.portable.kasirtoko.model.CartOnline;
import com.norritec.app.portable.kasirtoko.model.TransactionOnline;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class TransactionOnlinePage {

    /**
     * Recreated on every open call, so it refers to the adapter of the most recently built dialog.
     */
    CartOnlineAdapter cartOnlineAdapter;

    Context mContext;

    Loading loading;

    public TransactionOnlinePage(Context context) {
        mContext = context;

        loading = new Loading(mContext);
    }

    public void open(TransactionOnline transactionOnline,
                     LinkedList<CartOnline> mCartList,
                     OnView onView) {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // The adapter starts with its own empty list and is filled from mCartList at the
                // end of this method; the caller's list object itself is not given to the adapter.
                cartOnlineAdapter = new CartOnlineAdapter(mContext, R.layout.a_cart_online_adapter, new LinkedList<CartOnline>());
                listView.setAdapter(cartOnlineAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        CartOnline cartOnline = (CartOnline) cartOnlineAdapter.getItem(position);
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // onProcess runs while the dialog is still showing; the dismiss that
                        // follows then triggers onClose through the listener below.
                        onView.onProcess(transactionOnline, mCartList);
                        dialog.dismiss();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        onView.onClose();
                    }
                });


                for (int i = 0; i < mCartList.size(); i++) {
                    CartOnline cartOnline = mCartList.get(i);
                    cartOnlineAdapter.add(cartOnline);
                }

            }
        };

        // The title joins the customer name and the total formatted by toStrUSD, separated by a
        // single space.
        builder.title(transactionOnline.getCustomerRealname() + " " + StringFunc.toStrUSD(transactionOnline.getTotal()))
                .positiveAction("PROSES PESANAN")
                .contentView(R.layout.pg_transaction_online_page);

        Dialog dialog = builder.build(mContext);
        dialog.show();

    }

    public interface OnView {
        void onClose();

        void onProcess(TransactionOnline transactionOnline, LinkedList<CartOnline> mCartList);
    }
}
