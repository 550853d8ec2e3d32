/*
 * Shows a full-screen dialog listing one customer's "RSELL" transactions, loaded page by page as
 * the list is scrolled down. searchText and onSearch are shared by the search box, the barcode
 * scanner and the scroll listener. An empty search reloads the plain list; any other text is used
 * both for the first page and for every later page. Tapping a row offers to open the transaction,
 * which hands it to OnSelect and closes the dialog, or, for users with the delete right, to delete
 * it after a confirmation. Each loader opens a TransactionDataSource, reads one page, closes it
 * and merges the rows into the adapter by uxid.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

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

public class RsellDataOkByCustomerPage {


    Context mContext;
    TransactionAdapter transactionAdapter;
    ProgressView progressView;
    /**
     * True while the list shows search results, so scrolling down fetches further search results
     * rather than further plain pages.
     */
    boolean onSearch = false;
    /**
     * Latest trimmed text of the search box. It is written in onTextChanged before
     * afterTextChanged reads it, and reused by the scroll listener for later pages.
     */
    String searchText = "";
    /**
     * Customer whose transactions are listed. It is replaced on each open and read by the title
     * and every loader.
     */
    Customer mCustomer = new Customer();
    /**
     * Rights read from the "login_detail" setting. Only a delete right of "1" adds the delete
     * option to a row's popup.
     */
    LoginDetail loginDetail = new LoginDetail();


    AppSettings appSettings;

    public RsellDataOkByCustomerPage(Context c) {
        this.mContext = c;
        appSettings = new AppSettings(c);
    }


    /**
     * Receives the transaction chosen with the open option; the dialog is dismissed right after
     * the call.
     */
    public interface OnSelect {
        void onClick(Transaction transaction);
    }

    /**
     * The customer is stored before the dialog is built, because the title and the first dataLoad
     * both read it.
     */
    public void open(Customer customer, final OnSelect onSelect) {
        mCustomer = customer;

        String sLoginDetail = appSettings.getString("login_detail", "false");
        // A stored value of "false" means no login detail was saved, so the previously held one is
        // kept.
        if(!sLoginDetail.equals("false")) loginDetail = new LoginDetail(sLoginDetail);

        Dialog.Builder builder =new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the box returns to the plain list from its start. Any other
                        // text starts a fresh search at offset 0.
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
                        (new BarcodeScanner(mContext)).open("RsellDataOkByCustomer", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcodeValue) {
                                // The scanned value becomes the box text and the search query, and
                                // search mode is switched on.
                                searchText = barcodeValue;
                                edtSearch.setText(barcodeValue);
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
                        // Loads the next page of whichever list is showing, using the adapter's
                        // current row count as the offset.
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }
                });

                transactionAdapter = new TransactionAdapter(mContext, R.layout.a_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);

                // One popup is shared by every row; its items are cleared and rebuilt on each tap.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int id) {
                        // pos selects the popup item, while id is used as the adapter position.
                        // The items are built with the tapped row position i.
                        String value = source.getMyPopupItem(pos).getValue();
                        Transaction Transaction = transactionAdapter.getItem(id);
                        if(value.equals("transaction_view")) {
                            onSelect.onClick(Transaction);
                            dialog.dismiss();
                        }
                        // Deleting keeps the dialog open, and the row is removed once the user
                        // confirms.
                        if (value.equals("transaction_delete")) {
                            transactionDelete(Transaction);
                        }
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Rows without a uxid get no popup.
                        if(!TextUtils.isEmpty(transactionAdapter.getItem(i).getUxid())) {
                            myPopupOption.clear();
                            MyPopupItem myPopupItem = new MyPopupItem(i, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(myPopupItem);

                            if(loginDetail.getRightsDelete().equals("1")) {
                                myPopupItem = new MyPopupItem(i, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(myPopupItem);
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

                // Runs only after the adapter is created, since dataLoad fills it.
                dataLoad();
            }

        };

        builder.title("Data Transaksi " + mCustomer.getRealname()).positiveAction("TUTUP").contentView(R.layout.pg_transaction_page);
        Dialog dialog = builder.build(mContext);
        dialog.show();


    }

    /**
     * Starts the plain list over by clearing the adapter and reading the first page at offset 0. A
     * row whose uxid is already present is updated in place rather than added again.
     */
    private void dataLoad() {
        transactionAdapter.clear();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactionLinkedList = transactionDataSource.okListPartByCustomerUxid("RSELL", mCustomer.getUxid(), 0);
        transactionDataSource.close();

        for(int i = 0; i < transactionLinkedList.size(); i++) {
            Transaction Transaction = transactionLinkedList.get(i);
            if(transactionAdapter.exists(Transaction.getUxid())) {
                transactionAdapter.update(Transaction);
            } else {
                transactionAdapter.add(Transaction);
            }
        }
    }

    private void dataOlder() {
        // The next page starts after the rows already shown, so with 20 rows in the list the read
        // starts at offset 20. Rows that overlap ones already listed update them instead of
        // duplicating them.
        int offset = transactionAdapter.getCount();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactionLinkedList = transactionDataSource.okListPartByCustomerUxid("RSELL", mCustomer.getUxid(), offset);
        transactionDataSource.close();
        for(int i = 0; i < transactionLinkedList.size(); i++) {
            Transaction Transaction = transactionLinkedList.get(i);
            if(transactionAdapter.exists(Transaction.getUxid())) {
                transactionAdapter.update(Transaction);
            } else {
                transactionAdapter.add(Transaction);
            }
        }

    }

    /**
     * Like dataLoad but filtered by query, so the results replace whatever the list showed before.
     */
    private void dataSearch(String query) {
        transactionAdapter.clear();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactionLinkedList = transactionDataSource.okSearchPartByCustomerUxid("RSELL", mCustomer.getUxid(), query, 0);
        transactionDataSource.close();
        for(int i = 0; i < transactionLinkedList.size(); i++) {
            Transaction Transaction = transactionLinkedList.get(i);
            if(transactionAdapter.exists(Transaction.getUxid())) {
                transactionAdapter.update(Transaction);
            } else {
                transactionAdapter.add(Transaction);
            }
        }

    }

    private void dataSearchOlder(String query) {
        // Next page of results for query, offset by the rows already shown. The scroll listener
        // passes the same searchText that produced the first page.
        int offset = transactionAdapter.getCount();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactionLinkedList = transactionDataSource.okSearchPartByCustomerUxid("RSELL", mCustomer.getUxid(), query, offset);
        transactionDataSource.close();
        for(int i = 0; i < transactionLinkedList.size(); i++) {
            Transaction Transaction = transactionLinkedList.get(i);
            if(transactionAdapter.exists(Transaction.getUxid())) {
                transactionAdapter.update(Transaction);
            } else {
                transactionAdapter.add(Transaction);
            }
        }
    }

    /**
     * Asks for confirmation first. Answering no does nothing, and the list stays as it is.
     */
    private void transactionDelete(final Transaction transaction) {
        (new Confirm(mContext)).open("Yakin hapus transaksi " + transaction.getUxid() + "?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                transactionDataSource.open();
                transactionDataSource.deleteByUxid(transaction.getUxid());
                transactionDataSource.close();
                // The row is taken out of the adapter after the database delete, so the list
                // matches the stored data without a reload.
                transactionAdapter.delete(transaction.getUxid());
            }

            @Override
            public void onNo() {

            }
        });

    }


}
