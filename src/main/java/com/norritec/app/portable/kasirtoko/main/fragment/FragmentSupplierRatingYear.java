/*
 * Shows a ranked list of suppliers for one chosen year, read from
 * TransactionDataSource.supplierBestYear. A single year picker changes mTahun and reloads the list
 * from the start through dataLoad. Scrolling down calls dataOlder, which appends more rows using
 * the current row count as the position argument. mTahun is the only period state; the loaders and
 * the row click all read it when they run.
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
import com.norritec.app.portable.kasirtoko.adapter.ReportSupplierAdapter;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.BuyProductBySupplierPage;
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

public class FragmentSupplierRatingYear extends Fragment {
    ProgressView progressView;
    AppSettings appSettings;
    Context mContext;
    /**
     * Starts at the current year. The picker replaces it with the chosen item's value, and
     * Select.open uses it as the preselected entry.
     */
    String mTahun = TimeFunc.getYear();
    /**
     * Default used when no saved login exists; replaced in onCreateView when the setting holds a
     * real value.
     */
    LoginDetail loginDetail = new LoginDetail();
    ReportSupplierAdapter reportSupplierAdapter;

    public FragmentSupplierRatingYear() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, marking the selection handled without doing anything.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContext = getActivity();
        // The title call below casts the host to PosActivity, so this fragment only works inside
        // that activity.
        appSettings = new AppSettings(mContext);
        // The "false" fallback means no saved login; any other string is parsed into loginDetail.
        String loginDetailString = appSettings.getString("login_detail", "false");
        if (!loginDetailString.equals("false")) {
            loginDetail = new LoginDetail(loginDetailString);
        }
        ((PosActivity) getActivity()).setActionBarTitle("Peringkat Supplier Tahunan");

        // Reuses the monthly rating layout. Only the year button, the progress view and the list
        // are looked up, so this screen filters by year alone.
        View view = inflater.inflate(R.layout.f_fragment_supplier_rating_month, container, false);
        progressView = (ProgressView) view.findViewById(R.id.progressView);

        final Button buttonTahun = (Button) view.findViewById(R.id.buttonTahun);
        buttonTahun.setText(mTahun);
        buttonTahun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ListViewAdapter adapter = new ListViewAdapter(mContext);
                // Offers the ten years from TimeFunc.tahunList(10), with label and value equal.
                List<String> tahunList = TimeFunc.tahunList(10);
                for (int i = 0; i<tahunList.size(); i++) {
                    String ys = tahunList.get(i);
                    adapter.add(new ListViewItem.Builder(mContext).value(ys).title(ys).build());
                }
                // The current mTahun is preselected. A choice stores the value, updates the button
                // text and reloads from the first batch.
                new Select(mContext).open(mTahun, adapter,  new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem item) {
                        mTahun = item.getValue().toString();
                        buttonTahun.setText(item.getTitle());
                        dataLoad();
                    }
                });

            }
        });

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                // Each downward scroll loads more rows; upward scrolling does nothing.
                dataOlder();
            }
        });

        // Must be created before dataLoad below and before any callback fires, because both
        // loaders write into this adapter.
        reportSupplierAdapter = new ReportSupplierAdapter(mContext, R.layout.a_transaction_report_supplier_adapter, new LinkedList<Transaction>());
        listView.setAdapter(reportSupplierAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Transaction transaction = reportSupplierAdapter.getItem(position);
                BuyProductBySupplierPage buyProductBySupplierPage = new BuyProductBySupplierPage(mContext);
                // Uses the three-argument open with the year only, reading mTahun at click time so
                // the page matches the list.
                buyProductBySupplierPage.open(transaction.getSupplierUxid(), transaction.getSupplierRealname(), mTahun);
            }
        });

        dataLoad();

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        view.setLayoutParams(lp);

        return view;
    }

    /**
     * Rebuilds the list: it clears the adapter, then synchronously opens the source, queries
     * supplierBestYear with 0 and closes the source. After the clear, update is reached only for a
     * uxid repeated within one result.
     */
    private void dataLoad() {
        String tahun = mTahun;

        reportSupplierAdapter.clear();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.supplierBestYear(tahun, 0);
        transactionDataSource.close();
        for (int i = 0; i<transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            if (reportSupplierAdapter.exists(transaction.getUxid())) {
                reportSupplierAdapter.update(transaction);
            } else {
                reportSupplierAdapter.add(transaction);
            }
        }
    }

    /**
     * Appends without clearing. It passes the current row count, for example 15 when 15 rows are
     * shown. Rows whose uxid is already present are updated instead of duplicated.
     */
    private void dataOlder() {
        String tahun = mTahun;
        int page = reportSupplierAdapter.getCount();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.supplierBestYear(tahun, page);
        transactionDataSource.close();
        for (int i = 0; i<transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            if (reportSupplierAdapter.exists(transaction.getUxid())) {
                reportSupplierAdapter.update(transaction);
            } else {
                reportSupplierAdapter.add(transaction);
            }
        }
    }


}
