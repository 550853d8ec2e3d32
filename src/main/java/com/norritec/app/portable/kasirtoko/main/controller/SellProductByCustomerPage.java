/*
 * Shows a full-screen list ranking the products one customer bought, either for one month of a
 * year or for a whole year, depending on which open overload is called. Both overloads keep the
 * customer and period in fields, build a dialog with a ReportProductAdapter and fill it with a
 * first page. Scrolling down then fetches further pages from CartDataSource, using the number of
 * rows already shown as the offset. Every page goes through the adapter's exists check, so a row
 * whose uxid is already listed is updated in place rather than added twice. TUTUP only closes the
 * dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ReportProductAdapter;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class SellProductByCustomerPage {
    Context mContext;
    ProgressView progressView;

    /**
     * Created anew on each open and shared by the load and paging methods, which must only run
     * after onBuildDone has assigned it.
     */
    ReportProductAdapter reportProductAdapter;

    /**
     * Month and year default to the current ones from TimeFunc. Each open overload overwrites the
     * fields it takes, and the year-only overload leaves mBulan untouched.
     */
    String mBulan = TimeFunc.getMonth(), mTahun = TimeFunc.getYear(), mCustomerUxid = "", mCustomerRealname = "";

    public SellProductByCustomerPage(Context context) {
        this.mContext = context;
    }

    /**
     * Month view. The query fields are stored first because onBuildDone and the loaders read them
     * from the instance, not from parameters.
     */
    public void open(String customerUxid, String customerRealname, String bulan, String tahun) {
        this.mCustomerUxid = customerUxid;
        this.mCustomerRealname = customerRealname;
        this.mBulan = bulan;
        this.mTahun = tahun;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        // Each downward scroll asks for the next page of the month listing.
                        dataOlder();
                    }
                });
                reportProductAdapter = new ReportProductAdapter(mContext, R.layout.a_transaction_report_product_adapter, new LinkedList<Cart>());
                listView.setAdapter(reportProductAdapter);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Fills the first page as soon as the views are found, before the dialog is shown.
                dataLoad();
            }
        };

        // The title is the fixed label followed by the customer's name as passed in.
        builder.title("Penjualan ke "+mCustomerRealname)
                .positiveAction("TUTUP")
                .contentView(R.layout.sell_product_by_customer);

        builder.build(mContext).show();
    }

    /**
     * Clears the adapter, then loads rows from offset 0 for the stored customer, month and year.
     */
    private void dataLoad() {
        String tahun = mTahun, bulan = mBulan;
        reportProductAdapter.clear();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> rows = cartDataSource.productRatingByCustomerMonthYear(mCustomerUxid, bulan, tahun, 0);
        cartDataSource.close();
        for (int i=0; i<rows.size(); i++) {
            Cart row = rows.get(i);
            if (reportProductAdapter.exists(row.getUxid())) {
                reportProductAdapter.update(row);
            } else {
                reportProductAdapter.add(row);
            }
        }
    }

    private void dataOlder() {
        String tahun = mTahun, bulan = mBulan;
        // The offset is the current row count: if 20 rows are listed, the next query starts at 20,
        // so each scroll continues after the last row shown.
        int start = reportProductAdapter.getCount();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> rows = cartDataSource.productRatingByCustomerMonthYear(mCustomerUxid, bulan, tahun, start);
        cartDataSource.close();
        for (int i=0; i<rows.size(); i++) {
            Cart row = rows.get(i);
            // Matching by uxid keeps a repeated row from being listed twice when pages overlap.
            if (reportProductAdapter.exists(row.getUxid())) {
                reportProductAdapter.update(row);
            } else {
                reportProductAdapter.add(row);
            }
        }
    }

    /**
     * Year view: the same dialog and adapter, but both the first page and the scroll paging use
     * the year-only queries.
     */
    public void open(String customerUxid, String customerRealname, String tahun) {
        this.mCustomerUxid = customerUxid;
        this.mCustomerRealname = customerRealname;
        this.mTahun = tahun;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        yearDataOlder();
                    }
                });
                reportProductAdapter = new ReportProductAdapter(mContext, R.layout.a_transaction_report_product_adapter, new LinkedList<Cart>());
                listView.setAdapter(reportProductAdapter);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                yearDataLoad();
            }
        };

        builder.title("Penjualan ke "+mCustomerRealname)
                .positiveAction("TUTUP")
                .contentView(R.layout.sell_product_by_customer);

        builder.build(mContext).show();
    }

    /**
     * Year counterpart of dataLoad: clears the list and loads from offset 0 for the stored
     * customer and year.
     */
    private void yearDataLoad() {
        String tahun = mTahun;
        reportProductAdapter.clear();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> rows = cartDataSource.productRatingByCustomerYear(mCustomerUxid, tahun, 0);
        cartDataSource.close();
        for (int i=0; i<rows.size(); i++) {
            Cart row = rows.get(i);
            if (reportProductAdapter.exists(row.getUxid())) {
                reportProductAdapter.update(row);
            } else {
                reportProductAdapter.add(row);
            }
        }
    }

    private void yearDataOlder() {
        String tahun = mTahun;
        // As in dataOlder, the offset equals the number of rows already shown.
        int start = reportProductAdapter.getCount();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> rows = cartDataSource.productRatingByCustomerYear(mCustomerUxid, tahun, start);
        cartDataSource.close();
        for (int i=0; i<rows.size(); i++) {
            Cart row = rows.get(i);
            if (reportProductAdapter.exists(row.getUxid())) {
                reportProductAdapter.update(row);
            } else {
                reportProductAdapter.add(row);
            }
        }
    }

}
