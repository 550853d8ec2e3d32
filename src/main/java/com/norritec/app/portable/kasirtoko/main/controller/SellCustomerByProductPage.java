/*
 * Shows, in a full-screen dialog, the cart rows stored for one product code within a chosen day,
 * month or year, and adds more rows as the list is scrolled down. Each of the three open overloads
 * stores the product code, name and date parts in fields, then builds a dialog whose onBuildDone
 * creates a fresh adapter, wires the scroll listener and close button, and runs the matching
 * initial load. The load methods empty the adapter and pass zero as the query's last argument. The
 * older methods keep the current rows and pass the adapter's row count instead. Every method
 * merges results by uxid, so a row already shown is updated instead of added again.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ReportCustomerByProductCartAdapter;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class SellCustomerByProductPage {

    /**
     * These defaults come from TimeFunc when the page object is created. The day overload replaces
     * all three. The month overload leaves mHari unchanged, and the year overload leaves both
     * mHari and mBulan unchanged. Those unchanged fields are simply not read by the month and year
     * queries.
     */
    String mHari = TimeFunc.getDay();
    String mBulan = TimeFunc.getMonth();
    String mTahun = TimeFunc.getYear();
    String mProductCode = "";
    String mProductRealname = "";

    Context mContext;

    ProgressView progressView;
    /**
     * A new empty adapter is assigned each time a dialog is built, so the load and scroll methods
     * always act on the adapter of the most recently built dialog. None of them may run before
     * onBuildDone has set it, because the field starts as null.
     */
    ReportCustomerByProductCartAdapter reportCustomerByProductCartAdapter;
    public SellCustomerByProductPage(Context context){
        mContext = context;
    }

    /**
     * Day-level view: the product is filtered by day, month and year together, and the three
     * strings are passed to the query exactly as given.
     */
    public void open(String code, String realname, String hari, String bulan, String tahun) {
        mProductCode = code;
        mProductRealname = realname;

        mHari = hari;
        mBulan = bulan;
        mTahun = tahun;

        // All view setup happens inside onBuildDone, which receives the built dialog. The views it
        // looks up come from the layout set through contentView below.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView =  (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        // Every downward-scroll event runs one more query. Because rows are merged
                        // by uxid, a repeated event that returns rows already shown only refreshes
                        // them and does not duplicate them.
                        dayDataOlder();
                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });
                // The adapter starts with an empty list. Rows arrive only through the load and
                // scroll methods.
                reportCustomerByProductCartAdapter = new ReportCustomerByProductCartAdapter(mContext, R.layout.a_transaction_report_customer_by_product_adapter, new LinkedList<Cart>());
                listView.setAdapter(reportCustomerByProductCartAdapter);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The initial load runs after the adapter is attached to the list, so the rows
                // appear as they are added.
                dayDataLoad();

            }
        };

        // The title is built from the stored product name, which was set at the top of open.
        builder.title("Customer produk "+ mProductRealname)
                .positiveAction("TUTUP")
                .contentView(R.layout.sell_customer_by_product);

        builder.build(mContext).show();
    }

    /**
     * The date fields are copied into locals. The adapter is then emptied, and one CartDataSource
     * is opened for a single query with last argument 0 and closed again before the adapter is
     * filled. Example: if the query returns carts with uxids A, B, A, the adapter ends with two
     * rows, A and B, and A holds the values of the second cart.
     */
    private void dayDataLoad(){
        String _day = mHari;
        String _month = mBulan;
        String _year = mTahun;
        reportCustomerByProductCartAdapter.clear();
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.productCustomerProductByDayMonthYearCode(mProductCode, _day, _month, _year, 0);
        cartDataSource.close();
        for (int i = 0; i < carts.size(); i++) {
            Cart currentCart = carts.get(i);
            // This check-then-update keeps at most one adapter row per uxid, both within one
            // result and across repeated loads.
            if(reportCustomerByProductCartAdapter.exists(currentCart.getUxid())){
                reportCustomerByProductCartAdapter.update(currentCart);
            } else {
                reportCustomerByProductCartAdapter.add(currentCart);
            }
        }
    }

    /**
     * Unlike dayDataLoad, this method does not clear the adapter. It passes the number of rows
     * already held as the last argument. Example: after a first result of 20 rows, the next scroll
     * queries with 20. If the query returns nothing, the list stays as it is.
     */
    private void dayDataOlder(){
        String _day = mHari;
        String _month = mBulan;
        String _year = mTahun;
        int cartAdapterCount = reportCustomerByProductCartAdapter.getCount();
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.productCustomerProductByDayMonthYearCode(mProductCode, _day, _month, _year, cartAdapterCount);
        cartDataSource.close();
        for (int i = 0; i < carts.size(); i++) {
            Cart currentCart = carts.get(i);
            if(reportCustomerByProductCartAdapter.exists(currentCart.getUxid())){
                reportCustomerByProductCartAdapter.update(currentCart);
            } else {
                reportCustomerByProductCartAdapter.add(currentCart);
            }
        }
    }

    /**
     * Month-level view: only the product, month and year fields are set here.
     */
    public void open(String code, String realname, String bulan, String tahun) {
        mProductCode = code;
        mProductRealname = realname;
        mBulan = bulan;
        mTahun = tahun;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView =  (ProgressView) dialog.findViewById(R.id.progressView);
                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        monthDataOlder();
                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });
                reportCustomerByProductCartAdapter = new ReportCustomerByProductCartAdapter(mContext, R.layout.a_transaction_report_customer_by_product_adapter, new LinkedList<Cart>());
                listView.setAdapter(reportCustomerByProductCartAdapter);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // load initial data
                monthDataLoad();

            }
        };

        builder.title("Customer produk "+ mProductRealname)
                .positiveAction("TUTUP")
                .contentView(R.layout.sell_customer_by_product);

        builder.build(mContext).show();
    }

    /**
     * This follows the same clear, query and merge steps as dayDataLoad, but uses the
     * month-and-year query, starting at 0.
     */
    private void monthDataLoad(){
        String _month = mBulan;
        String _year = mTahun;
        reportCustomerByProductCartAdapter.clear();
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.productCustomerProductByMonthYearCode(mProductCode, _month, _year, 0);
        cartDataSource.close();
        for (int i = 0; i < carts.size(); i++) {
            Cart currentCart = carts.get(i);
            if(reportCustomerByProductCartAdapter.exists(currentCart.getUxid())){
                reportCustomerByProductCartAdapter.update(currentCart);
            } else {
                reportCustomerByProductCartAdapter.add(currentCart);
            }
        }
    }

    /**
     * This follows the same steps as dayDataOlder, with the month-and-year query and the current
     * row count as the last argument.
     */
    private void monthDataOlder(){
        String _month = mBulan;
        String _year = mTahun;
        int cartAdapterCount = reportCustomerByProductCartAdapter.getCount();
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.productCustomerProductByMonthYearCode(mProductCode, _month, _year, cartAdapterCount);
        cartDataSource.close();
        for (int i = 0; i < carts.size(); i++) {
            Cart currentCart = carts.get(i);
            if(reportCustomerByProductCartAdapter.exists(currentCart.getUxid())){
                reportCustomerByProductCartAdapter.update(currentCart);
            } else {
                reportCustomerByProductCartAdapter.add(currentCart);
            }
        }
    }

    /**
     * Year-level view: only the product, name and year fields are set here.
     */
    public void open(String code, String realname, String tahun) {
        mProductCode = code;
        mProductRealname = realname;
        mTahun = tahun;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView =  (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        yearDataOlder();
                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });
                reportCustomerByProductCartAdapter = new ReportCustomerByProductCartAdapter(mContext, R.layout.a_transaction_report_customer_by_product_adapter, new LinkedList<Cart>());
                listView.setAdapter(reportCustomerByProductCartAdapter);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                yearDataLoad();

            }
        };

        builder.title("Customer produk "+ mProductRealname)
                .positiveAction("TUTUP")
                .contentView(R.layout.sell_customer_by_product);

        builder.build(mContext).show();
    }

    /**
     * This follows the same clear, query and merge steps as the other loads, using only the year,
     * starting at 0.
     */
    private void yearDataLoad(){
        String _year = mTahun;
        reportCustomerByProductCartAdapter.clear();
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.productCustomerProductByYearCode(mProductCode, _year, 0);
        cartDataSource.close();
        for (int i = 0; i < carts.size(); i++) {
            Cart currentCart = carts.get(i);
            if(reportCustomerByProductCartAdapter.exists(currentCart.getUxid())){
                reportCustomerByProductCartAdapter.update(currentCart);
            } else {
                reportCustomerByProductCartAdapter.add(currentCart);
            }
        }
    }

    /**
     * This appends through the year query, using the adapter's current row count as the last
     * argument. Rows are merged by uxid as in the other methods.
     */
    private void yearDataOlder(){
        String _year = mTahun;
        int cartAdapterCount = reportCustomerByProductCartAdapter.getCount();
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.productCustomerProductByYearCode(mProductCode, _year, cartAdapterCount);
        cartDataSource.close();
        for (int i = 0; i < carts.size(); i++) {
            Cart currentCart = carts.get(i);
            if(reportCustomerByProductCartAdapter.exists(currentCart.getUxid())){
                reportCustomerByProductCartAdapter.update(currentCart);
            } else {
                reportCustomerByProductCartAdapter.add(currentCart);
            }
        }
    }

}
