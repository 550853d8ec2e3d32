/*
 * Shows a paged list of cash-flow entries, together with totals for money in, money out and
 * balance. The list covers all records or only one cashbox picked in a selection modal. An empty
 * mCashboxUxid means no cashbox filter, and every reload, scroll page, export and post-delete
 * refresh checks it to choose between the unfiltered and the per-cashbox queries. First-page loads
 * clear the adapter and refresh the totals, while scrolling down appends the next page, using the
 * adapter's current count as the offset. Tapping a row opens a popup whose options depend on the
 * entry type, and cashflowOption acts on the chosen option key.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.CashflowAdapter;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.CashboxSelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.CashflowExportForm;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class FragmentCashflow extends Fragment {
    ProgressView progressView;
    Context mContext;
    AppSettings appSettings;
    CashflowAdapter cashflowAdapter;
    TextView txtCashflowIn,
            txtCashflowOut,
            txtCashflowBalance;
    /**
     * An empty cashbox uxid means unfiltered; both values are set only together, in the cashbox
     * selection callback, and nothing in this class sets them back to empty.
     */
    String mCashboxUxid = "",
            mCashboxName = "";
    /**
     * Starts as a default LoginDetail so cashflowOption always has an object to check rights on,
     * even when no login detail was saved; onCreateView replaces it when one exists.
     */
    LoginDetail loginDetail = new LoginDetail();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also reassigned in onCreateView, which is where the views and settings are built.
        mContext = getActivity();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's menu callbacks below are not invoked and the export
        // item never appears.
        setHasOptionsMenu(true);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_cashflow, menu);
    }

    /**
     * Only the export item is handled, but true is returned for every item, so the event is always
     * consumed here; the export form gets the selected cashbox uxid when a filter is active,
     * otherwise it opens with no argument.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == R.id.menu_excel ) {
            if ( TextUtils.isEmpty(mCashboxUxid) ) {
                new CashflowExportForm(mContext).open();
            } else {
                new CashflowExportForm(mContext).open(mCashboxUxid);
            }
        }
        return true;
    }

    @Override public void onDestroy() {super.onDestroy();}

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        // The saved login detail is a string; the "false" default stands for nothing saved, in
        // which case the default LoginDetail from the field stays in place.
        String login_detail = appSettings.getString("login_detail", "false");
        if ( !login_detail.equals("false") ) {
            loginDetail = new LoginDetail(login_detail);
        }

        ((PosActivity)getActivity()).setActionBarTitle("Arus Uang");

        final View rootView = inflater.inflate(R.layout.f_fragment_cashflow, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        txtCashflowIn = (TextView) rootView.findViewById(R.id.txtCashflowIn);
        txtCashflowOut = (TextView) rootView.findViewById(R.id.txtCashflowOut);
        txtCashflowBalance = (TextView) rootView.findViewById(R.id.txtCashflowBalance);

        // Declared final so the selection callback can put the chosen cashbox name on the button.
        final Button buttonCashbox = (Button) rootView.findViewById(R.id.buttonCashbox);
        buttonCashbox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Choosing a cashbox switches the whole screen to it: the button label, the filter
                // uxid, and a fresh first page plus that cashbox's totals.
                new CashboxSelectModal(mContext).open(new CashboxSelectModal.OnSelect() {
                    @Override public void onClick(Cashbox cashbox) {
                        buttonCashbox.setText(cashbox.getName());
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();

                        cashflowLoad(mCashboxUxid);
                    }
                });
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // Paging follows the current filter, so the offset taken from the adapter count matches
        // the query that filled the adapter.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override public void onDownScrolling() {
                if ( TextUtils.isEmpty(mCashboxUxid) ) {
                    cashflowLoadOlder();
                } else {
                    cashflowLoadOlder(mCashboxUxid);
                }
            }

            @Override public void onUpScrolling() { }
        });

        cashflowAdapter = new CashflowAdapter(mContext, R.layout.a_cashflow_adapter, new LinkedList<Cashflow>());
        listView.setAdapter(cashflowAdapter);

        // The first popup serves transaction-linked entries (view and delete); the second, below,
        // serves the other entry types (delete only); both map the item back to its row through
        // the position stored in the popup item.
        final MyPopup myPopupOption1 = new MyPopup(mContext);
        myPopupOption1.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int position) {
                MyPopupItem actionItem = source.getMyPopupItem(pos);
                String value = actionItem.getValue();
                Cashflow cashflow = cashflowAdapter.getItem(position);
                cashflowOption(cashflow, value);
            }
        });

        final MyPopup myPopupOption2 = new MyPopup(mContext);
        myPopupOption2.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int position) {
                MyPopupItem actionItem = source.getMyPopupItem(pos);
                String value = actionItem.getValue();
                Cashflow cashflow = cashflowAdapter.getItem(position);
                cashflowOption(cashflow, value);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Cashflow cashflow = cashflowAdapter.getItem(position);

                // Only the nine listed type strings get a popup; a row with any other type does
                // nothing when tapped.
                if ( cashflow.getType().equals("SELL") ||
                        cashflow.getType().equals("RSELL") ||
                        cashflow.getType().equals("BUY") ||
                        cashflow.getType().equals("RBUY") ) {
                    myPopupOption1.clear();

                    // The row position is stored in the item so the popup listener's third
                    // argument can fetch the same Cashflow from the adapter.
                    MyPopupItem transactionViewItem = new MyPopupItem(position, "transaction_view",
                            "Lihat Transaksi");
                    myPopupOption1.addMyPopupItem(transactionViewItem);

                    MyPopupItem deleteItem = new MyPopupItem(position, "delete",
                            "Hapus");
                    myPopupOption1.addMyPopupItem(deleteItem);

                    myPopupOption1.show(v);
                } else if ( cashflow.getType().equals("SHIPPING") ||
                        cashflow.getType().equals("CASHOUT") ||
                        cashflow.getType().equals("CASHIN") ||
                        cashflow.getType().equals("BALANCE") ||
                        cashflow.getType().equals("TRANSFER") ) {
                    myPopupOption2.clear();

                    MyPopupItem deleteItem = new MyPopupItem(position, "delete",
                            "Hapus");
                    myPopupOption2.addMyPopupItem(deleteItem);

                    myPopupOption2.show(v);
                }

            }
        });

        // Starts with the unfiltered first page and overall totals, because mCashboxUxid is empty
        // until a cashbox is chosen.
        cashflowLoad();

        return rootView;
    }

    /**
     * Clears the list, then in a single open/close of the data source fetches the first page
     * (offset 0) and the overall totals, and fills the list and the three total labels. Each entry
     * is merged by uxid, updated if already present and added otherwise, so a repeated uxid never
     * gives two rows.
     */
    private void cashflowLoad() {
        cashflowAdapter.clear();

        CashflowDataSource dataSource = new CashflowDataSource(mContext);
        dataSource.open();
        LinkedList<Cashflow> cashflows = dataSource.listPart(0);
        Cashflow cashflow = dataSource.cashflowTotalByAll();
        dataSource.close();

        for ( int i = 0; i < cashflows.size(); i++ ) {
            Cashflow node = cashflows.get(i);
            if ( cashflowAdapter.exists(node.getUxid()) ) {
                cashflowAdapter.update(node);
            } else {
                cashflowAdapter.add(node);
            }
        }

        txtCashflowIn.setText(StringFunc.toStrUSD(cashflow.getIn()));
        txtCashflowOut.setText(StringFunc.toStrUSD(cashflow.getOut()));
        // Money out is always shown in red; the other two labels keep their layout colour.
        txtCashflowOut.setTextColor(Color.RED);
        txtCashflowBalance.setText(StringFunc.toStrUSD(cashflow.getValue()));
    }

    /**
     * The number of rows already shown is the offset of the next page: with 20 rows loaded,
     * listPart(20) is called. Totals are not touched here, since they cover all records, not only
     * the loaded pages, and the uxid merge keeps overlapping pages from producing duplicate rows.
     */
    private void cashflowLoadOlder() {
        int cashflow_count = cashflowAdapter.getCount();

        CashflowDataSource dataSource = new CashflowDataSource(mContext);
        dataSource.open();
        LinkedList<Cashflow> cashflows = dataSource.listPart(cashflow_count);
        dataSource.close();

        for ( int i = 0; i < cashflows.size(); i++ ) {
            Cashflow node = cashflows.get(i);
            if ( cashflowAdapter.exists(node.getUxid()) ) {
                cashflowAdapter.update(node);
            } else {
                cashflowAdapter.add(node);
            }
        }
    }

    /**
     * Same steps as the unfiltered load, but the page and the totals are both limited to the given
     * cashbox, so the labels then show that cashbox's figures.
     */
    private void cashflowLoad(String cashbox_uxid) {
        cashflowAdapter.clear();

        CashflowDataSource dataSource = new CashflowDataSource(mContext);
        dataSource.open();
        LinkedList<Cashflow> cashflows = dataSource.listPartByCashboxUxid(cashbox_uxid, 0);
        Cashflow cashflow = dataSource.cashflowTotalByCashbox(cashbox_uxid);
        dataSource.close();

        for ( int i = 0; i < cashflows.size(); i++ ) {
            Cashflow node = cashflows.get(i);
            if ( cashflowAdapter.exists(node.getUxid()) ) {
                cashflowAdapter.update(node);
            } else {
                cashflowAdapter.add(node);
            }
        }

        txtCashflowIn.setText(StringFunc.toStrUSD(cashflow.getIn()));
        txtCashflowOut.setText(StringFunc.toStrUSD(cashflow.getOut()));
        txtCashflowOut.setTextColor(Color.RED);
        txtCashflowBalance.setText(StringFunc.toStrUSD(cashflow.getValue()));
    }

    /**
     * Appends the next page of one cashbox's entries, using the current row count as the offset,
     * as the unfiltered variant does.
     */
    private void cashflowLoadOlder(String cashbox_uxid) {
        int cashflow_count = cashflowAdapter.getCount();

        CashflowDataSource dataSource = new CashflowDataSource(mContext);
        dataSource.open();
        LinkedList<Cashflow> cashflows = dataSource.listPartByCashboxUxid(cashbox_uxid, cashflow_count);
        dataSource.close();

        for ( int i = 0; i < cashflows.size(); i++ ) {
            Cashflow node = cashflows.get(i);
            if ( cashflowAdapter.exists(node.getUxid()) ) {
                cashflowAdapter.update(node);
            } else {
                cashflowAdapter.add(node);
            }
        }
    }

    /**
     * value is the key of the chosen popup item, "transaction_view" or "delete"; any other key
     * does nothing.
     */
    private void cashflowOption(final Cashflow cashflow, String value) {
        if ( value.equals("transaction_view") ) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Each type replaces the content container with its own transaction screen, opened on
            // the entry's reference uxid; the type checks exclude each other, so at most one
            // transaction is committed per call.
            if ( cashflow.getType().equals("SELL") ) {
                fragmentTransaction.replace(R.id.content, new FragmentTransactionSell()
                        .open(cashflow.getReferenceUxid())).commit();
            }

            if ( cashflow.getType().equals("RSELL") ) {
                fragmentTransaction.replace(R.id.content, new FragmentTransactionRsell()
                        .open(cashflow.getReferenceUxid())).commit();
            }

            if ( cashflow.getType().equals("BUY") ) {
                fragmentTransaction.replace(R.id.content, new FragmentTransactionBuy()
                        .open(cashflow.getReferenceUxid())).commit();
            }

            if ( cashflow.getType().equals("RBUY") ) {
                fragmentTransaction.replace(R.id.content, new FragmentTransactionRbuy()
                        .open(cashflow.getReferenceUxid())).commit();
            }
        }

        if ( value.equals("delete") ) {
            // Deleting needs the delete right to be exactly "1"; any other value only shows a
            // toast.
            if ( loginDetail.getRightsDelete().equals("1") ) {
                if ( cashflow.getType().equals("SELL") ||
                        cashflow.getType().equals("RSELL") ||
                        cashflow.getType().equals("BUY") ||
                        cashflow.getType().equals("RBUY") ) {
                    // For transaction-linked entries the delete goes through TransactionDataSource
                    // using the reference uxid, not the cash-flow uxid, and the prompt warns that
                    // the related transaction is removed too.
                    new Confirm(mContext).open(
                            "Penghapusan arus uang akan otomatis menghapus transaksi yang terkait."
                                    + " Yakin ingin hapus arus uang "
                                    + cashflow.getDetail() + "?",
                            new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    TransactionDataSource transactionDataSource =
                                            new TransactionDataSource(mContext);
                                    transactionDataSource.open();
                                    transactionDataSource.deleteByUxid(cashflow.getReferenceUxid());
                                    transactionDataSource.close();

                                    // The first page is reloaded with the current filter instead
                                    // of removing one row, because the totals change as well.
                                    if ( TextUtils.isEmpty(mCashboxUxid) ) cashflowLoad();
                                    else cashflowLoad(mCashboxUxid);
                                }

                                @Override public void onNo() { }
                            });
                } else {
                    new Confirm(mContext).open(
                            "Yakin ingin hapus arus uang "
                                    + cashflow.getDetail() + "?",
                            new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    // Manual entries are removed by their own cash-flow uxid.
                                    CashflowDataSource dataSource = new CashflowDataSource(mContext);
                                    dataSource.open();
                                    dataSource.deleteByUxid(cashflow.getUxid());
                                    dataSource.close();

                                    if ( TextUtils.isEmpty(mCashboxUxid) ) cashflowLoad();
                                    else cashflowLoad(mCashboxUxid);
                                }

                                @Override public void onNo() { }
                            });
                }
            } else {
                Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
            }
        }
    }

}
