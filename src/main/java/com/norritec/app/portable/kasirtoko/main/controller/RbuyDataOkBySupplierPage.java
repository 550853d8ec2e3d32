/*
 * Shows a full-screen dialog listing one supplier's RBUY transactions from the ok* queries of
 * TransactionDataSource. It offers text or barcode search, paging on scroll, and a per-row popup
 * to open or delete a transaction. The fields searchText and onSearch are shared by the search
 * box, the barcode callback and the scroll listener, and they decide whether the next page comes
 * from the plain list or from the search query. All four loaders fill the single
 * transactionAdapter created in onBuildDone, so they can run only after open has built the dialog.
 * Choosing Buka Transaksi passes the row to OnSelect and closes the dialog.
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

public class RbuyDataOkBySupplierPage {
    Context mContext;
    AppSettings appSettings;
    ProgressView progressView;
    TransactionAdapter transactionAdapter;
    /**
     * True while a non-empty search term is active. The scroll listener uses it to choose
     * dataSearchOlder over dataOlder.
     */
    boolean onSearch = false;
    /**
     * Last trimmed search term, reused when scrolling fetches further pages of search results.
     */
    String searchText = "";
    Supplier mSupplier = new Supplier();
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Called with the chosen row when Buka Transaksi is picked, just before the dialog is
     * dismissed.
     */
    public interface OnSelect {
        void onClick(Transaction model);
    }

    public RbuyDataOkBySupplierPage(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(Supplier supplier, final OnSelect onSelect) {
        mSupplier = supplier;
        // Read here so the row popup can check the delete right. Without stored details, the field
        // keeps its default LoginDetail.
        String loginDetailJson = appSettings.getString("login_detail", "false");
        if (!loginDetailJson.equals("false")) {
            loginDetail = new LoginDetail(loginDetailJson);
        }
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);

                progressView  = (ProgressView) dialog.findViewById(R.id.progressView);

                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Stores the trimmed text for afterTextChanged to act on, so a field
                        // holding only spaces counts as empty and shows the full list.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // An empty term reloads the first unfiltered page from offset 0. Any other
                        // text restarts the search from offset 0.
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
                    public void onClick(View v) {
                        final BarcodeScanner barcodeScan = new BarcodeScanner(mContext);
                        // The scanned code becomes the search term and is also written into the
                        // box, so later scroll paging stays on the search results.
                        barcodeScan.open("RbuyDataOkBySupplier", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                searchText = barcode;
                                edtSearch.setText(barcode);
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
                        // Reaching the bottom fetches the next page of whichever list is shown,
                        // plain or searched.
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });
                // Starts empty. The loaders below fill it, and its row count also serves as the
                // paging offset.
                transactionAdapter = new TransactionAdapter(
                        mContext,
                        R.layout.a_transaction_adapter,
                        new LinkedList<Transaction>() );
                listView.setAdapter(transactionAdapter);
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int position) {
                        // The popup item's value string names the action, and the transaction is
                        // taken from the list row position the popup was built for.
                        String menuAction = source.getMyPopupItem(pos).getValue();
                        Transaction model = transactionAdapter.getItem(position);
                        if (menuAction.equals("transaction_view")) {
                            onSelect.onClick(model);
                            dialog.dismiss();
                        }
                        // Delete keeps the dialog open, and the row is removed only after the user
                        // confirms.
                        if(menuAction.equals("transaction_delete")) {
                            transactionDelete(model);
                        }
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Rows with an empty uxid get no popup at all.
                        if (!TextUtils.isEmpty(transactionAdapter.getItem(position).getUxid())) {
                            myPopupOption.clear();
                            MyPopupItem item0 = new MyPopupItem(position, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(item0);
                            // The delete entry is added only when the stored login detail's delete
                            // right is "1". The view entry is added for every row that gets a
                            // popup.
                            if(loginDetail.getRightsDelete().equals("1")) {
                                MyPopupItem item1 = new MyPopupItem(position, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(item1);
                            }
                            myPopupOption.show(view);
                        }
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The first page loads here, once the adapter and listeners exist.
                dataLoad();
            }
        };

        // The title carries the supplier's name. TUTUP is the only button and just closes the
        // dialog.
        builder.title("Data Transaksi " + mSupplier.getRealname())
                .positiveAction("TUTUP")
                .contentView(R.layout.pg_transaction_page);
        builder.build(mContext).show();
    }

    /**
     * Clears the adapter and loads the first page, from offset 0, of this supplier's RBUY
     * transactions.
     */
    private void dataLoad() {
        transactionAdapter.clear();
        TransactionDataSource transactionDs = new TransactionDataSource(mContext);
        transactionDs.open();
        LinkedList<Transaction> listTransaction = transactionDs.okListPartBySupplierUxid("RBUY", mSupplier.getUxid(), 0);
        transactionDs.close();

        // Each row is matched by uxid: a row already shown is updated in place and a new one is
        // appended, so a repeated transaction is updated rather than added again.
        for(int i=0; i<listTransaction.size(); i++){
            Transaction mTransaction = listTransaction.get(i);
            if(transactionAdapter.exists(mTransaction.getUxid())) {
                transactionAdapter.update(mTransaction);
            } else {
                transactionAdapter.add(mTransaction);
            }
        }
    }

    /**
     * Uses the number of rows already shown as the offset without clearing. For example, with 20
     * rows listed the query starts at 20 and its results are appended.
     */
    private void dataOlder() {
        int offset = transactionAdapter.getCount();
        TransactionDataSource transactionDs = new TransactionDataSource(mContext);
        transactionDs.open();
        LinkedList<Transaction> listTransaction = transactionDs.okListPartBySupplierUxid("RBUY", mSupplier.getUxid() , offset);
        transactionDs.close();
        for(int i=0; i<listTransaction.size(); i++){
            Transaction mTransaction = listTransaction.get(i);
            if(transactionAdapter.exists(mTransaction.getUxid())) {
                transactionAdapter.update(mTransaction);
            } else {
                transactionAdapter.add(mTransaction);
            }
        }
    }

    /**
     * Works like dataLoad but uses the search query for the given term, again clearing first and
     * starting from offset 0.
     */
    private void dataSearch(String search) {
        transactionAdapter.clear();
        TransactionDataSource transactionDs = new TransactionDataSource(mContext);
        transactionDs.open();
        LinkedList<Transaction> listTransaction = transactionDs.okSearchPartBySupplierUxid("RBUY",mSupplier.getUxid(), search, 0);
        transactionDs.close();

        for(int i=0; i<listTransaction.size(); i++){
            Transaction mTransaction = listTransaction.get(i);
            if(transactionAdapter.exists(mTransaction.getUxid())) {
                transactionAdapter.update(mTransaction);
            } else {
                transactionAdapter.add(mTransaction);
            }
        }
    }

    /**
     * Appends the next page of search results, using the current row count as the offset in the
     * same way as dataOlder.
     */
    private void dataSearchOlder(String search) {
        int offset = transactionAdapter.getCount();
        TransactionDataSource transactionDs = new TransactionDataSource(mContext);
        transactionDs.open();
        LinkedList<Transaction> listTransaction = transactionDs.okSearchPartBySupplierUxid("RBUY",mSupplier.getUxid(), search, offset);
        transactionDs.close();
        for(int i=0; i<listTransaction.size(); i++){
            Transaction mTransaction = listTransaction.get(i);
            if(transactionAdapter.exists(mTransaction.getUxid())) {
                transactionAdapter.update(mTransaction);
            } else {
                transactionAdapter.add(mTransaction);
            }
        }
    }

    /**
     * Asks for confirmation first. Yes deletes the stored transaction by uxid and then removes its
     * row from the adapter; No does nothing.
     */
    private void transactionDelete(final Transaction transaction) {
        Confirm confirm = new Confirm(mContext);
        confirm.open("Yakin hapus transaksi " + transaction.getUxid() + "?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                TransactionDataSource transactionDs = new TransactionDataSource(mContext);
                transactionDs.open();
                transactionDs.deleteByUxid(transaction.getUxid());
                transactionDs.close();
                // Removing the row lowers the adapter count by one, so the next scroll offset
                // shrinks with it instead of the list being reloaded.
                transactionAdapter.delete(transaction.getUxid());
            }
            @Override
            public void onNo() {

            }
        });
    }
}
