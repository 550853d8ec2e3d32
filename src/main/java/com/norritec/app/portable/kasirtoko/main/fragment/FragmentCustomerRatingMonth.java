/*
 * Shows customer report rows for a chosen month and year, read from
 * TransactionDataSource.customerBestMonth into a ReportCustomerAdapter. Two buttons open Select
 * dialogs: picking a month code or a year updates mBulan or mTahun, relabels the button and calls
 * dataLoad, which clears the list and reloads it from offset 0. Scrolling down calls dataOlder,
 * which appends rows starting at the current row count. Tapping a row opens
 * SellProductByCustomerPage for that row's customer and the selected month and year.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ReportCustomerAdapter;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.SellProductByCustomerPage;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;
import java.util.List;

public class FragmentCustomerRatingMonth extends Fragment {

    Context mContext;
    AppSettings appSettings;
    ProgressView progressView;
    ReportCustomerAdapter reportCustomerAdapter;
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Holds a two-digit code from "01" to "12" once the user picks from the dialog, and is passed
     * unchanged to the data source and the detail page.
     */
    String mBulan = TimeFunc.getMonth();
    String mTahun = TimeFunc.getYear();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment gets no onCreateOptionsMenu or onOptionsItemSelected
        // callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set again here because the click and scroll listeners created below read mContext.
        mContext = getActivity();

        appSettings = new AppSettings(mContext);
        // "false" is the default that marks a missing setting, so loginDetail is rebuilt from the
        // stored text only when a value was saved.
        String login_detail = appSettings.getString("login_detail", "false");
        if (!login_detail.equals("false")) {
            loginDetail = new LoginDetail(login_detail);
        }

        ((PosActivity) getActivity())
                .setActionBarTitle("Peringkat Customer Bulanan");

        // The inflated view is not attached to the container here, since the fragment's host
        // attaches the returned view.
        final View rootView = inflater.inflate(
                R.layout.f_fragment_customer_rating_month, container, false);

        progressView = (ProgressView) rootView
                .findViewById(R.id.progressView);

        final Button buttonBulan = (Button) rootView
                .findViewById(R.id.buttonBulan);
        // At start the label comes from numberToBulan for the current code. After a pick, the item
        // title is shown instead.
        buttonBulan.setText(TimeFunc.numberToBulan(mBulan));
        buttonBulan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The twelve items are rebuilt on each click. Each value is the zero-padded code
                // stored in mBulan, for example "03" with title "MARET".
                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("01")
                        .title("JANUARI")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("02")
                        .title("FEBRUARI")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("03")
                        .title("MARET")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("04")
                        .title("APRIL")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("05")
                        .title("MEI")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("06")
                        .title("JUNI")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("07")
                        .title("JULI")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("08")
                        .title("AGUSTUS")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("09")
                        .title("SEPTEMBER")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("10")
                        .title("OKTOBER")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("11")
                        .title("NOPEMBER")
                        .build());

                listViewAdapter.add(new ListViewItem
                        .Builder(mContext)
                        .value("12")
                        .title("DESEMBER")
                        .build());

                Select select = new Select(mContext);
                // mBulan is passed so the dialog can mark the current choice. In onSelect the
                // field is set before dataLoad runs, so the reload reads the new month.
                select.open(mBulan, listViewAdapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem listViewItem) {
                        mBulan = listViewItem.getValue().toString();
                        buttonBulan.setText(listViewItem.getTitle());
                        dataLoad();
                    }
                });
            }
        });

        final Button buttonTahun = (Button) rootView
                .findViewById(R.id.buttonTahun);
        buttonTahun.setText(mTahun);
        buttonTahun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

                // Each string from tahunList(10) is used as both the value and the title of its
                // item, so mTahun receives exactly the text the button shows.
                List<String> tahuns = TimeFunc.tahunList(10);
                for (int i = 0; i < tahuns.size(); i++) {
                    String tahun = tahuns.get(i);
                    listViewAdapter.add(new ListViewItem
                            .Builder(mContext)
                            .value(tahun)
                            .title(tahun)
                            .build());
                }

                Select select = new Select(mContext);
                select.open(mTahun, listViewAdapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem listViewItem) {
                        mTahun = listViewItem.getValue().toString();
                        buttonTahun.setText(listViewItem.getTitle());
                        dataLoad();
                    }
                });
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);

        // Only scrolling down is handled: it loads the next rows after those already shown.
        // Scrolling up does nothing.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onDownScrolling() {
                dataOlder();
            }

            @Override
            public void onUpScrolling() {

            }
        });

        // The adapter starts empty and must be assigned before the first dataLoad, which calls
        // clear on it.
        reportCustomerAdapter = new ReportCustomerAdapter(mContext, R.layout.a_transaction_report_customer_adapter, new LinkedList<Transaction>());
        listView.setAdapter(reportCustomerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail page gets the customer from the tapped row and the month and year
                // currently selected, which are also the period the list was last loaded for.
                Transaction transaction = reportCustomerAdapter.getItem(position);
                SellProductByCustomerPage sellProductByCustomerPage = new SellProductByCustomerPage(mContext);
                sellProductByCustomerPage.open(transaction.getCustomerUxid(), transaction.getCustomerRealname(), mBulan, mTahun);
            }
        });

        // This is the first load for the initial month and year. It must come after the adapter is
        // created.
        dataLoad();

        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    /**
     * Rebuilds the list from scratch: clears the adapter, queries from offset 0 for the selected
     * month and year, then merges each returned row.
     */
    private void dataLoad() {
        String thisBulan = mBulan;
        String thisTahun = mTahun;

        reportCustomerAdapter.clear();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        // The data source is opened just for this query and closed right after it, so no
        // connection stays open between loads.
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.customerBestMonth(thisBulan, thisTahun, 0);
        transactionDataSource.close();

        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);

            // Rows are matched by uxid. A repeated uxid updates the existing row instead of adding
            // a second one.
            if (reportCustomerAdapter.exists(transaction.getUxid())) {
                reportCustomerAdapter.update(transaction);
            } else {
                reportCustomerAdapter.add(transaction);
            }
        }
    }

    /**
     * Appends the next rows without clearing. The offset is the number of rows already shown: with
     * 20 rows listed, customerBestMonth is called with offset 20.
     */
    private void dataOlder() {
        String thisBulan = mBulan;
        String thisTahun = mTahun;
        int thisOffset = reportCustomerAdapter.getCount();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource
                .customerBestMonth(thisBulan, thisTahun, thisOffset);
        transactionDataSource.close();

        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);

            // The same uxid merge keeps a row that reappears at the page boundary from being
            // listed twice.
            if (reportCustomerAdapter.exists(transaction.getUxid())) {
                reportCustomerAdapter.update(transaction);
            } else {
                reportCustomerAdapter.add(transaction);
            }
        }
    }


}
