/*
 * Shows a full-screen dialog listing product purchase rows for one supplier, read through
 * CartDataSource. The four-argument open filters by month and year and pages with
 * dataLoad/dataOlder. The three-argument open filters by year only and pages with
 * yearDataLoad/yearDataOlder. The supplier, period and adapter are kept in fields that open sets
 * and the loaders read, so a loader must only run after open has built the adapter. Each page is
 * merged by uxid: a row already shown is updated in place and a new row is appended.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ReportProductBuyAdapter;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class BuyProductBySupplierPage {
    Context mContext;

    /**
     * Start as the current month and year from TimeFunc. The four-argument open replaces both
     * values, and the three-argument open replaces only mTahun.
     */
    String mBulan = TimeFunc.getMonth();
    String mTahun = TimeFunc.getYear();
    String mSupplierUxid = "";
    String mSupplierRealname = "";

    ReportProductBuyAdapter reportProductBuyAdapter;
    ProgressView progressView;

    public BuyProductBySupplierPage(Context c){
        mContext = c;
    }

    /**
     * Month-and-year view. The title includes pSupplierRealname, and each loader filters by
     * pSupplierUxid.
     */
    public void open(String pSupplierUxid, String pSupplierRealname, String pBulan, String pTahun){

        mSupplierUxid = pSupplierUxid;
        mSupplierRealname = pSupplierRealname;
        mBulan = pBulan;
        mTahun = pTahun;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // The dialog fills the screen so the list has room to page.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView)dialog.findViewById(R.id.progressView);

                ListView lvBuyProductBySupplier = (ListView) dialog.findViewById(R.id.listView);
                // Reaching the bottom fetches the next page. There is no end-of-data flag, so each
                // further scroll to the bottom queries again and a query with no rows adds
                // nothing.
                lvBuyProductBySupplier.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {}
                    @Override
                    public void onDownScrolling() {
                        dataOlder();
                    }
                });

                // A new empty adapter is made on each open, so rows from an earlier open of the
                // same instance never carry over.
                reportProductBuyAdapter = new ReportProductBuyAdapter(mContext, R.layout.a_transaction_report_product_adapter, new LinkedList<Cart>());
                lvBuyProductBySupplier.setAdapter(reportProductBuyAdapter);

                dialog.positiveActionClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();

                    }
                });

                // The first page is loaded as soon as the list and adapter are wired, inside
                // onBuildDone.
                dataLoad();

            }
        };

        builder
            .title("Pembelian ke "+mSupplierRealname)
            .positiveAction("TUTUP")
        .contentView(R.layout.buy_product_by_supplier);

        builder.build(mContext).show();
    }

    /**
     * Reloads from offset 0 after clearing the adapter, so the list shows the period's first page
     * only.
     */
    private void dataLoad(){
        String pBulan = mBulan;
        String pTahun = mTahun;
        reportProductBuyAdapter.clear();

        CartDataSource cDS = new CartDataSource(mContext);
        cDS.open();
        LinkedList<Cart> mCartList = cDS.productRatingBySupplierMonthYear(mSupplierUxid, pBulan, pTahun, 0);
        cDS.close();

        // The same uxid merge is used in each loader, so a row returned twice across pages
        // replaces the earlier one instead of appearing twice.
        for (int i=0; i < mCartList.size(); i++) {
            Cart c = mCartList.get(i);
            if (reportProductBuyAdapter.exists(c.getUxid())) {
                reportProductBuyAdapter.update(c);
            } else {
                reportProductBuyAdapter.add(c);
            }
        }

    }

    private void dataOlder(){
        String pBulan = mBulan;
        String pTahun = mTahun;
        // The next page starts at the number of rows already shown. For example, with 15 rows
        // listed the query runs at offset 15. A returned row that only updates an existing uxid
        // does not raise the count.
        int pOffset = reportProductBuyAdapter.getCount();

        CartDataSource cDS = new CartDataSource(mContext);
        cDS.open();
        LinkedList<Cart> mCartList = cDS.productRatingBySupplierMonthYear(mSupplierUxid, pBulan, pTahun, pOffset);
        cDS.close();

        for (int i=0; i < mCartList.size(); i++) {
            Cart c = mCartList.get(i);
            if (reportProductBuyAdapter.exists(c.getUxid())) {
                reportProductBuyAdapter.update(c);
            } else {
                reportProductBuyAdapter.add(c);
            }
        }

    }

    /**
     * Year-only view. mBulan is left as it was because the year loaders never read it.
     */
    public void open(String pSupplierUxid, String pSupplierRealname, String pTahun){

        mSupplierUxid = pSupplierUxid;
        mSupplierRealname = pSupplierRealname;
        mTahun = pTahun;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView)dialog.findViewById(R.id.progressView);

                ListView lvBuyProductBySupplier = (ListView) dialog.findViewById(R.id.listView);
                lvBuyProductBySupplier.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {}
                    @Override
                    public void onDownScrolling() {
                        yearDataOlder();
                    }
                });

                reportProductBuyAdapter = new ReportProductBuyAdapter(mContext, R.layout.a_transaction_report_product_adapter, new LinkedList<Cart>());
                lvBuyProductBySupplier.setAdapter(reportProductBuyAdapter);

                dialog.positiveActionClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();

                    }
                });

                // Starts the year-only listing, the counterpart of dataLoad in the month view.
                yearDataLoad();

            }
        };

        builder
            .title("Pembelian ke "+mSupplierRealname)
            .positiveAction("TUTUP")
        .contentView(R.layout.buy_product_by_supplier);

        builder.build(mContext).show();
    }

    /**
     * Same as dataLoad but queries productRatingBySupplierYear, so rows cover the whole year
     * mTahun.
     */
    private void yearDataLoad(){
        String pTahun = mTahun;
        reportProductBuyAdapter.clear();

        CartDataSource cDS = new CartDataSource(mContext);
        cDS.open();
        LinkedList<Cart> mCartList = cDS.productRatingBySupplierYear(mSupplierUxid, pTahun, 0);
        cDS.close();

        for (int i=0; i < mCartList.size(); i++) {
            Cart c = mCartList.get(i);
            if (reportProductBuyAdapter.exists(c.getUxid())) {
                reportProductBuyAdapter.update(c);
            } else {
                reportProductBuyAdapter.add(c);
            }
        }

    }

    private void yearDataOlder(){
        String pTahun = mTahun;
        // Offset is the current row count, as in dataOlder, applied to the year query.
        int pOffset = reportProductBuyAdapter.getCount();

        CartDataSource cDS = new CartDataSource(mContext);
        cDS.open();
        LinkedList<Cart> mCartList = cDS.productRatingBySupplierYear(mSupplierUxid, pTahun, pOffset);
        cDS.close();

        for (int i=0; i < mCartList.size(); i++) {
            Cart c = mCartList.get(i);
            if (reportProductBuyAdapter.exists(c.getUxid())) {
                reportProductBuyAdapter.update(c);
            } else {
                reportProductBuyAdapter.add(c);
            }
        }

    }
}
