/*
 * Shows saved "RSELL" transactions in a full-screen dialog and lets the user pick one to open or
 * delete. The list fills page by page: each query's offset is the number of rows the adapter
 * already holds, and loading further rows on downward scroll. Typing or scanning a barcode
 * switches to a search query of the same kind. onSearch and searchText are shared state that tell
 * the scroll listener which query to continue. The adapter is built inside onBuildDone, so every
 * load method depends on open() having built the dialog first.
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

public class RsellDataOkPage {
    /**
     * Created in onBuildDone; every load, search and delete method reads or changes it, so none of
     * them may run before the dialog is built.
     */
    TransactionAdapter transactionAdapter;
    /**
     * Stays a default LoginDetail when no login is stored, so rights checks still have an object
     * to call.
     */
    LoginDetail loginDetail= new LoginDetail();
    /**
     * Set by the search box and the scanner, read by the scroll listener to pick between plain and
     * search paging.
     */
    boolean onSearch = false;
    String searchText = "";
    Context mContext;
    ProgressView progressView;
    AppSettings appSettings;
    public RsellDataOkPage(Context context){
	mContext = context;
	appSettings = new AppSettings(mContext);
    }
    public void open(final OnSelect onSelect){

	// The literal "false" is the stored default meaning no login detail has been saved.
	final String loginDetailString = appSettings.getString("login_detail","false");
	if (!loginDetailString.equals("false")) {
	    loginDetail = new LoginDetail(loginDetailString);
	}
	SimpleDialog.Builder mbuilder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT);
		progressView = (ProgressView) dialog.findViewById(R.id.progressView);
		final EditText edtSearch = (EditText)dialog.findViewById(R.id.edtSearch);
		edtSearch.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		    }

		    @Override
		    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			// Only records the trimmed text; the query itself runs once the edit is applied, in
			// afterTextChanged.
			searchText = charSequence.toString().trim();
		    }

		    @Override
		    public void afterTextChanged(Editable editable) {
			// Clearing the box, or typing only spaces, returns to the unfiltered first page
			// instead of searching for an empty key.
			if (TextUtils.isEmpty(searchText)) {
			    onSearch = false;
			    dataLoad();
			} else {
			    onSearch = true;
			    dataSearch(searchText);
			}

		    }
		});

		ImageButton buttonBarcode = (ImageButton)dialog.findViewById(R.id.buttonBarcode);
		buttonBarcode.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			new BarcodeScanner(mContext).open("RsellDataOk", new BarcodeScanner.OnScan() {
			    @Override
			    public void onComplete(String barcode) {
				searchText = barcode;
				// Setting the text also fires the TextWatcher above, which searches on the same
				// trimmed value.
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
		    public void onUpScrolling() {

		    }

		    @Override
		    public void onDownScrolling() {
			// Continues whichever list is showing, so older search hits are appended only while a
			// search is active.
			if (!onSearch) {
			    dataOlder();
			} else {
			    dataSearchOlder(searchText);
			}
		    }
		});

                // Starts empty; dataLoad at the end of onBuildDone fills the first page.
                transactionAdapter = new TransactionAdapter(mContext, R.layout.a_transaction_adapter
                        , new LinkedList<Transaction>());
                listView.setAdapter(transactionAdapter);
		final MyPopup myPopupOption = new MyPopup(mContext);
		myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
		    @Override
		    public void onItemClick(MyPopup source, int position, int actionId) {
			String sourceId = source.getMyPopupItem(position).getValue();

			// Each popup item is built with the row index as its first argument; the transaction
			// is fetched by actionId from the adapter.
			Transaction mTransaction = transactionAdapter.getItem(actionId);
			if (sourceId.equals("transaction_view")) {
			    onSelect.onClick(mTransaction);
			    dialog.dismiss();
			}

			if (sourceId.equals("transaction_delete")) {
			    transactionDelete(mTransaction);
			}

		    }
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

			Transaction mTransaction = transactionAdapter.getItem(i);
			// Rows without a uxid get no popup, since view and delete both work by uxid.
			if (!TextUtils.isEmpty(mTransaction.getUxid())) {
			    myPopupOption.clear();
			    MyPopupItem mi = new MyPopupItem(i, "transaction_view", "Buka Transaksi");
			    myPopupOption.addMyPopupItem(mi);

			    // The delete entry appears only when the stored rights value is exactly "1".
			    if (loginDetail.getRightsDelete().equals("1")) {
				MyPopupItem mi2 = new MyPopupItem(i, "transaction_delete", "Hapus Transaksi");
				myPopupOption.addMyPopupItem(mi2);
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
		// Runs last so the adapter, listeners and progress view are all in place before the first
		// page arrives.
		dataLoad();
            }
        };
	mbuilder.title("Data Transaksi").positiveAction("TUTUP")
            .contentView(R.layout.pg_transaction_page);
	mbuilder.build(mContext).show();
    }
    /**
     * Clears the adapter and loads the first page from offset 0; the data source is opened and
     * closed around the one query.
     */
    private void dataLoad() {

	transactionAdapter.clear();
	TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
	transactionDataSource.open();
	LinkedList<Transaction> transactions = transactionDataSource.okListPart("RSELL", 0);
	transactionDataSource.close();
	for (int i = 0; i < transactions.size(); i++) {
	    Transaction mTransaction = transactions.get(i);
	    // Rows already present by uxid are updated in place rather than added twice.
	    if (!transactionAdapter.exists(mTransaction.getUxid())) {
		transactionAdapter.add(mTransaction);
	    } else {
		transactionAdapter.update(mTransaction);
	    }
	}

    }

    /**
     * Uses the current row count as the offset: with 20 rows shown, scrolling down asks
     * okListPart("RSELL", 20) for the next rows and appends them.
     */
    private void dataOlder() {
	int offset = transactionAdapter.getCount();

	TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
	transactionDataSource.open();
	LinkedList<Transaction> transactions =
		transactionDataSource.okListPart("RSELL",offset);
	transactionDataSource.close();
	for (int i = 0; i < transactions.size(); i++) {
	    Transaction mTransaction = transactions.get(i);
	    if (!transactionAdapter.exists(mTransaction.getUxid())) {
		transactionAdapter.add(mTransaction);
	    } else{
		transactionAdapter.update(mTransaction);
	    }
	}


    }

    /**
     * Clears the list and runs the search from offset 0, so each new key replaces the previous
     * results.
     */
    private void dataSearch(String searchKey) {

	transactionAdapter.clear();
	TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
	transactionDataSource.open();
	LinkedList<Transaction> transactions = transactionDataSource
            .okSearchPart("RSELL", searchKey,0);
	transactionDataSource.close();
	for (int i = 0; i < transactions.size(); i++) {
	    Transaction mTransaction = transactions.get(i);
	    if (!transactionAdapter.exists(mTransaction.getUxid())) {
		transactionAdapter.add(mTransaction);
	    } else {
		transactionAdapter.update(mTransaction);
	    }
	}
    }

    /**
     * Same paging as dataOlder but for the search: with 15 matches shown, okSearchPart("RSELL",
     * key, 15) supplies the next ones.
     */
    private void dataSearchOlder(String searchKey) {
	int offset = transactionAdapter.getCount();

	TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
	transactionDataSource.open();
	LinkedList<Transaction> transactions = transactionDataSource.
            okSearchPart("RSELL",searchKey,offset);
	transactionDataSource.close();
	for (int i = 0; i < transactions.size(); i++) {
	    Transaction mTransaction = transactions.get(i);
	    if (!transactionAdapter.exists(mTransaction.getUxid())) {
		transactionAdapter.add(mTransaction);
	    } else{
		transactionAdapter.update(mTransaction);
	    }
	}

    }
    /**
     * Asks for confirmation showing the uxid; choosing no leaves the database and the list
     * untouched.
     */
    private void transactionDelete(final Transaction transaction){

	Confirm confirm = new Confirm(mContext);
	confirm.open("Yakin hapus transaksi " + transaction.getUxid() + "?", new Confirm.OnConfirm() {
	    @Override
	    public void onYes() {
		TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
		transactionDataSource.open();
		// The row is removed from the database first, then from the adapter, both matched by uxid.
		transactionDataSource.deleteByUxid(transaction.getUxid());
		transactionDataSource.close();
		transactionAdapter.delete(transaction.getUxid());

	    }

	    @Override
	    public void onNo() {

	    }
	});


    }

    /**
     * Called with the chosen transaction when the user opens it; the dialog is dismissed right
     * after.
     */
    public interface OnSelect{
	void onClick(Transaction transaction);
    }
}
