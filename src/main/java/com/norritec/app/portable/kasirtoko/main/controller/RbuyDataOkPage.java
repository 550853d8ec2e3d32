/*
 * Shows a full-screen dialog that lists "RBUY" transactions from TransactionDataSource and lets
 * the user page, search, open or delete them. The search box and the barcode scanner both set the
 * shared searchText and onSearch fields, and the list's scroll listener reads them to choose
 * whether to fetch the next plain page or the next search page. Each loader reads one page at an
 * offset, then either updates or adds each row in the adapter by uxid. Picking "open" hands the
 * transaction to the caller's OnSelect and closes the dialog. Picking "delete" asks for
 * confirmation, then removes the row from the database and the list.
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

public class RbuyDataOkPage {
    /**
     * Bound in onBuildDone, so it stays null until open() has built the dialog.
     */
    ProgressView progressView;
    /**
     * Created in onBuildDone; every data* method dereferences it, so none of them may run before
     * open() has built the dialog.
     */
    TransactionAdapter transactionAdapter;
    Context mContext;
    AppSettings appSettings;
    /**
     * True while the list shows search results; the scroll listener uses it to choose between
     * dataOlder and dataSearchOlder.
     */
    boolean onSearch = false;
    /**
     * Last trimmed search text, from typing or from a scan; the scroll listener reuses it to fetch
     * more search results.
     */
    String searchText = "";
    /**
     * Default instance used when no login detail is stored; its rights decide whether the delete
     * option is offered.
     */
    LoginDetail loginDetail = new LoginDetail();

    public RbuyDataOkPage(Context context){
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public interface OnSelect{
        void onClick(Transaction transaction);
    }

    public void open(final OnSelect onSelect) {
        // "false" is the fallback for a missing "login_detail" key, so in that case the default
        // LoginDetail is kept. The value is read again on every open().
        String json = appSettings.getString("login_detail","false");
        if(!json.equals("false")){
            loginDetail = new LoginDetail(json);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                // Makes the dialog fill the screen in both directions.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                // onTextChanged only records the trimmed text; afterTextChanged then reloads.
                // Empty text resets the list to the first unfiltered page; any other text restarts
                // the search from offset 0.
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        searchText = s.toString().trim();
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        if(TextUtils.isEmpty(searchText)) {
                            onSearch = false;
                            dataLoad();
                        }else {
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
                        barcodeScanner.open("RbuyDataOk", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String scanResult) {
                                // Sets the search state directly so the scanned code is searched
                                // and later scroll pages stay in search mode.
                                searchText = scanResult;
                                edtSearch.setText(scanResult);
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
                        // Reaching the bottom appends the next page of whichever list is on
                        // screen, using the current row count as the offset.
                        if(!onSearch) {
                            dataOlder();
                        }else{
                            dataSearchOlder(searchText);
                        }
                    }
                });

                // Starts with an empty list; rows arrive from dataLoad at the end of onBuildDone.
                transactionAdapter = new TransactionAdapter(mContext,R.layout.a_transaction_adapter,new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);

                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        // The popup items are built with the row position as their first argument,
                        // and actionId is used here as that row's adapter index. The item's value
                        // string selects the action.
                        String value = source.getMyPopupItem(pos).getValue();
                        final Transaction transaction = transactionAdapter.getItem(actionId);

                        if(value.equals("transaction_view")) {
                            onSelect.onClick(transaction);
                            dialog.dismiss();
                        }
                        if(value.equals("transaction_delete")) {
                            transactionDelete(transaction);
                        }
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows with an empty uxid get no popup, because both actions identify the
                        // transaction by uxid.
                        if(!TextUtils.isEmpty(transactionAdapter.getItem(position).getUxid())) {
                            myPopupOption.clear();
                            MyPopupItem myPopupItem = new MyPopupItem(position, "transaction_view", "Buka Transaksi");
                            myPopupOption.addMyPopupItem(myPopupItem);
                            // The delete option is added only when the rights value is exactly
                            // "1".
                            if(loginDetail.getRightsDelete().equals("1")) {
                                MyPopupItem myPopupItem1 = new MyPopupItem(position, "transaction_delete", "Hapus Transaksi");
                                myPopupOption.addMyPopupItem(myPopupItem1);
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
                // Runs last, after the adapter has been created and attached, to fill the first
                // page.
                dataLoad();
            }
        };

        builder.title("Data Transaksi")
                .positiveAction("TUTUP")
                .contentView(R.layout.pg_transaction_page);

        builder.build(mContext).show();
    }

    /**
     * Clears the list, then loads the first page (offset 0) with no search filter.
     */
    private void dataLoad(){
        transactionAdapter.clear();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactionListOk = transactionDataSource.okListPart("RBUY",0);
        transactionDataSource.close();

        for(int i = 0;i < transactionListOk.size(); i++){
            Transaction transaction = transactionListOk.get(i);
            // Matching on uxid updates a row already present instead of adding it twice. This
            // keeps the loop correct if the same transaction arrives again.
            if(transactionAdapter.exists(transaction.getUxid())){
                transactionAdapter.update(transaction);
            }else {
                transactionAdapter.add(transaction);
            }
        }
    }

    /**
     * Appends the next page. With 20 rows already shown, the offset is 20, so the query continues
     * after them.
     */
    private void dataOlder(){
        int position = transactionAdapter.getCount();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactionListOk = transactionDataSource.okListPart("RBUY", position);
        transactionDataSource.close();

        for(int i = 0;i < transactionListOk.size(); i++){
            Transaction transaction = transactionListOk.get(i);
            if(transactionAdapter.exists(transaction.getUxid())){
                transactionAdapter.update(transaction);
            }else {
                transactionAdapter.add(transaction);
            }
        }
    }

    /**
     * Replaces the list with the first page of matches for searchText.
     */
    private void dataSearch(String searchText){
        transactionAdapter.clear();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactionListOk = transactionDataSource.okSearchPart("RBUY", searchText, 0);
        transactionDataSource.close();

        for(int i = 0;i < transactionListOk.size(); i++){
            Transaction transaction = transactionListOk.get(i);
            if(transactionAdapter.exists(transaction.getUxid())){
                transactionAdapter.update(transaction);
            }else {
                transactionAdapter.add(transaction);
            }
        }
    }

    /**
     * Appends further matches, using the current row count as the offset, in the same way
     * dataOlder pages the unfiltered list.
     */
    private void dataSearchOlder(String searchText){
        int position = transactionAdapter.getCount();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> transactionListOk = transactionDataSource.okSearchPart("RBUY", searchText, position);
        transactionDataSource.close();

        for(int i = 0;i < transactionListOk.size(); i++){
            Transaction transaction = transactionListOk.get(i);
            if(transactionAdapter.exists(transaction.getUxid())){
                transactionAdapter.update(transaction);
            }else {
                transactionAdapter.add(transaction);
            }
        }
    }

    /**
     * Asks the user before deleting. On yes, the transaction is deleted from the database by uxid
     * and then removed from the adapter, so the list matches storage without a reload. On no,
     * nothing changes.
     */
    private void transactionDelete(final Transaction transaction){
        Confirm confirm = new Confirm(mContext);
        String message = "Yakin hapus transaksi "+transaction.getUxid()+"?";

        confirm.open(message, new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                transactionDataSource.open();
                transactionDataSource.deleteByUxid(transaction.getUxid());
                transactionDataSource.close();
                transactionAdapter.delete(transaction.getUxid());
            }

            @Override
            public void onNo() {

            }
        });
    }
}
