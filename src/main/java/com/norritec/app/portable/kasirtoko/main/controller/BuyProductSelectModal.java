/*
 * Shows a full-screen product picker backed by ProductDataSource, optionally limited to the
 * category in mCategoryName and filtered by live search text. The onSearch flag decides which pair
 * of loaders runs: dataLoad/dataOlder for the plain list, or dataSearch/dataSearchOlder for search
 * results. Each pair clears and fills the first page, then appends later pages at the current row
 * count as scrolling reaches the bottom. Tapping a product hands it to OnSelect.onClick after a
 * 200 ms delay and closes the dialog. "TAMBAH PRODUK" opens ProductBarangForm and treats the newly
 * created product as the selection.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ProductBuySelectAdapter;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;

import java.util.LinkedList;

public class BuyProductSelectModal {

    ProductBuySelectAdapter productBuySelectAdapter;
    Context mContext;
    ProgressView progressView;
    /**
     * Set by the search field's watcher and read by the scroll listener to choose which loader
     * fetches the next page.
     */
    boolean onSearch = false;
    /**
     * mSearchText and mCategoryName are kept across calls and open(onSelect) does not reset them,
     * so a later open on the same instance reuses the last category and search text.
     */
    String mSearchText = "";
    String mCategoryName = "";
    /**
     * Blocks a second item tap while the first is waiting on its delayed callback.
     */
    boolean onProcess = false;

    public BuyProductSelectModal(Context context){
        this.mContext = context;
    }

    /**
     * Sets the category filter, then opens the picker with it. The title and every query use the
     * category.
     */
    public void open(String pCategoryName, final OnSelect onSelect){
        mCategoryName = pCategoryName;
        open(onSelect);
    }

    /**
     * Pre-sets the search text, so the dialog opens showing search results instead of the plain
     * list.
     */
    public void search(String pText, final OnSelect onSelect){
        mSearchText = pText;
        open(onSelect);
    }

    public void open(final OnSelect onSelect){
        // Reset on each open because the tap handler leaves it true after a selection, which would
        // otherwise block taps in the next dialog.
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Set Title
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                // With no category set the title is "Produk " followed by nothing.
                txtTitle.setText("Produk "+mCategoryName);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText)dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only stores the trimmed text. afterTextChanged runs after this and
                        // decides whether to reload or search, so every edit restarts the list
                        // from its first page.
                        mSearchText = s.toString().trim();
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the field returns to the plain list and switches paging back to
                        // dataOlder.
                        if ( TextUtils.isEmpty(mSearchText) ){
                            onSearch = false;
                            dataLoad();
                        }else{
                            onSearch = true;
                            dataSearch(mSearchText);
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                });

                ListView lvProduct = (ListView) dialog.findViewById(R.id.listView);
                lvProduct.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {
                    }
                    @Override
                    public void onDownScrolling() {
                        // Paging follows the current mode, so scrolling during a search fetches
                        // more search results instead of plain list rows.
                        if (onSearch==false) {
                            dataOlder();
                        }else{
                            dataSearchOlder(mSearchText);
                        }
                    }
                });

                // The adapter is created before the initial load below runs.
                productBuySelectAdapter = new ProductBuySelectAdapter(mContext, R.layout.a_product_select_adapter, new LinkedList<Product>());
                lvProduct.setAdapter(productBuySelectAdapter);

                lvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Only the first tap is acted on. onProcess is not cleared after the
                        // selection, so any later taps on this dialog are ignored until the next
                        // open.
                        if (onProcess) return;
                        onProcess = true;
                        final Product p = productBuySelectAdapter.getItem(i);

                        // After 200 ms the selected product is passed to onSelect and the dialog
                        // is dismissed, in that order.
                        Handler delayHandler = new Handler(); delayHandler.postDelayed(new Runnable() { @Override public void run() {

                                onSelect.onClick(p);
                                dialog.dismiss();

                        } }, 200L);
                    }
                });

                dialog.positiveActionClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // onClose is called only from the "TUTUP" button, not when a product is
                        // selected.
                        onSelect.onClose();
                        dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A product created in the add form is passed to onClick as if it had been
                        // tapped, and the picker closes.
                        new ProductBarangForm(mContext).add(new ProductBarangForm.OnProduct() {
                            @Override
                            public void onFinish(Product p) {
                                onSelect.onClick(p);
                                dialog.dismiss();
                            }
                        });

                    }
                });

                // Pre-set search text is written into the field so the field matches the list, and
                // results come from dataSearch. Otherwise the plain first page is loaded.
                if ( ! TextUtils.isEmpty(mSearchText) ){
                    edtSearch.setText(mSearchText);
                    dataSearch(mSearchText);
                }else{
                    dataLoad();
                }

            }
        };

        builder
            .neutralAction("TAMBAH PRODUK")
            .positiveAction("TUTUP")
        .contentView(R.layout.mdl_product_select_modal);

        builder.build(mContext).show();
    }

    /**
     * Clears the adapter and loads offset 0, using the category query when mCategoryName is
     * non-empty and the unfiltered list otherwise.
     */
    private void dataLoad(){
        productBuySelectAdapter.clear();

        ProductDataSource pDS = new ProductDataSource(mContext);
        pDS.open();
        LinkedList<Product> mProductItems = new LinkedList<>();
        if ( ! TextUtils.isEmpty(mCategoryName) ) {
            mProductItems = pDS.listBarangPartByCategory(mCategoryName, 0);
        }else{
            mProductItems = pDS.listBarangPart(0);
        }
        pDS.close();

        for (int i = 0; i < mProductItems.size(); i++) {
            Product product = mProductItems.get(i);

            if (productBuySelectAdapter.exists(product.getUxid())) {
                productBuySelectAdapter.update(product);
            } else {
                productBuySelectAdapter.add(product);
            }

        }

    }

    private void dataOlder(){
        // The next page starts at the number of products already listed. For example, after 10
        // rows the query runs at offset 10.
        int cPosition = productBuySelectAdapter.getCount();

        ProductDataSource pDS = new ProductDataSource(mContext);
        pDS.open();

        LinkedList<Product> mProductItems = new LinkedList<>();
        if ( ! TextUtils.isEmpty(mCategoryName) ) {
            mProductItems = pDS.listBarangPartByCategory(mCategoryName, cPosition);
        }else{
            mProductItems = pDS.listBarangPart(cPosition);
        }
        pDS.close();

        for (int i = 0; i < mProductItems.size(); i++) {

            Product product = mProductItems.get(i);

            if (productBuySelectAdapter.exists(product.getUxid())) {
                productBuySelectAdapter.update(product);
            } else {
                productBuySelectAdapter.add(product);
            }

        }

    }

    /**
     * Clears and loads the first page of matches for pSearchText, limited to the category when one
     * is set.
     */
    private void dataSearch(String pSearchText){
        productBuySelectAdapter.clear();

        ProductDataSource pDS = new ProductDataSource(mContext);
        pDS.open();

        LinkedList<Product> mProductItems = new LinkedList<>();
        if ( ! TextUtils.isEmpty(mCategoryName) ) {
            mProductItems = pDS.searchBarangPartByCategory(mCategoryName, pSearchText, 0);
        }else{
            mProductItems = pDS.searchBarangPart(pSearchText, 0);
        }
        pDS.close();

        for (int i = 0; i < mProductItems.size(); i++) {
            Product product = mProductItems.get(i);

            if (productBuySelectAdapter.exists(product.getUxid())) {
                productBuySelectAdapter.update(product);
            } else {
                productBuySelectAdapter.add(product);
            }

        }

    }

    private void dataSearchOlder(String pSearchText){
        // Offset is the count of search results already shown. Because dataSearch clears first,
        // this count always refers to the current search text.
        int cPosition = productBuySelectAdapter.getCount();

        ProductDataSource pDS = new ProductDataSource(mContext);
        pDS.open();

        LinkedList<Product> mProductItems = new LinkedList<>();
        if ( ! TextUtils.isEmpty(mCategoryName) ) {
            mProductItems = pDS.searchBarangPartByCategory(mCategoryName, pSearchText, cPosition);
        }else{
            mProductItems = pDS.searchBarangPart(pSearchText, cPosition);
        }
        pDS.close();

        for (int i = 0; i < mProductItems.size(); i++) {
            Product product = mProductItems.get(i);

            if (productBuySelectAdapter.exists(product.getUxid())) {
                productBuySelectAdapter.update(product);
            } else {
                productBuySelectAdapter.add(product);
            }

        }

    }

    /**
     * onClose is called from the "TUTUP" button. onClick receives either the tapped product or a
     * newly added one.
     */
    public static interface OnSelect {
        void onClose();
        void onClick(Product product);
    }
}
