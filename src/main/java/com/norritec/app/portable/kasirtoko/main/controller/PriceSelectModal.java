/*
 * Shows a dialog listing the price levels of one product and reports the level the user taps. When
 * the dialog finishes building, the product and its prices are read synchronously through
 * ProductDataSource and PriceDataSource, and the rows are put into the adapter. A standard level
 * built from the product's sale price is added as the last row. A tap hands the chosen Price to
 * the caller's OnSelect and then dismisses the dialog. The adapter and progress view fields are
 * only assigned inside onBuildDone, so they stay null until open has built a dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.PriceSelectAdapter;
import com.norritec.app.portable.kasirtoko.database.PriceDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.model.Price;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;

import java.util.LinkedList;

public class PriceSelectModal {
    ProgressView progressView;
    PriceSelectAdapter priceSelectAdapter;
    Context mContext;

    public PriceSelectModal(Context context) {
        this.mContext = context;
    }

    public void open(final String productUXID, final OnSelect onSelect) {
        final SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("LEVEL HARGA");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                    }

                    @Override
                    public void onUpScrolling() {
                    }
                });
                // The adapter starts empty and is filled further down in this method, after the
                // click listener is attached.
                priceSelectAdapter = new PriceSelectAdapter(mContext, R.layout.a_price_select_adapter, new LinkedList<Price>());
                listView.setAdapter(priceSelectAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The list position indexes the adapter directly, so the standard level
                        // added last is the final row.
                        Price price = priceSelectAdapter.getItem(position);
                        onSelect.onClick(price);
                        dialog.dismiss();
                    }
                });

                priceSelectAdapter.clear();

                ProductDataSource productDataSource = new ProductDataSource(mContext);
                productDataSource.open();
                // The product is read only for its sale price, which becomes the value of the
                // standard level below.
                Product product = productDataSource.infoByUxidMarkUp(productUXID);
                productDataSource.close();

                PriceDataSource priceDataSource = new PriceDataSource(mContext);
                priceDataSource.open();
                LinkedList<Price> prices = priceDataSource.listAllByProductUxid(productUXID);
                priceDataSource.close();

                double salePrice = product.getSalePrice();
                // A price whose uxid is already in the adapter is updated in place rather than
                // added, so a uxid repeated in the query result still gives one row.
                for (int ii=0;ii<prices.size();ii++) {
                    Price p = prices.get(ii);
                    if (priceSelectAdapter.exists(p.getUxid())) {
                        priceSelectAdapter.update(p);
                    } else {
                        priceSelectAdapter.add(p);
                    }
                }
                // The product's own sale price is always offered as the default level
                Price price = new Price();
                // This level gets no uxid from this code, unlike the rows loaded from the
                // database.
                price.setName("Harga Standar");
                price.setValue(salePrice);
                priceSelectAdapter.add(price);
            }
        };
        builder.contentView(R.layout.mdl_price_modal);
        builder.build(mContext).show();
    }

    /**
     * Called once for each tap, before the dialog is dismissed.
     */
    public interface OnSelect {
        void onClick(Price price);
    }
}
