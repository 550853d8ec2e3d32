/*
 * Lists "BUY" transactions from every supplier in a full-screen dialog, with paging, search by
 * text or barcode, and a row popup to open or delete an entry. open loads the user's rights from
 * settings, and onBuildDone connects the search box, scanner, list and popup before loading the
 * first page. The searchText and onSearch fields tell the scroll listener whether to page the
 * plain list or the search results. Each loader writes into the shared transactionAdapter, whose
 * row count is the next offset, and an opened transaction is passed out through OnSelect.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.TransactionAdapter;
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

public class BuyDataOkPage {
    Context mContext;
    /**
     * Holds the current query, either trimmed typed text or a scanned barcode. It is reused when
     * the user scrolls to load more matches.
     */
    String searchText = "";
    TransactionAdapter transactionAdapter;
    /**
     * Tells the down-scroll listener which list is showing: false for the plain list, true for
     * search results.
     */
    boolean onSearch = false;
    ProgressView progressView;
    AppSettings appSettings;

    /**
     * Starts as a default LoginDetail and is replaced in open when login data is stored. Its
     * delete right controls the delete popup item.
     */
    LoginDetail loginDetail = new LoginDetail();

    public BuyDataOkPage(Context mContext) {
        this.mContext = mContext;
        appSettings = new AppSettings(this.mContext);
    }

    /**
     * Loads the rights first, because the row popup reads loginDetail each time a row is tapped.
     */
    public void open(final OnSelect onSelect) {
        // The "false" default marks a missing setting. Only a stored value is parsed into a
        // LoginDetail.
        String userJson = appSettings.getString("login_detail", "false");
        if (!userJson.equals("false")) {
            loginDetail = new LoginDetail(userJson);
        }

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Both dimensions are set to -1, Android's MATCH_PARENT value.
                dialog.layoutParams(-1, -1);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // This runs before afterTextChanged, which relies on searchText already
                        // holding the trimmed new text.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // A blank or all-space entry shows the whole list again. Anything else
                        // reloads the results from the first match.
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
                        barcodeScanner.open("BuyDataOk", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                // The barcode becomes the search text, is shown in the box, and is
                                // searched at once.
                                searchText = barcode;
                                edtSearch.setText(barcode);
                                onSearch = true;
                                dataSearch(searchText);
                            }
                        });
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        // Each scroll to the bottom fetches one more page of the active list. For
                        // example, with 40 rows loaded the next query uses offset 40.
                        if (!onSearch) dataOlder();
                        else dataSearchOlder(searchText);
                    }

                    @Override public void onUpScrolling() {}
                });
                // The adapter must exist before dataLoad at the end of onBuildDone and before any
                // listener fires, because all of them use transactionAdapter.
                transactionAdapter = new TransactionAdapter(mContext, R.layout.a_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);

                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        MyPopupItem item = source.getMyPopupItem(pos);
                        String v = item.getValue();

                        // actionId is the list position that was stored in the MyPopupItem when
                        // the row was tapped, so it selects the same transaction.
                        final Transaction trans = transactionAdapter.getItem(actionId);

                        if (v.equals("transaction_view")) {
                            // The caller gets the transaction and the list dialog closes. The
                            // delete branch instead opens a confirmation and leaves this dialog
                            // open.
                            onSelect.onClick(trans);
                            dialog.dismiss();
                        }
                        if (v.equals("transaction_delete")) {
                            transactionDelete(trans);
                        }
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String uxid = transactionAdapter.getItem(i).getUxid();
                        // Only rows with a non-empty uxid open the popup. Clearing it first stops
                        // items from earlier taps from stacking up.
                        if (!TextUtils.isEmpty(uxid)) {
                            myPopupOption.clear();
                            MyPopupItem item = new MyPopupItem(i, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(item);

                            // Deletion is offered only when getRightsDelete returns exactly "1".
                            if (loginDetail.getRightsDelete().equals("1")) {
                                MyPopupItem item2 = new MyPopupItem(i, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(item2);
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

                // Fills the list with the first page after everything above is wired.
                dataLoad();
            }
        };
        // The layout given as contentView provides the views found by id in onBuildDone.
        builder.title("Data Transaksi").positiveAction("TUTUP").contentView(R.layout.pg_transaction_page);
        builder.build(mContext).show();
    }

    /**
     * Starts the plain list over: clears the adapter and loads "BUY" transactions from offset 0. A
     * new DAO is opened and closed for the query.
     */
    private void dataLoad() {
        transactionAdapter.clear();
        TransactionDataSource dao = new TransactionDataSource(mContext);
        dao.open();
        LinkedList<Transaction> data = dao.okListPart("BUY", 0);
        dao.close();
        for (int i = 0; i < data.size(); i++) {
            Transaction pro = data.get(i);
            // Rows are matched by uxid. A row that is already present is updated, and a new one is
            // appended, so an overlapping page cannot list a row twice.
            if (transactionAdapter.exists(pro.getUxid())) transactionAdapter.update(pro);
            else transactionAdapter.add(pro);
        }
    }
    /**
     * Loads the page after the rows already shown by passing the adapter's count as the offset,
     * and keeps the existing rows.
     */
    private void dataOlder() {
        int offset = transactionAdapter.getCount();
        TransactionDataSource dao = new TransactionDataSource(mContext);
        dao.open();
        LinkedList<Transaction> data = dao.okListPart("BUY", offset);
        dao.close();
        for (int i = 0; i < data.size(); i++) {
            Transaction pro = data.get(i);
            if (transactionAdapter.exists(pro.getUxid())) transactionAdapter.update(pro);
            else transactionAdapter.add(pro);
        }
    }
    /**
     * Clears the list and shows the first page of "BUY" transactions matching the search text.
     */
    private void dataSearch(String searchText) {
        transactionAdapter.clear();
        TransactionDataSource dao = new TransactionDataSource(mContext);
        dao.open();
        LinkedList<Transaction> data = dao.okSearchPart("BUY", searchText, 0);
        dao.close();
        for (int i = 0; i < data.size(); i++) {
            Transaction pro = data.get(i);
            if (transactionAdapter.exists(pro.getUxid())) transactionAdapter.update(pro);
            else transactionAdapter.add(pro);
        }
    }
    /**
     * Continues the current search from the number of rows shown, merging rows by uxid like the
     * other loaders.
     */
    private void dataSearchOlder(String searchText) {
        int offset = transactionAdapter.getCount();
        TransactionDataSource dao = new TransactionDataSource(mContext);
        dao.open();
        LinkedList<Transaction> data = dao.okSearchPart("BUY", searchText, offset);
        dao.close();
        for (int i = 0; i < data.size(); i++) {
            Transaction pro = data.get(i);
            if (transactionAdapter.exists(pro.getUxid())) transactionAdapter.update(pro);
            else transactionAdapter.add(pro);
        }
    }

    /**
     * Asks for confirmation, and only a yes removes the transaction.
     */
    private void transactionDelete(final Transaction trans) {
        Confirm dialog = new Confirm(mContext);
        dialog.open("Yakin hapus transaksi " + trans.getUxid() + "?", new Confirm.OnConfirm() {

            @Override
            public void onYes() {
                TransactionDataSource dao = new TransactionDataSource(mContext);
                dao.open();
                // The stored row is removed before the adapter entry with the same uxid, which
                // keeps the list in step with the database.
                dao.deleteByUxid(trans.getUxid());
                dao.close();
                transactionAdapter.delete(trans.getUxid());
            }

            @Override
            public void onNo() {}
        });
    }

    /**
     * Called with the transaction chosen through the open item, right before the dialog is
     * dismissed.
     */
    public interface OnSelect {
        void onClick(Transaction trans);
    }

}
