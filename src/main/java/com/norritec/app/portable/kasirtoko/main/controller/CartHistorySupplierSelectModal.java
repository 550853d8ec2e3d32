/*
 * Opens a dialog of past cart entries for a product so the user can pick one, which goes to
 * OnSelect.onClick before the dialog closes. Both open() overloads share the same layout, adapter
 * setup and tap handling and differ only in how rows are queried. The supplier variant first asks
 * for that supplier's history of the product and falls back to the product-wide query when that is
 * empty. The product-only variant goes straight to the product-wide query. Rows are read
 * synchronously while the dialog is being built.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.BuyCartHistorySelectAdapter;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;

import java.util.LinkedList;

public class CartHistorySupplierSelectModal {

    Context mContext;
    ProgressView progressView;
    /**
     * The tap listeners read this field, so they use the adapter from whichever open() overload
     * ran last on this instance.
     */
    BuyCartHistorySelectAdapter buyCartHistorySelectAdapter;

    public CartHistorySupplierSelectModal(Context context) {
        mContext = context;
    }

    /**
     * Use when a supplier is known; the list may still show other suppliers' rows through the
     * fallback.
     */
    public void open(final String product_uxid, final String supplier_uxid, final OnSelect onSelect) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2,-2);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("RIWAYAT HARGA");
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                ListView listview = (ListView) dialog.findViewById(R.id.listView);
                // Each call builds a fresh, empty adapter, so rows from an earlier dialog never
                // carry over.
                buyCartHistorySelectAdapter = new BuyCartHistorySelectAdapter(mContext,R.layout.a_cart_select_adapter,new LinkedList<Cart>());
                listview.setAdapter(buyCartHistorySelectAdapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Cart item = buyCartHistorySelectAdapter.getItem(position);
                        onSelect.onClick(item);
                        dialog.dismiss();
                    }
                });

                buyCartHistorySelectAdapter.clear();

                // Show value; fall back to all purchases of the product when the supplier has none
                CartDataSource cartDataSource = new CartDataSource(mContext);
                cartDataSource.open();
                LinkedList<Cart> cartLinkedList = cartDataSource.priceHistoryListByProductUxidAndSupplierUxid(product_uxid,supplier_uxid);
                // For example, a supplier with no rows for the product gets the product-wide rows
                // instead, so the list is empty only when both queries return nothing.
                if(cartLinkedList.size() == 0) {
                    cartLinkedList = cartDataSource.priceHistoryListByProductUxidAndBuy(product_uxid);
                }
                // Both queries run on the same open connection, so close comes only after the
                // fallback.
                cartDataSource.close();
                if(cartLinkedList.size() > 0) {
                    for(int i = 0; i < cartLinkedList.size(); i++) {
                        Cart temp = cartLinkedList.get(i);
                        buyCartHistorySelectAdapter.add(temp);
                    }
                }
            }
        };
        builder.contentView(R.layout.mdl_cart_history_modal);
        builder.build(mContext).show();
    }

    /**
     * Skips the supplier filter and lists the product-wide history from the start.
     */
    public void open(final String product_uxid, final OnSelect onSelect) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2,-2);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("RIWAYAT HARGA");
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                ListView listview = (ListView) dialog.findViewById(R.id.listView);
                buyCartHistorySelectAdapter = new BuyCartHistorySelectAdapter(mContext,R.layout.a_cart_select_adapter,new LinkedList<Cart>());
                listview.setAdapter(buyCartHistorySelectAdapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The chosen Cart is passed on as stored; the dialog is dismissed after
                        // the callback returns.
                        Cart item = buyCartHistorySelectAdapter.getItem(position);
                        onSelect.onClick(item);
                        dialog.dismiss();
                    }
                });

                buyCartHistorySelectAdapter.clear();

                // Show value
                CartDataSource cartDataSource = new CartDataSource(mContext);
                cartDataSource.open();
                // An empty result leaves the list with no rows and nothing is reported to the
                // caller.
                LinkedList<Cart> cartLinkedList = cartDataSource.priceHistoryListByProductUxidAndBuy(product_uxid);
                cartDataSource.close();
                if(cartLinkedList.size() > 0) {
                    for(int i = 0; i < cartLinkedList.size(); i++) {
                        Cart temp = cartLinkedList.get(i);
                        buyCartHistorySelectAdapter.add(temp);
                    }
                }
            }
        };
        // The layout must provide txtTitle, progressView and listView, which onBuildDone looks up
        // by id.
        builder.contentView(R.layout.mdl_cart_history_modal);
        builder.build(mContext).show();
    }

    public interface OnSelect {
        void onClick(Cart mCart);
    }
}
