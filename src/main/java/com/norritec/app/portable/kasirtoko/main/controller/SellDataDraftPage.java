/*
 * Shows a searchable, scrollable full-screen list of "SELL" draft transactions, and lets the user
 * open one through a callback or delete it. open reads the login detail from settings, then builds
 * the dialog. Edits in the search field and barcode scans set searchText and onSearch, and these
 * decide whether the initial and scroll-triggered loads use draftListPart or draftSearchPart.
 * Tapping a row with a non-empty uxid shows a popup, and the delete entry appears only when the
 * login's delete right is "1". Results are merged into the adapter by uxid. A confirmed delete
 * removes the transaction from storage and then from the adapter.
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

public class SellDataDraftPage {

    /**
     * This flag decides which paging query a downward scroll runs. It becomes true when the field
     * holds non-empty trimmed text or after a barcode scan, and false when the field is emptied.
     */
    boolean onSearch = false;
    String searchText = "";
    /**
     * The default LoginDetail is kept unless settings hold a stored value other than "false". Its
     * delete right controls the popup's delete entry.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppSettings appSettings;
    Context mContext;

    ProgressView progressView;
    TransactionDraftAdapter transactionDraftAdapter;
    public SellDataDraftPage(Context context){
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(final OnSelect onSelect){
        // "false" is the fallback returned when no login detail is stored. Only other values are
        // parsed into a LoginDetail.
        String stringLogin = this.appSettings.getString("login_detail", "false");
        if(!stringLogin.equals("false")){
            loginDetail = new LoginDetail(stringLogin);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView =  (ProgressView) dialog.findViewById(R.id.progressView);
                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The text is trimmed, so input made only of whitespace counts as empty
                        // and brings back the unfiltered list.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit runs a fresh query starting at 0, either the full list or the
                        // search, and the adapter is emptied first.
                        if(TextUtils.isEmpty(searchText)){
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
                        BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                        barcodeScanner.open("SellDataDraft", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                // The scanned value is stored as-is, without trimming. It then
                                // becomes the search text for this search and for later scroll
                                // paging.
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
                        // Paging follows the current mode, so scrolling through search results
                        // fetches more matches rather than more unfiltered drafts.
                        if(!onSearch){
                            dataOlder();
                        } else {
                            dataSearchOlder(searchText);
                        }
                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });
                transactionDraftAdapter = new TransactionDraftAdapter(mContext, R.layout.a_transaction_adapter, new LinkedList<Transaction>());
                listView.setAdapter(transactionDraftAdapter);

                // One popup is shared by all rows. It is cleared and rebuilt before each show, so
                // stale entries from an earlier tap do not remain.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                        String strKey = myPopupItem.getValue();

                        // The handler uses actionId as the adapter position, and the items below
                        // are created with the tapped row's position as their first argument.
                        final int position = actionId;
                        Transaction currentTransaction = transactionDraftAdapter.getItem(position);

                        if (strKey.equals("transaction_view")) {
                            // The callback receives the transaction before the dialog closes.
                            onSelect.onClick(currentTransaction);
                            dialog.dismiss();
                        }

                        if (strKey.equals("transaction_delete")) {
                            transactionDelete(currentTransaction);
                        }
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                        Transaction currentAdapterTransaction = transactionDraftAdapter.getItem(position);
                        // Rows with an empty uxid open no popup.
                        if (!TextUtils.isEmpty(currentAdapterTransaction.getUxid())) {

                            myPopupOption.clear();

                            MyPopupItem item1 = new MyPopupItem(position, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(item1);

                            // The delete entry is added only when the rights string equals "1".
                            // Any other value shows the view entry alone.
                            if (loginDetail.getRightsDelete().equals("1")) {
                                MyPopupItem item2 = new MyPopupItem(position, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(item2);
                            }
                            myPopupOption.show(v);
                        }
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // load initial data
                dataLoad();

            }
        };

        builder.title("Data Antrian")
                .positiveAction("TUTUP")
                .contentView(R.layout.pg_transaction_page);

        builder.build(mContext).show();
    }

    /**
     * This callback is called with the draft chosen through the view entry, and the dialog is
     * dismissed right after it returns.
     */
    public interface OnSelect{
        void onClick(Transaction transaction);
    }

    /**
     * The adapter is emptied, and one TransactionDataSource is opened for a single "SELL" draft
     * query with last argument 0 and closed before the results are merged by uxid.
     */
    private void dataLoad(){
        transactionDraftAdapter.clear();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.draftListPart("SELL", 0);
        transactionDataSource.close();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction currentTransaction = transactions.get(i);
            if(transactionDraftAdapter.exists(currentTransaction.getUxid())){
                transactionDraftAdapter.update(currentTransaction);
            } else {
                transactionDraftAdapter.add(currentTransaction);
            }
        }
    }

    /**
     * This method does not clear the adapter. It passes the current row count as the last
     * argument. Example: with 15 rows shown, the query is called with 15, and returned rows
     * already present by uxid are updated in place.
     */
    private void dataOlder(){
        int transactionAdapterCount = transactionDraftAdapter.getCount();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.draftListPart("SELL", transactionAdapterCount);
        transactionDataSource.close();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction currentTransaction = transactions.get(i);
            if(transactionDraftAdapter.exists(currentTransaction.getUxid())){
                transactionDraftAdapter.update(currentTransaction);
            } else {
                transactionDraftAdapter.add(currentTransaction);
            }
        }
    }

    /**
     * The parameter shadows the searchText field, and every caller passes that field. The adapter
     * is emptied and the search runs with last argument 0.
     */
    private void dataSearch(String searchText){
        transactionDraftAdapter.clear();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.draftSearchPart("SELL", searchText, 0);
        transactionDataSource.close();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction currentTransaction = transactions.get(i);
            if(transactionDraftAdapter.exists(currentTransaction.getUxid())){
                transactionDraftAdapter.update(currentTransaction);
            } else {
                transactionDraftAdapter.add(currentTransaction);
            }
        }
    }

    /**
     * This appends further search matches, using the current row count as the last argument, and
     * merges them by uxid like the other loads.
     */
    private void dataSearchOlder(String searchText){
        int transactionAdapterCount = transactionDraftAdapter.getCount();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactions = transactionDataSource.draftSearchPart("SELL", searchText, transactionAdapterCount);
        transactionDataSource.close();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction currentTransaction = transactions.get(i);
            if(transactionDraftAdapter.exists(currentTransaction.getUxid())){
                transactionDraftAdapter.update(currentTransaction);
            } else {
                transactionDraftAdapter.add(currentTransaction);
            }
        }
    }

    /**
     * Nothing changes until the user confirms. onYes deletes the stored transaction by uxid first
     * and then removes its adapter row, so the list follows storage. onNo leaves everything
     * untouched.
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
}
