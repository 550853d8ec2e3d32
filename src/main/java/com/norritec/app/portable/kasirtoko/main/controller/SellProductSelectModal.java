/*
 * Presents a full-screen product picker for a sale, optionally limited to one category and
 * optionally starting from a search text. The dialog lists products from ProductDataSource page by
 * page. Typing in the search box switches between the plain listing and a search, and the onSearch
 * flag tells the scroll listener which of the two to page further. Tapping a product reports it
 * through OnSelect.onClick and closes the dialog, while TUTUP reports onClose. Users whose product
 * right is not "0" also get a button that creates a new product and selects it. Category and
 * search text stay in fields, so they carry over to later opens of the same instance.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ProductSellSelectAdapter;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;
import com.norritec.myutils.AppSettings;

import java.util.LinkedList;

public class SellProductSelectModal {

    Context mContext;
    /**
     * Starts as an empty LoginDetail and is replaced from the stored login_detail setting when one
     * exists; its product right decides whether the add-product button appears.
     */
    LoginDetail loginDetail;
    AppSettings appSettings;

    /**
     * onProcess blocks repeated item taps until the next open. onSearch records whether the list
     * currently shows search results, so paging continues the right query.
     */
    boolean onProcess = false, onSearch = false;
    /**
     * An empty mCategoryName means all categories; a non-empty mSearchText at open time starts the
     * dialog in search mode.
     */
    String mSearchText = "", mCategoryName = "";

    ProgressView progressView;
    ProductSellSelectAdapter productSellSelectAdapter;

    public interface OnSelect {
        void onClick(Product product);
        void onClose();
    }

    public SellProductSelectModal(Context context) {
        this.mContext = context;
        this.loginDetail = new LoginDetail();

        appSettings = new AppSettings(mContext);
        // The string "false" is the default when nothing is stored, so it marks a missing login
        // detail and the empty LoginDetail is kept.
        String detailLogin = appSettings.getString("login_detail", "false");
        if (!detailLogin.equals("false")) {
            loginDetail = new LoginDetail(detailLogin);
        }
    }

    /**
     * Sets the category filter and opens the dialog; the category also appears in the title.
     */
    public void open(String categoryName, OnSelect onSelect) {
        this.mCategoryName = categoryName;
        open(onSelect);
    }

    /**
     * Opens with the query already applied: the field is filled and the first page is a search
     * result.
     */
    public void search(String query, OnSelect onSelect) {
        this.mSearchText = query;
        open(onSelect);
    }

    public void open(final OnSelect onSelect) {
        // Clears the tap guard left from any earlier use of this instance, so the new dialog
        // accepts a selection.
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);

                TextView txtTitle = (TextView)dialog.findViewById(R.id.txtTitle);
                // With no category, the title is the label followed by an empty string.
                txtTitle.setText("Produk "+mCategoryName);

                progressView = (ProgressView)dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText)dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only stores the trimmed text; the reload happens in afterTextChanged
                        // once the edit is complete.
                        mSearchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty or whitespace-only text returns to the normal listing, and
                        // anything else restarts the search from its first page. Both paths clear
                        // the adapter first.
                        if (TextUtils.isEmpty(mSearchText)) {
                            onSearch = false;
                            dataLoad();
                        } else {
                            onSearch = true;
                            dataSearch(mSearchText);
                        }

                    }
                });


                ListView listView = (ListView)dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        // Paging follows the current mode, so search results are not mixed with
                        // rows from the plain listing.
                        if (!onSearch) {
                            dataOlder();
                        } else {
                            dataSearchOlder(mSearchText);
                        }

                    }
                });
                productSellSelectAdapter = new ProductSellSelectAdapter(mContext, R.layout.a_product_select_adapter, new LinkedList<Product>());
                listView.setAdapter(productSellSelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only the first tap is acted on; onProcess is cleared on the next open.
                        if (onProcess) {
                            return;
                        } else {
                            onProcess = true;
                        }
                        final Product product = productSellSelectAdapter.getItem(position);
                        // The selection is reported and the dialog closed after a 200 millisecond
                        // delay on the current thread's Handler. The onProcess guard stops further
                        // taps in that gap from firing a second selection.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onSelect.onClick(product);
                                dialog.dismiss();
                            }
                        }, 200);
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelect.onClose();
                        dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the product form. When it finishes, the new product is returned as
                        // if it had been tapped, and the picker closes.
                        new ProductBarangForm(mContext).add(new ProductBarangForm.OnProduct() {
                            @Override
                            public void onFinish(Product product) {
                                onSelect.onClick(product);
                                dialog.dismiss();
                            }
                        });
                    }
                });

                // Chooses the first page from the text carried in by search, or the normal listing
                // when there is none.
                if (!TextUtils.isEmpty(mSearchText)) {
                    edtSearch.setText(mSearchText);
                    dataSearch(mSearchText);
                } else {
                    dataLoad();
                }
            }
        };

        // A product right of exactly "0" shows only TUTUP; any other value adds the TAMBAH PRODUK
        // action.
        if (loginDetail.getRightsProduct().equals("0")) {
            builder.positiveAction("TUTUP")
                    .contentView(R.layout.mdl_product_select_modal);
        } else {
            builder.neutralAction("TAMBAH PRODUK")
                    .positiveAction("TUTUP")
                    .contentView(R.layout.mdl_product_select_modal);
        }

        builder.build(mContext).show();
    }

    /**
     * Clears the list and loads the first page from offset 0, filtered by category when one is
     * set.
     */
    private void dataLoad() {
        productSellSelectAdapter.clear();
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> products = new LinkedList<>();
        if (!TextUtils.isEmpty(mCategoryName)) {
            products = productDataSource.markupListPartByCategory(mCategoryName, 0);
        } else {
            products = productDataSource.markupListPart(0);
        }
        productDataSource.close();
        for (int i=0; i<products.size(); i++) {
            Product text = products.get(i);
            if (productSellSelectAdapter.exists(text.getUxid())) {
                productSellSelectAdapter.update(text);
            } else {
                productSellSelectAdapter.add(text);
            }
        }
    }

    private void dataOlder() {
        // The next page starts at the count already listed: with 30 products shown, the query uses
        // offset 30.
        int start = productSellSelectAdapter.getCount();
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> products = new LinkedList<>();
        if (!TextUtils.isEmpty(mCategoryName)) {
            products = productDataSource.markupListPartByCategory(mCategoryName, start);
        } else {
            products = productDataSource.markupListPart(start);
        }
        productDataSource.close();
        for (int i=0; i<products.size(); i++) {
            Product text = products.get(i);
            // Rows whose uxid is already listed are updated rather than added, so an overlapping
            // page adds no duplicates.
            if (productSellSelectAdapter.exists(text.getUxid())) {
                productSellSelectAdapter.update(text);
            } else {
                productSellSelectAdapter.add(text);
            }
        }
    }

    /**
     * Search version of dataLoad: clears the list and fetches matches for the query from offset 0,
     * within the category if one is set.
     */
    private void dataSearch(String query) {
        productSellSelectAdapter.clear();
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> products = new LinkedList<>();
        if (!TextUtils.isEmpty(mCategoryName)) {
            products = productDataSource.markupSearchPartByCategory(mCategoryName, query, 0);
        } else {
            products = productDataSource.markupSearchPart(query, 0);
        }
        productDataSource.close();
        for (int i=0; i<products.size(); i++) {
            Product text = products.get(i);
            if (productSellSelectAdapter.exists(text.getUxid())) {
                productSellSelectAdapter.update(text);
            } else {
                productSellSelectAdapter.add(text);
            }
        }
    }

    private void dataSearchOlder(String query) {
        // Pages search results with the same count-as-offset rule as dataOlder.
        int start = productSellSelectAdapter.getCount();
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> products = new LinkedList<>();
        if (!TextUtils.isEmpty(mCategoryName)) {
            products = productDataSource.markupSearchPartByCategory(mCategoryName, query, start);
        } else {
            products = productDataSource.markupSearchPart(query, start);
        }
        productDataSource.close();
        for (int i=0; i<products.size(); i++) {
            Product text = products.get(i);
            if (productSellSelectAdapter.exists(text.getUxid())) {
                productSellSelectAdapter.update(text);
            } else {
                productSellSelectAdapter.add(text);
            }
        }
    }


}
