/*
 * Shows a full-screen dialog listing customers with a search box, and passes the tapped customer
 * to an OnSelect listener. Rows come from CustomerDataSource in pages: listPart and searchPart
 * take an offset. A fresh load or new search clears the adapter and starts at 0, while scrolling
 * down appends from the adapter's current count. onSearch and searchText are the shared state that
 * decide whether scrolling continues the full list or the search results. Closing without a choice
 * reports onCancel.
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
import com.norritec.app.portable.kasirtoko.adapter.CustomerAdapter;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;

import java.util.LinkedList;

public class CustomerSelectModal {
    Context mContext;
    ProgressView progressView;
    /**
     * Created in onBuildDone, so the data methods below may only run after the dialog has been
     * built.
     */
    CustomerAdapter customerAdapter;
    /**
     * True while the search box holds non-blank text; the scroll listener reads it to pick which
     * query to continue.
     */
    boolean onSearch = false;
    /**
     * Trimmed text of the search box, reused as the query when more search results are paged in.
     */
    String searchText = "";

    public CustomerSelectModal(Context context){
        mContext = context;
    }

    public void open(final OnSelect listener){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Customer");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Trimmed so that a box containing only spaces counts as empty and brings
                        // back the full list.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit restarts from offset 0: typing "a" runs searchPart("a", 0),
                        // and clearing the box reloads the full list via dataLoad.
                        if (TextUtils.isEmpty(searchText)){
                            onSearch = false;
                            dataLoad();
                        } else {
                            onSearch = true;
                            dataSearch(searchText);
                        }
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {
                        // Scrolling up loads nothing
                    }

                    @Override
                    public void onDownScrolling() {
                        // Scrolling down fetches the next page of whichever list is showing, the
                        // full list or the current search.
                        if (!onSearch){
                            dataOlder();
                        }
                        else {
                            dataSearchOlder(searchText);
                        }
                    }
                });
                // Starts with an empty list; the dataLoad call at the end of onBuildDone fills the
                // first page.
                customerAdapter = new CustomerAdapter(mContext, R.layout.a_customer_select_adapter, new LinkedList<Customer>());
                listView.setAdapter(customerAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the adapter's current contents, which may be a search
                        // result rather than the full list.
                        Customer customer = customerAdapter.getItem(position);
                        listener.onClick(customer);
                        dialog.dismiss();
                    }
                });

                // Back button or touch outside: the listener learns no customer was chosen.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onCancel();
                    }
                });
                // TUTUP reports the same onCancel as a cancel, then closes the dialog.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCancel();
                        dialog.dismiss();
                    }
                });

                // Runs last, after customerAdapter exists, because dataLoad uses it.
                dataLoad();
            }
        };

        builder.positiveAction("TUTUP")
                .contentView(R.layout.mdl_customer_select_modal);

        builder.build(mContext).show();
    }

    /**
     * Clears the adapter and loads the first page of all customers. The exists/update check merges
     * rows by uxid, so a uxid already present is replaced rather than listed twice.
     */
    private void dataLoad(){
        customerAdapter.clear();
        CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
        customerDataSource.open();
        LinkedList<Customer> customers = customerDataSource.listPart(0);
        customerDataSource.close();

        for(int i = 0; i < customers.size(); i++){
            Customer customer = customers.get(i);
            if (customerAdapter.exists(customer.getUxid())){
                customerAdapter.update(customer);
            }
            else {
                customerAdapter.add(customer);
            }
        }
    }

    /**
     * Pages forward without clearing: the offset is the number of rows already shown, so with 20
     * rows it asks listPart(20). Rows whose uxid is already listed are updated in place instead of
     * appended.
     */
    private void dataOlder(){
        int position = customerAdapter.getCount();
        CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
        customerDataSource.open();
        LinkedList<Customer> customers = customerDataSource.listPart(position);
        customerDataSource.close();

        for(int i = 0; i < customers.size(); i++){
            Customer customer = customers.get(i);
            if (customerAdapter.exists(customer.getUxid())){
                customerAdapter.update(customer);
            }
            else {
                customerAdapter.add(customer);
            }
        }
    }

    /**
     * Like dataLoad but for a new query: clears the adapter and fetches the first page of matches
     * from offset 0.
     */
    private void dataSearch(String searchText){
        customerAdapter.clear();
        CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
        customerDataSource.open();
        LinkedList<Customer> customers = customerDataSource.searchPart(searchText,0);
        customerDataSource.close();

        for(int i = 0; i < customers.size(); i++){
            Customer customer = customers.get(i);
            if (customerAdapter.exists(customer.getUxid())){
                customerAdapter.update(customer);
            }
            else {
                customerAdapter.add(customer);
            }
        }
    }

    /**
     * Continues the current search from the number of rows already shown, merging by uxid as
     * dataOlder does.
     */
    private void dataSearchOlder(String searchText){
        int position = customerAdapter.getCount();
        CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
        customerDataSource.open();
        LinkedList<Customer> customers = customerDataSource.searchPart(searchText,position);
        customerDataSource.close();

        for(int i = 0; i < customers.size(); i++){
            Customer customer = customers.get(i);
            if (customerAdapter.exists(customer.getUxid())){
                customerAdapter.update(customer);
            }
            else {
                customerAdapter.add(customer);
            }
        }
    }

    /**
     * onClick receives the tapped customer; onCancel fires when the dialog is cancelled or closed
     * with TUTUP.
     */
    public interface OnSelect{
        void onClick(Customer customer);
        void onCancel();
    }
}
