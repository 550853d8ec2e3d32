/*
 * Shows a full-screen list of "BUY" transactions for one supplier, with paging, search by text or
 * barcode, and a popup on each row to open or delete a transaction. open reads the stored login
 * data and builds the dialog, and onBuildDone wires the widgets and then fills the first page. The
 * search box and the scanner set searchText and onSearch, and the scroll listener reads them to
 * page through the list that is showing. All loaders share transactionAdapter, whose row count
 * gives the offset of the next page, and a chosen transaction goes back through OnSelect.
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
import com.norritec.app.portable.kasirtoko.model.Supplier;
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

public class BuyDataOkBySupplierPage {
    Context mContext;
    /**
     * Holds the trimmed text of the search box or a scanned barcode, so that scrolling down can
     * keep paging through the same search.
     */
    String searchText = "";
    TransactionAdapter transactionAdapter;
    /**
     * True while the list holds search results. The down-scroll listener uses it to pick
     * dataSearchOlder instead of dataOlder.
     */
    boolean onSearch = false;
    ProgressView progressView;
    AppSettings appSettings;

    /**
     * Replaced by the supplier given to open. Its uxid filters every query and its real name goes
     * into the title.
     */
    Supplier mSupplier = new Supplier();
    /**
     * Replaced in open when stored login data exists. Its delete right decides whether the row
     * popup offers deletion.
     */
    LoginDetail loginDetail = new LoginDetail();

    public BuyDataOkBySupplierPage(Context mContext) {
        this.mContext = mContext;
        appSettings = new AppSettings(this.mContext);
    }

    /**
     * Records the supplier and the user's rights before building the dialog, because the queries
     * and the popup read them later from the fields.
     */
    public void open(Supplier supplier, final OnSelect onSelect) {
        this.mSupplier =supplier;

        // "false" is the default returned when the key is absent, so a match means no login data
        // was stored and loginDetail keeps its default.
        String userJson = appSettings.getString("login_detail", "false");
        if (!userJson.equals("false")) {
            loginDetail = new LoginDetail(userJson);
        }

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // -1 for width and height is the value Android uses for MATCH_PARENT.
                dialog.layoutParams(-1, -1);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // onTextChanged runs before afterTextChanged, so searchText already holds
                        // the new trimmed text when the branch below reads it.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // An empty box, or one holding only spaces that trim to nothing, goes back
                        // to the plain list from offset 0. Any other text starts the search again
                        // from offset 0.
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
                        barcodeScanner.open("BuyDataOkBySupplier", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                // A scanned code fills the box and runs a search directly, so
                                // scanning works the same as typing the code.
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
                        // Reaching the bottom appends the next page of whichever list is showing.
                        // For example, with 20 rows shown the query starts at offset 20.
                        if (!onSearch) dataOlder();
                        else dataSearchOlder(searchText);
                    }

                    @Override public void onUpScrolling() {}
                });
                // The adapter is created here, before the dataLoad call at the end of this method,
                // because every loader and every listener reads transactionAdapter.
                transactionAdapter = new TransactionAdapter(mContext, R.layout.a_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);

                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        MyPopupItem item = source.getMyPopupItem(pos);
                        String v = item.getValue();

                        // The row position given to MyPopupItem in the item-click listener below
                        // arrives here as actionId and selects the transaction.
                        final Transaction trans = transactionAdapter.getItem(actionId);

                        if (v.equals("transaction_view")) {
                            // Opening hands the transaction to the caller and closes the dialog.
                            // Deleting keeps the dialog open and asks for confirmation first.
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
                        // Rows with an empty uxid show no popup. The popup is cleared and rebuilt
                        // on each tap, so it only holds items for the tapped row.
                        if (!TextUtils.isEmpty(uxid)) {
                            myPopupOption.clear();
                            MyPopupItem item = new MyPopupItem(i, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(item);

                            // The delete item is added only when the stored rights value is
                            // exactly the string "1".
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

                // Loads the first page once the views and the adapter all exist.
                dataLoad();
            }
        };
        // The title joins a fixed label with the supplier's real name. The layout provides
        // progressView, edtSearch, buttonBarcode and listView, which are looked up above.
        builder.title("Data Transaksi "+this.mSupplier.getRealname()).positiveAction("TUTUP").contentView(R.layout.pg_transaction_page);
        builder.build(mContext).show();
    }

    /**
     * Clears the list and loads the first page, at offset 0, of "BUY" transactions for the
     * supplier's uxid. The DAO is opened before each query and closed after it.
     */
    private void dataLoad() {
        transactionAdapter.clear();
        TransactionDataSource dao = new TransactionDataSource(mContext);
        dao.open();
        LinkedList<Transaction> data = dao.okListPartBySupplierUxid("BUY", mSupplier.getUxid(), 0);
        dao.close();
        for (int i = 0; i < data.size(); i++) {
            Transaction pro = data.get(i);
            // A row whose uxid the adapter already holds is updated in place rather than added, so
            // a page that overlaps rows already shown does not create duplicates.
            if (transactionAdapter.exists(pro.getUxid())) transactionAdapter.update(pro);
            else transactionAdapter.add(pro);
        }
    }
    /**
     * Appends the next page of the unfiltered supplier list without clearing. The offset is the
     * number of rows already shown.
     */
    private void dataOlder() {
        int offset = transactionAdapter.getCount();
        TransactionDataSource dao = new TransactionDataSource(mContext);
        dao.open();
        LinkedList<Transaction> data = dao.okListPartBySupplierUxid("BUY", mSupplier.getUxid(), offset);
        dao.close();
        for (int i = 0; i < data.size(); i++) {
            Transaction pro = data.get(i);
            if (transactionAdapter.exists(pro.getUxid())) transactionAdapter.update(pro);
            else transactionAdapter.add(pro);
        }
    }
    /**
     * Replaces the list with the first page of supplier transactions that match the search text.
     * dataSearchOlder continues it from the row count.
     */
    private void dataSearch(String searchText) {
        transactionAdapter.clear();
        TransactionDataSource dao = new TransactionDataSource(mContext);
        dao.open();
        LinkedList<Transaction> data = dao.okSearchPartBySupplierUxid("BUY", mSupplier.getUxid(), searchText, 0);
        dao.close();
        for (int i = 0; i < data.size(); i++) {
            Transaction pro = data.get(i);
            if (transactionAdapter.exists(pro.getUxid())) transactionAdapter.update(pro);
            else transactionAdapter.add(pro);
        }
    }
    /**
     * Appends the next page of the current search, starting at the current row count, and merges
     * rows by uxid in the same way as the other loaders.
     */
    private void dataSearchOlder(String searchText) {
        int offset = transactionAdapter.getCount();
        TransactionDataSource dao = new TransactionDataSource(mContext);
        dao.open();
        LinkedList<Transaction> data = dao.okSearchPartBySupplierUxid("BUY", mSupplier.getUxid(), searchText, offset);
        dao.close();
        for (int i = 0; i < data.size(); i++) {
            Transaction pro = data.get(i);
            if (transactionAdapter.exists(pro.getUxid())) transactionAdapter.update(pro);
            else transactionAdapter.add(pro);
        }
    }

    /**
     * Deletes only after the user confirms. On no, nothing changes.
     */
    private void transactionDelete(final Transaction trans) {
        Confirm dialog = new Confirm(mContext);
        dialog.open("Yakin hapus transaksi " + trans.getUxid() + "?", new Confirm.OnConfirm() {

            @Override
            public void onYes() {
                TransactionDataSource dao = new TransactionDataSource(mContext);
                dao.open();
                // The database row is removed first and then the adapter row with the same uxid,
                // so the shown list matches the stored data.
                dao.deleteByUxid(trans.getUxid());
                dao.close();
                transactionAdapter.delete(trans.getUxid());
            }

            @Override
            public void onNo() {}
        });
    }

    /**
     * Receives the transaction picked with the open option. It is called just before the dialog
     * closes.
     */
    public interface OnSelect {
        void onClick(Transaction trans);
    }

}
