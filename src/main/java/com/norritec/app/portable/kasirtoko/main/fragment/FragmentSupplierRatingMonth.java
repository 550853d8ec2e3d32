/*
 * Shows a ranked list of suppliers for one chosen month and year, read from
 * TransactionDataSource.supplierBestMonth. Two picker buttons change mBulan and mTahun, and each
 * choice reloads the list from the start through dataLoad. Scrolling down calls dataOlder, which
 * appends the next batch using the current row count. mBulan and mTahun are the shared state: both
 * loaders and the row click read them at the moment they run, so the detail page opened for a
 * supplier uses the period currently shown on the buttons.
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

public class FragmentSupplierRatingMonth extends Fragment {
    ProgressView progressView;
    AppSettings appSettings;
    Context mContext;
    /**
     * Starts at the current month and year from TimeFunc. The month picker later stores its item
     * values ("01" to "12") here, and the same field is passed to Select.open as the preselected
     * value.
     */
    String mBulan = TimeFunc.getMonth();
    String mTahun = TimeFunc.getYear();
    /**
     * Default used when no saved login exists; onCreateView replaces it when the "login_detail"
     * setting holds anything other than the "false" fallback.
     */
    LoginDetail loginDetail = new LoginDetail();
    ReportSupplierAdapter reportSupplierAdapter;

    public FragmentSupplierRatingMonth() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the fragment for option-menu callbacks; onCreateOptionsMenu adds no items of
        // its own.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so any selection counts as handled here without any action
        // being taken.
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
        // Settings and the title are set up before inflation. The title call casts the host to
        // PosActivity, so hosting this fragment in any other activity throws ClassCastException.
        appSettings = new AppSettings(mContext);
        // A missing setting comes back as the string "false", which is treated as no login; any
        // other value is parsed into loginDetail.
        String loginDetailString = appSettings.getString("login_detail", "false");
        if (!loginDetailString.equals("false")) {
            loginDetail = new LoginDetail(loginDetailString);
        }
        ((PosActivity) getActivity()).setActionBarTitle("Peringkat Supplier Bulanan");

        View view = inflater.inflate(R.layout.f_fragment_supplier_rating_month, container, false);
        progressView = (ProgressView) view.findViewById(R.id.progressView);

        final Button buttonBulan = (Button) view.findViewById(R.id.buttonBulan);
        // The button shows the month name from TimeFunc.numberToBulan, while mBulan keeps the
        // numeric form that the query and the picker use.
        buttonBulan.setText(TimeFunc.numberToBulan(mBulan));
        buttonBulan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListViewAdapter adapter = new ListViewAdapter(mContext);
                adapter.add(new ListViewItem.Builder(mContext).value("01").title("JANUARI").build());
                adapter.add(new ListViewItem.Builder(mContext).value("02").title("FEBRUARI").build());
                adapter.add(new ListViewItem.Builder(mContext).value("03").title("MARET").build());
                adapter.add(new ListViewItem.Builder(mContext).value("04").title("APRIL").build());
                adapter.add(new ListViewItem.Builder(mContext).value("05").title("MEI").build());
                adapter.add(new ListViewItem.Builder(mContext).value("06").title("JUNI").build());
                adapter.add(new ListViewItem.Builder(mContext).value("07").title("JULI").build());
                adapter.add(new ListViewItem.Builder(mContext).value("08").title("AGUSTUS").build());
                adapter.add(new ListViewItem.Builder(mContext).value("09").title("SEPTEMBER").build());
                adapter.add(new ListViewItem.Builder(mContext).value("10").title("OKTOBER").build());
                adapter.add(new ListViewItem.Builder(mContext).value("11").title("NOPEMBER").build());
                adapter.add(new ListViewItem.Builder(mContext).value("12").title("DESEMBER").build());

                // Opens the picker with the current mBulan preselected. Choosing an item stores
                // its value, shows its title on the button and reloads the list from the first
                // batch.
                new Select(mContext).open(mBulan, adapter,  new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem item) {
                        mBulan = item.getValue().toString();
                        buttonBulan.setText(item.getTitle());
                        dataLoad();
                    }
                });
            }
        });

        final Button buttonTahun = (Button) view.findViewById(R.id.buttonTahun);
        buttonTahun.setText(mTahun);
        buttonTahun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ListViewAdapter adapter = new ListViewAdapter(mContext);
                // Year choices come from TimeFunc.tahunList(10); each string is used both as the
                // stored value and as the label.
                List<String> tahunList = TimeFunc.tahunList(10);
                for (int i = 0; i<tahunList.size(); i++) {
                    String ys = tahunList.get(i);
                    adapter.add(new ListViewItem.Builder(mContext).value(ys).title(ys).build());
                }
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
                // Each downward scroll asks for more rows; upward scrolling does nothing.
                dataOlder();
            }
        });

        // The adapter must exist before the dataLoad call at the end of this method and before any
        // picker or scroll callback, since both loaders write into it.
        reportSupplierAdapter = new ReportSupplierAdapter(mContext, R.layout.a_transaction_report_supplier_adapter, new LinkedList<Transaction>());
        listView.setAdapter(reportSupplierAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Transaction transaction = reportSupplierAdapter.getItem(position);
                BuyProductBySupplierPage buyProductBySupplierPage = new BuyProductBySupplierPage(mContext);
                // Reads mBulan and mTahun at click time, so the detail page shows the period
                // chosen last, not the one in effect when the view was built.
                buyProductBySupplierPage.open(transaction.getSupplierUxid(), transaction.getSupplierRealname(), mBulan, mTahun);
            }
        });

        // The first load uses the initial month and year set in the field initialisers.
        dataLoad();

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Makes the root view fill its parent in both directions, replacing whatever params
        // inflation derived from the container.
        view.setLayoutParams(lp);

        return view;
    }

    /**
     * Rebuilds the list for the chosen period. It clears the adapter, opens the data source, calls
     * supplierBestMonth with 0 as the third argument and closes the source before filling rows.
     * The work runs synchronously on the caller's thread, which here is always the UI thread.
     * Because the adapter was just cleared, a row only goes to update when the same uxid appears
     * twice in one result.
     */
    private void dataLoad() {
        String bulan = mBulan;
        String tahun = mTahun;

        reportSupplierAdapter.clear();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.supplierBestMonth(bulan, tahun, 0);
        transactionDataSource.close();
        for (int i = 0; i<transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            // Rows are matched by uxid: a uxid the adapter already holds is passed to update, any
            // other row is appended.
            if (reportSupplierAdapter.exists(transaction.getUxid())) {
                reportSupplierAdapter.update(transaction);
            } else {
                reportSupplierAdapter.add(transaction);
            }
        }
    }

    /**
     * Appends more rows for the same period without clearing. The third argument is the number of
     * rows already in the adapter, so with 20 rows shown the query gets 20 instead of 0. When the
     * query returns nothing, the list stays as it is.
     */
    private void dataOlder() {
        String bulan = mBulan;
        String tahun = mTahun;
        int page = reportSupplierAdapter.getCount();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.supplierBestMonth(bulan, tahun, page);
        transactionDataSource.close();
        for (int i = 0; i<transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            // A returned row whose uxid is already listed goes to update instead of being added a
            // second time.
            if (reportSupplierAdapter.exists(transaction.getUxid())) {
                reportSupplierAdapter.update(transaction);
            } else {
                reportSupplierAdapter.add(transaction);
            }
        }
    }


}
