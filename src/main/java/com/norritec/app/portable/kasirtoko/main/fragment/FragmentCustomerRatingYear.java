/*
 * Shows customer report rows for a chosen year, read from TransactionDataSource.customerBestYear
 * into a ReportCustomerAdapter. A year button opens a Select dialog; picking a year updates
 * mTahun, relabels the button and calls dataLoad, which clears the list and reloads it from offset
 * 0. Scrolling down calls dataOlder, which appends rows starting at the current row count. Tapping
 * a row opens SellProductByCustomerPage with the customer and the selected year only.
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

public class FragmentCustomerRatingYear extends Fragment {

    Context mContext;
    AppSettings appSettings;
    ProgressView progressView;
    ReportCustomerAdapter reportCustomerAdapter;
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Starts at TimeFunc.getYear() and is replaced by the value of the picked dialog item.
     */
    String mTahun = TimeFunc.getYear();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment gets no options menu callbacks.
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
        mContext = getActivity();

        appSettings = new AppSettings(mContext);
        String login_detail = appSettings.getString("login_detail", "false");
        // The "false" default marks a missing setting, so loginDetail keeps its empty instance
        // unless a value was stored.
        if (!login_detail.equals("false")) {
            loginDetail = new LoginDetail(login_detail);
        }

        ((PosActivity) getActivity())
                .setActionBarTitle("Peringkat Customer Tahunan");

        final View rootView = inflater.inflate(
                R.layout.f_fragment_customer_rating_year, container, false);

        progressView = (ProgressView) rootView
                .findViewById(R.id.progressView);

        final Button buttonTahun = (Button) rootView
                .findViewById(R.id.buttonTahun);
        buttonTahun.setText(mTahun);
        buttonTahun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

                // Each string from tahunList(10) serves as both value and title, so mTahun always
                // matches the button label after a pick.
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
                // onSelect sets mTahun before calling dataLoad, so the reload queries the newly
                // chosen year.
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

        // Only downward scrolling is handled, and it loads the rows after those already listed.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onDownScrolling() {
                dataOlder();
            }

            @Override
            public void onUpScrolling() {

            }
        });

        // The adapter must exist before the first dataLoad, because dataLoad clears it.
        reportCustomerAdapter = new ReportCustomerAdapter(mContext, R.layout.a_transaction_report_customer_adapter, new LinkedList<Transaction>());
        listView.setAdapter(reportCustomerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Transaction transaction = reportCustomerAdapter.getItem(position);
                SellProductByCustomerPage sellProductByCustomerPage = new SellProductByCustomerPage(mContext);
                // Unlike the monthly screen, the detail page gets only the year, with no month
                // argument.
                sellProductByCustomerPage.open(transaction.getCustomerUxid(), transaction.getCustomerRealname(), mTahun);
            }
        });

        dataLoad();

        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    /**
     * Clears the list and reloads it from offset 0 for the selected year, merging rows by uxid.
     */
    private void dataLoad() {
        String thisTahun = mTahun;

        reportCustomerAdapter.clear();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        // The data source is opened for this single query and closed right after it.
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.customerBestYear(thisTahun, 0);
        transactionDataSource.close();

        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);

            // A uxid already in the adapter updates that row instead of adding a duplicate.
            if (reportCustomerAdapter.exists(transaction.getUxid())) {
                reportCustomerAdapter.update(transaction);
            } else {
                reportCustomerAdapter.add(transaction);
            }
        }
    }

    /**
     * Appends without clearing, using the shown row count as the offset: with 30 rows listed,
     * customerBestYear is called with offset 30.
     */
    private void dataOlder() {
        String thisTahun = mTahun;
        int thisOffset = reportCustomerAdapter.getCount();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource
                .customerBestYear(thisTahun, thisOffset);
        transactionDataSource.close();

        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);

            // The uxid check keeps rows that come back again from being listed twice.
            if (reportCustomerAdapter.exists(transaction.getUxid())) {
                reportCustomerAdapter.update(transaction);
            } else {
                reportCustomerAdapter.add(transaction);
            }
        }
    }


}
