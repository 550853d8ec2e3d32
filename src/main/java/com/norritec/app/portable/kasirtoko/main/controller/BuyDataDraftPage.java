/*
 * Shows a full-screen dialog listing draft "BUY" transactions, with paging on scroll, text or
 * barcode search, and a row popup to open or delete a draft. The shared fields searchText and
 * onSearch decide whether scrolling continues the plain list or the keyword search. Each load
 * method opens a TransactionDataSource, fetches one page at an offset, closes it, and merges rows
 * into the adapter by uxid. Choosing to open a draft passes it to OnSelect and dismisses the
 * dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.TransactionDraftAdapter;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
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

public class BuyDataDraftPage {

    Context mContext;

    ProgressView progressView;
    /**
     * Created in onBuildDone, so the load methods may only run after the dialog has been built.
     */
    TransactionDraftAdapter transactionDraftAdapter;

    /**
     * Chooses which paging query a down scroll runs; set together with searchText.
     */
    boolean onSearch = false;
    /**
     * Written in onTextChanged and read in afterTextChanged and by the scroll listener.
     */
    String searchText = "";

    AppSettings appSettings;

    LoginDetail loginDetail = new LoginDetail();

    public BuyDataDraftPage(Context context) {
        this.mContext = context;

        appSettings = new AppSettings(mContext);
    }

    /**
     * Loads the stored login detail first, because the row popup checks its delete right.
     */
    public void open(final OnSelect onSelect) {
        String sLoginDetail = appSettings.getString("login_detail", "false");
        if ( ! sLoginDetail.equals("false")) loginDetail = new LoginDetail(sLoginDetail);

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Trimmed, so text made only of spaces counts as empty and returns to the
                        // plain list.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit restarts from offset 0: an empty field loads the first page
                        // of all drafts, anything else loads the first search page.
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
                        barcodeScanner.open("BuyDataDraft", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String text) {
                                // Because setText also fires the watcher, that watcher loads the
                                // first search page before the explicit call below reloads it.
                                searchText = text;
                                edtSearch.setText(text);
                                onSearch = true;
                                dataSearch(searchText);
                            }
                        });
                    }
                });

                final ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        if ( ! onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });

                // Starts empty; rows arrive only through the load methods.
                transactionDraftAdapter = new TransactionDraftAdapter(mContext, R.layout.a_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionDraftAdapter);

                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        String optionValue = source.getMyPopupItem(pos).getValue();
                        // actionId serves as the adapter position, because each popup item is
                        // built with the tapped row's position as its first argument.
                        final Transaction transaction = transactionDraftAdapter.getItem(actionId);
                        if (optionValue.equals("transaction_view")) {
                            onSelect.onClick(transaction);
                            dialog.dismiss();
                        }
                        if (optionValue.equals("transaction_delete")) {
                            transactionDelete(transaction);
                        }
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long master_id) {
                        Transaction transaction = transactionDraftAdapter.getItem(pos);
                        // Rows whose uxid is empty get no popup.
                        if ( ! TextUtils.isEmpty(transaction.getUxid())) {

                            myPopupOption.clear();
                            myPopupOption.addMyPopupItem(new MyPopupItem(pos, "transaction_view", "Buka Transaksi"));
                            // The delete option appears only when the user's delete right equals
                            // "1".
                            if (loginDetail.getRightsDelete().equals("1"))
                                myPopupOption.addMyPopupItem(new MyPopupItem(pos, "transaction_delete", "Hapus Transaksi"));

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

                // Fills the first page as soon as the dialog is built.
                dataLoad();
            }
        };

        builder.title("Data Antrian")
                .positiveAction("TUTUP")
                .contentView(R.layout.pg_transaction_page);

        builder.build(mContext).show();
    }

    /**
     * Clears the adapter, then fetches the first page of drafts from offset 0.
     */
    private void dataLoad() {
        transactionDraftAdapter.clear();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.draftListPart("BUY", 0);
        transactionDataSource.close();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            // Merges by uxid: a known row is updated in place and a new one is appended, so
            // overlapping pages never produce duplicate rows.
            if (transactionDraftAdapter.exists(transaction.getUxid())) {
                transactionDraftAdapter.update(transaction);
            } else {
                transactionDraftAdapter.add(transaction);
            }
        }
    }

    private void dataOlder() {
        // The next offset is the number of rows already shown; with 20 rows, the page starting at
        // offset 20 is requested.
        int startIndex = transactionDraftAdapter.getCount();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.draftListPart("BUY", startIndex);
        transactionDataSource.close();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            if (transactionDraftAdapter.exists(transaction.getUxid())) {
                transactionDraftAdapter.update(transaction);
            } else {
                transactionDraftAdapter.add(transaction);
            }
        }
    }

    /**
     * Clears the adapter and fetches the first page of matches for the keyword from offset 0.
     */
    private void dataSearch(String keyword) {
        transactionDraftAdapter.clear();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.draftSearchPart("BUY", keyword, 0);
        transactionDataSource.close();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            if (transactionDraftAdapter.exists(transaction.getUxid())) {
                transactionDraftAdapter.update(transaction);
            } else {
                transactionDraftAdapter.add(transaction);
            }
        }
    }

    private void dataSearchOlder(String keyword) {
        // Continues the keyword search from the current row count, as in dataOlder.
        int startIndex = transactionDraftAdapter.getCount();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.draftSearchPart("BUY", keyword, startIndex);
        transactionDataSource.close();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            if (transactionDraftAdapter.exists(transaction.getUxid())) {
                transactionDraftAdapter.update(transaction);
            } else {
                transactionDraftAdapter.add(transaction);
            }
        }
    }

    /**
     * Deletes only after the user confirms. The row is removed from the database first and then
     * from the adapter, so the next page offset still matches what remains.
     */
    private void transactionDelete(final Transaction transaction) {
        Confirm confirm = new Confirm(mContext);
        confirm.open("Yakin hapus antrian " + transaction.getDraftName() + "?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                transactionDataSource.open();
                transactionDataSource.deleteByUxid(transaction.getUxid());
                transactionDataSource.close();

                transactionDraftAdapter.delete(transaction.getUxid());
            }

            @Override
            public void onNo() {
            }
        });
    }

    /**
     * Receives the draft chosen with the open option.
     */
    public interface OnSelect {
        void onClick(Transaction transaction);
    }
}
