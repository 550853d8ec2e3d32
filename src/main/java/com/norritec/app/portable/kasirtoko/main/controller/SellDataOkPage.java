/*
 * Lists finished SELL transactions for the whole shop in a full-screen dialog, loading them page
 * by page from TransactionDataSource into a TransactionAdapter. Search text, typed or scanned as a
 * barcode, switches the list between plain paging and filtered paging; onSearch and searchText
 * carry that choice to the down-scroll handler, which appends the next page. A tap on a row with a
 * non-empty uxid shows a popup to pass the transaction to OnSelect or, when the delete right is
 * "1", to delete it after confirmation. open has to run before any loading method, because it
 * creates the adapter.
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

public class SellDataOkPage {

    /**
     * Built in open's onBuildDone; every loading and delete method relies on it existing.
     */
    TransactionAdapter transactionAdapter;

    ProgressView progressView;

    /**
     * false means scrolling pages the unfiltered list; true means it pages the search for
     * searchText.
     */
    boolean onSearch = false;
    String searchText = "";

    /**
     * Keeps the default LoginDetail unless a stored login detail is found in open; its delete
     * right controls the delete entry.
     */
    LoginDetail loginDetail = new LoginDetail();

    Context mContext;

    AppSettings appSettings;

    public SellDataOkPage(Context context) {
        mContext = context;

        appSettings = new AppSettings(mContext);
    }

    /**
     * Reloads the login detail on each call, then builds and shows the dialog; the views,
     * listeners and first load are set up in onBuildDone.
     */
    public void open(final OnSelect onSelect) {
        // "false" serves as both the fallback and the test value, so getting it back leaves the
        // default LoginDetail in place.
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
                        // Trimming makes text of only spaces count as empty, which sends
                        // afterTextChanged back to the plain list.
                        searchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit starts again from the first page: empty text reloads all rows
                        // and other text searches, with onSearch noting which mode scrolling
                        // continues.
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
                        barcodeScanner.open("SellDataOk", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                // setText triggers the watcher, which trims searchText and
                                // searches first; the following lines then mark search mode and
                                // search again.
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
                        // Keeps paging in the same mode as the rows on screen, so filtered and
                        // unfiltered rows stay separate.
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
                        // pos indexes the popup entries, while position is used as the adapter
                        // row, matching the row number the entries are created with on item click.
                        String code_str = source.getMyPopupItem(pos).getValue();

                        final Transaction transaction = transactionAdapter.getItem(position);

                        if (code_str.equals("transaction_view")) {
                            // OnSelect is given the transaction before the dialog is dismissed.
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
                        // A row with an empty uxid gets no popup. The entries are rebuilt on each
                        // tap because the delete entry depends on the login detail.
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

                // Loads the first page after the adapter and all listeners exist.
                dataLoad();
            }
        };

        // The builder is configured before build, and build then runs onBuildDone above.
        builder.title("Data Transaksi")
                .positiveAction("TUTUP")
                .contentView(R.layout.pg_transaction_page);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Clears the adapter and fetches SELL transactions from row 0. A row whose uxid the adapter
     * already holds is updated, and any other row is appended.
     */
    private void dataLoad() {
        transactionAdapter.clear();

        TransactionDataSource transactionDS = new TransactionDataSource(mContext);
        transactionDS.open();
        LinkedList<Transaction> transactionLinkedList = transactionDS.okListPart("SELL",0);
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
        // The number of rows shown becomes the start of the next page: with 40 loaded the query
        // begins at row 40. Rows are merged by uxid, so repeats update rather than duplicate.
        int row_loaded = transactionAdapter.getCount();

        TransactionDataSource transactionDS = new TransactionDataSource(mContext);
        transactionDS.open();
        LinkedList<Transaction> transactionLinkedList = transactionDS.okListPart("SELL",row_loaded);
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
     * Matches dataLoad but filters by the text, again clearing and starting from row 0.
     */
    private void dataSearch(String filterText) {
        transactionAdapter.clear();

        TransactionDataSource transactionDS = new TransactionDataSource(mContext);
        transactionDS.open();
        LinkedList<Transaction> transactionLinkedList = transactionDS.okSearchPart("SELL",filterText,0);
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
     * Continues the search from the shown row count, the way dataOlder continues the plain list.
     */
    private void dataSearchOlder(String filterText) {
        int row_loaded = transactionAdapter.getCount();

        TransactionDataSource transactionDS = new TransactionDataSource(mContext);
        transactionDS.open();
        LinkedList<Transaction> transactionLinkedList = transactionDS.okSearchPart("SELL",filterText,row_loaded);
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
     * Deletes only after the user confirms: on yes, the database row is removed by uxid and then
     * the adapter entry; on no, nothing happens.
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
     * Receives the transaction chosen with the popup's open entry.
     */
    public interface OnSelect {
        void onClick(Transaction transaction);
    }

}
