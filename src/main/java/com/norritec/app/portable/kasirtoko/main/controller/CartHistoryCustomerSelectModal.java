/*
 * Opens a dialog listing past cart entries for one product and one customer so the user can pick
 * one. open() builds an empty adapter, attaches it to the list and loads the rows synchronously
 * from CartDataSource while the dialog is being built. Tapping a row passes that Cart to
 * OnSelect.onClick and then dismisses the dialog. OnSelect is called only from a row tap.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.SellCartHistorySelectAdapter;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;

import java.util.LinkedList;

public class CartHistoryCustomerSelectModal {
    Context mContext;
    ProgressView progressView;
    /**
     * The item listener reads this field rather than a local, so it uses the adapter created by
     * the latest open() call on this instance.
     */
    SellCartHistorySelectAdapter sellCartHistorySelectAdapter;

    public CartHistoryCustomerSelectModal(Context context) {
        mContext = context;
    }

    public void open(final String product_uxid, final String customer_uxid, final OnSelect onSelect) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2,-2);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("RIWAYAT HARGA");
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                ListView listview = (ListView) dialog.findViewById(R.id.listView);
                // The adapter starts from an empty list and is filled only by the loop below.
                sellCartHistorySelectAdapter = new SellCartHistorySelectAdapter(mContext,R.layout.a_cart_select_adapter,new LinkedList<Cart>());
                listview.setAdapter(sellCartHistorySelectAdapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The position maps directly to the adapter's rows because the list holds
                        // no other items.
                        Cart item = sellCartHistorySelectAdapter.getItem(position);
                        onSelect.onClick(item);
                        dialog.dismiss();
                    }
                });

                sellCartHistorySelectAdapter.clear();

                // Show value
                CartDataSource cartDataSource = new CartDataSource(mContext);
                cartDataSource.open();
                // Both uxids filter the query; when it returns no rows nothing is added and the
                // list stays empty.
                LinkedList<Cart> cartLinkedList = cartDataSource.priceHistoryListByProductUxidAndCustomerUxid(product_uxid,customer_uxid);
                cartDataSource.close();
                if(cartLinkedList.size() > 0) {
                    for(int i = 0; i < cartLinkedList.size(); i++) {
                        Cart temp = cartLinkedList.get(i);
                        sellCartHistorySelectAdapter.add(temp);
                    }
                }
            }
        };
        // onBuildDone finds txtTitle, progressView and listView by id, so this layout must contain
        // all three.
        builder.contentView(R.layout.mdl_cart_history_modal);
        builder.build(mContext).show();
    }

    public interface OnSelect {
        void onClick(Cart mCart);
    }
}
