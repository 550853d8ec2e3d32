/*
 * Shows a full-screen, scrollable list of suppliers that a search box can filter, and reports the
 * user's choice through OnSelect. open wires the search field, the list and the buttons, then
 * loads the first page. The searchText and onSearch fields record the current filter, so scrolling
 * down fetches the next page of the same list, plain or searched. Tapping a row returns that
 * supplier and closes the dialog, while the close button or cancelling the dialog reports
 * onCancel.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.SupplierAdapter;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;

import java.util.LinkedList;

public class SupplierSelectModal {
    Context mContext;
    /**
     * Created in onBuildDone and used by all four loaders, so they can only run after open has
     * built the dialog.
     */
    SupplierAdapter supplierAdapter;
    ProgressView progressView;
    /**
     * The latest trimmed search text and whether a search is active; scrolling reads both to
     * choose the paging query.
     */
    String searchText = "";
    boolean onSearch = false;

    public SupplierSelectModal(Context context){
        this.mContext = context;
    }
    public void open(final OnSelect onSelect){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Supplier");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Only records the trimmed text; the reload waits for afterTextChanged so
                        // it runs once the edit is applied.
                        searchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Each change reruns the query: clearing the box, or typing only spaces,
                        // returns to the unfiltered list from offset 0, and any other text
                        // restarts the search from offset 0, so typing ab runs searchPart("ab",
                        // 0).
                        if(TextUtils.isEmpty(searchText)){
                            onSearch = false;
                            dataLoad();
                        }else {
                            onSearch = true;
                            dataSearch(searchText);
                        }
                    }
                });

                final ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        // Pages continue in the mode set by the last text change: with 15 search
                        // results shown, the next call is searchPart(searchText, 15).
                        if(!onSearch) {
                            dataOlder();
                        }else{
                            dataSearchOlder(searchText);
                        }
                    }
                });
                supplierAdapter = new SupplierAdapter(mContext, R.layout.a_supplier_select_adapter, new LinkedList<Supplier>());
                listView.setAdapter(supplierAdapter);

                listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Supplier curItem = supplierAdapter.getItem(i);
                        // onClick runs before dismiss, and this path does not call onCancel
                        // itself.
                        onSelect.onClick(curItem);
                        dialog.dismiss();
                    }
                });

                // Both cancelling the dialog and the TUTUP button report onCancel, so either way
                // the caller learns that the dialog closed without a selection.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onSelect.onCancel();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSelect.onCancel();
                        dialog.dismiss();
                    }
                });

                dataLoad();

            }
        };

        builder.positiveAction("TUTUP").contentView(R.layout.mdl_supplier_select_modal);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    private void dataLoad() {
        // Clears before loading offset 0, so the full list replaces any earlier search results.
        supplierAdapter.clear();
        SupplierDataSource supplierDS = new SupplierDataSource(mContext);
        supplierDS.open();
        LinkedList<Supplier> suppliers = supplierDS.listPart(0);
        supplierDS.close();
        for(int i = 0; i < suppliers.size(); i++){
            Supplier supplier = suppliers.get(i);
            // A supplier already listed under the same uxid is updated rather than added again.
            if(supplierAdapter.exists(supplier.getUxid())){
                supplierAdapter.update(supplier);
            } else {
                supplierAdapter.add(supplier);
            }
        }
    }

    private void dataOlder() {
        // The offset is the count already shown, so the next page starts right after the last
        // listed row.
        int offset = supplierAdapter.getCount();
        SupplierDataSource supplierDS = new SupplierDataSource(mContext);
        supplierDS.open();
        LinkedList<Supplier> suppliers = supplierDS.listPart(offset);
        supplierDS.close();
        for(int i = 0; i < suppliers.size(); i++){
            Supplier supplier = suppliers.get(i);
            if(supplierAdapter.exists(supplier.getUxid())){
                supplierAdapter.update(supplier);
            } else {
                supplierAdapter.add(supplier);
            }
        }
    }

    private void dataSearch(String keyword) {
        // Each new keyword starts a fresh result list at offset 0.
        supplierAdapter.clear();
        SupplierDataSource supplierDS = new SupplierDataSource(mContext);
        supplierDS.open();
        LinkedList<Supplier> suppliers = supplierDS.searchPart(keyword, 0);
        supplierDS.close();
        for(int i = 0; i < suppliers.size(); i++){
            Supplier supplier = suppliers.get(i);
            if(supplierAdapter.exists(supplier.getUxid())){
                supplierAdapter.update(supplier);
            } else {
                supplierAdapter.add(supplier);
            }
        }
    }

    private void dataSearchOlder(String keyword) {
        // Pages the same way as dataOlder, but within the current keyword's results.
        int offset = supplierAdapter.getCount();
        SupplierDataSource supplierDS = new SupplierDataSource(mContext);
        supplierDS.open();
        LinkedList<Supplier> suppliers = supplierDS.searchPart(keyword, offset);
        supplierDS.close();
        for(int i = 0; i < suppliers.size(); i++){
            Supplier supplier = suppliers.get(i);
            if(supplierAdapter.exists(supplier.getUxid())){
                supplierAdapter.update(supplier);
            } else {
                supplierAdapter.add(supplier);
            }
        }
    }

    /**
     * onClick receives the tapped supplier; onCancel means the dialog closed with nothing chosen.
     */
    public interface OnSelect{
        public void onClick(Supplier supplier);
        public void onCancel();
    }
}
