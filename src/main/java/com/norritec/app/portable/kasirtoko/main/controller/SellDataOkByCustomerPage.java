/*
 * Shows one customer's finished SELL transactions in a full-screen dialog. Rows are read page by
 * page from TransactionDataSource into a TransactionAdapter. Typing in the search field or
 * scanning a barcode switches between plain listing and filtered search, which is recorded in
 * onSearch and searchText, and scrolling down appends the next page in whichever mode is active.
 * Tapping a row with a non-empty uxid opens a popup that hands the transaction to the caller's
 * OnSelect or, when the logged-in user's delete right is "1", deletes it after confirmation. open
 * must run first, because it creates the adapter that every loading method uses.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.TransactionAdapter;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppSettings;
import com.norritec.myzxingscan.BarcodeScanner;

import java.util.LinkedList;

public class SellDataOkByCustomerPage {

    /**
     * Created inside open's dialog build callback and read by the load, search, scroll and delete
     * methods, so those methods assume open has already built the dialog.
     */
    TransactionAdapter transactionAdapter;

    ProgressView progressView;

    /**
     * Selects which query the down-scroll handler continues: false pages the plain list, true
     * pages the search for searchText.
     */
    boolean onSearch = false;
    String searchText = "";

    /**
     * Replaced by open; its uxid limits every query and its real name goes into the dialog title.
     */
    Customer mCustomer = new Customer();

    /**
     * Stays the default LoginDetail unless open finds a stored login detail; its delete right
     * decides whether the delete entry appears in the popup.
     */
    LoginDetail loginDetail = new LoginDetail();

    Context mContext;

    AppSettings appSettings;

    public SellDataOkByCustomerPage(Context context) {
        mContext = context;

        appSettings = new AppSettings(mContext);
    }

    /**
     * Stores the customer and reloads the login detail on every call, then builds and shows the
     * dialog; all view wiring and the first load happen in onBuildDone.
     */
    public void open(final Customer customer, final OnSelect onSelect) {
        mCustomer = customer;

        // The same "false" string is both the fallback and the value tested below, so when it
        // comes back the default LoginDetail is kept.
        String login_detail_str = appSettings.getString("login_detail","false");
        if (!login_detail_str.equals("false")) {
            loginDetail = new LoginDetail(login_detail_str);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Trimmed here so that text made only of spaces counts as empty in
                        // afterTextChanged and falls back to the unfiltered list.
                        searchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Each edit restarts from the first page: an empty term reloads the plain
                        // list and anything else runs a fresh search, and onSearch records which
                        // of the two later scrolling must continue.
                        if (TextUtils.isEmpty(searchText)) {
                            onSearch = false;

                            dataLoad();
                        } else {
                            onSearch = true;

                            dataSearch(searchText);
                        }
                    }
                });

                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                        barcodeScanner.open("SellDataOkByCustomer", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                // setText fires the watcher above, which trims searchText and
                                // searches; the lines after it then set search mode and search
                                // again with that text.
                                searchText = barcode;
                                edtSearch.setText(searchText);

                                onSearch = true;
                                dataSearch(searchText);
                            }
                        });
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        // Continues whichever list is showing, so search results are not mixed
                        // with unfiltered rows.
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }
                });

                transactionAdapter = new TransactionAdapter(
                        mContext,
                        R.layout.a_transaction_adapter,
                        new LinkedList<Transaction>()
                );
                listView.setAdapter(transactionAdapter);

                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int position) {
                        // pos picks the chosen popup entry, while position is used as the adapter
                        // row, the same row number the entries are built with in the item click
                        // handler below.
                        String code_str = source.getMyPopupItem(pos).getValue();

                        final Transaction transaction = transactionAdapter.getItem(position);

                        // The caller's OnSelect receives the transaction before the dialog closes.
                        if (code_str.equals("transaction_view")) {
                            onSelect.onClick(transaction);

                            dialog.dismiss();
                        }

                        if (code_str.equals("transaction_delete")) {
                            transactionDelete(transaction);
                        }
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Rows whose uxid is empty open no popup. The entries are cleared and
                        // rebuilt on every tap, because the delete entry depends on the login
                        // detail.
                        if(!TextUtils.isEmpty(transactionAdapter.getItem(position).getUxid())) {
                            myPopupOption.clear();

                            MyPopupItem item = new MyPopupItem(position,"transaction_view","Buka Transaksi");
                            myPopupOption.addMyPopupItem(item);

                            if (loginDetail.getRightsDelete().equals("1")) {
                                item = new MyPopupItem(position, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(item);
                            }

                            myPopupOption.show(view);
                        }
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Fills the list with the first page once all views and listeners are in place.
                dataLoad();
            }
        };

        // These settings are applied before build, and build then calls onBuildDone above.
        builder.title("Data Transaksi " + mCustomer.getRealname())
                .positiveAction("TUTUP")
                .contentView(R.layout.pg_transaction_page);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Empties the adapter, then asks for the customer's SELL transactions starting at row 0. Each
     * returned row updates the existing entry if the adapter already holds its uxid, and is added
     * otherwise.
     */
    private void dataLoad() {
        transactionAdapter.clear();

        TransactionDataSource transactionDS = new TransactionDataSource(mContext);
        transactionDS.open();
        LinkedList<Transaction> transactionLinkedList = transactionDS.okListPartByCustomerUxid("SELL", mCustomer.getUxid(),0);
        transactionDS.close();

        for (int i=0;i<transactionLinkedList.size();i++) {
            Transaction transaction = transactionLinkedList.get(i);

            if (transactionAdapter.exists(transaction.getUxid())) {
                transactionAdapter.update(transaction);
            } else {
                transactionAdapter.add(transaction);
            }
        }
    }

    private void dataOlder() {
        // The count already shown is the start of the next page: with 20 rows loaded the query
        // starts at row 20. Returned rows are merged by uxid, so a row already present is updated
        // rather than duplicated.
        int row_loaded = transactionAdapter.getCount();

        TransactionDataSource transactionDS = new TransactionDataSource(mContext);
        transactionDS.open();
        LinkedList<Transaction> transactionLinkedList = transactionDS.okListPartByCustomerUxid("SELL", mCustomer.getUxid(),row_loaded);
        transactionDS.close();

        for (int i=0;i<transactionLinkedList.size();i++) {
            Transaction transaction = transactionLinkedList.get(i);

            if (transactionAdapter.exists(transaction.getUxid())) {
                transactionAdapter.update(transaction);
            } else {
                transactionAdapter.add(transaction);
            }
        }
    }

    /**
     * Works like dataLoad but passes the filter text, and it also clears the adapter and restarts
     * from row 0.
     */
    private void dataSearch(String filterText) {
        transactionAdapter.clear();

        TransactionDataSource transactionDS = new TransactionDataSource(mContext);
        transactionDS.open();
        LinkedList<Transaction> transactionLinkedList = transactionDS.okSearchPartByCustomerUxid("SELL",mCustomer.getUxid(), filterText,0);
        transactionDS.close();

        for (int i=0;i<transactionLinkedList.size();i++) {
            Transaction transaction = transactionLinkedList.get(i);

            if (transactionAdapter.exists(transaction.getUxid())) {
                transactionAdapter.update(transaction);
            } else {
                transactionAdapter.add(transaction);
            }
        }
    }

    /**
     * Pages the search the same way dataOlder pages the plain list, using the shown row count as
     * the start.
     */
    private void dataSearchOlder(String filterText) {
        int row_loaded = transactionAdapter.getCount();

        TransactionDataSource transactionDS = new TransactionDataSource(mContext);
        transactionDS.open();
        LinkedList<Transaction> transactionLinkedList = transactionDS.okSearchPartByCustomerUxid("SELL",mCustomer.getUxid(), filterText,row_loaded);
        transactionDS.close();

        for (int i=0;i<transactionLinkedList.size();i++) {
            Transaction transaction = transactionLinkedList.get(i);

            if (transactionAdapter.exists(transaction.getUxid())) {
                transactionAdapter.update(transaction);
            } else {
                transactionAdapter.add(transaction);
            }
        }
    }

    /**
     * Nothing changes until the user confirms. On yes, the row is deleted from the database by
     * uxid and then from the adapter; on no, both are left untouched.
     */
    private void transactionDelete(final Transaction transaction) {
        Confirm confirm = new Confirm(mContext);
        confirm.open("Yakin hapus transaksi " +
                transaction.getUxid() + "?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {

                TransactionDataSource transactionDS = new TransactionDataSource(mContext);
                transactionDS.open();
                transactionDS.deleteByUxid(transaction.getUxid());
                transactionDS.close();

                transactionAdapter.delete(transaction.getUxid());
            }

            @Override
            public void onNo() {

            }
        });
    }

    /**
     * Receives the transaction the user chose to open from the popup.
     */
    public interface OnSelect {
        void onClick(Transaction transaction);
    }

}
