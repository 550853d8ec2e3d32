/*
 * Shows the store's goods products filtered by a stock limit and an optional category, and lets
 * the user adjust or inspect each product's stock. The chosen category name and the limit live in
 * fields. Every change to either one calls productLoad, which clears the adapter and fetches the
 * first page. Scrolling down calls productOlder, which fetches the next page using the number of
 * rows already shown as the offset. Tapping a "BARANG" row opens a bottom sheet for plus, minus or
 * history, and a history entry replaces the content area with the matching transaction detail
 * fragment.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cocosw.bottomsheet.BottomSheet;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.StockAdapter;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.CategoryForm;
import com.norritec.app.portable.kasirtoko.main.controller.CategoryPickModal;
import com.norritec.app.portable.kasirtoko.main.controller.PrintStockForm;
import com.norritec.app.portable.kasirtoko.main.controller.StockForm;
import com.norritec.app.portable.kasirtoko.main.controller.StockHistoryPage;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

public class FragmentStockLimit extends Fragment {

    /**
     * Taken from getActivity() in onCreate and again in onCreateView, so every form and data
     * source below uses the hosting activity.
     */
    Context mContext;
    /**
     * Created in onCreateView; productLoad, productOlder and option all rely on it existing, so
     * none of them may run before the view is built.
     */
    StockAdapter stockAdapter;
    ProgressView progressView;

    /**
     * Set together with mCategoryName on every category choice, but the list queries read only
     * mCategoryName.
     */
    String mCategoryUxid = "";
    /**
     * An empty name means no category filter: the loaders then call listBarangPartByLimit instead
     * of the category query.
     */
    String mCategoryName = "";
    /**
     * Starts at 0 and is replaced by the store alert value or by each edit of the limit field; the
     * print form and both loaders read it.
     */
    int stockLimit = 0;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, so the print item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_fragment_print, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Print receives the current category name and limit, so it gets an empty name when all
        // products are shown.
        switch (menuItem.getItemId()) {
            case R.id.menu_print :
                PrintStockForm form = new PrintStockForm(mContext);
                form.open(mCategoryName, stockLimit);
                break;
        }
        // Returns true for every item, so any menu selection counts as handled here.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();
        ((PosActivity)getActivity()).setActionBarTitle("Data Stok Limit");

        // Stays 0 unless a saved store config holds an alert value, and 0 leaves the limit field
        // untouched.
        int alertStack = 0;
        View rootView =	inflater.inflate(R.layout.f_fragment_stock_limit, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // The default "false" marks that no store config has been saved; only a real saved value
        // is parsed into StoreConfig.
        String storeConfig = new AppConfigs(mContext).getString("store_config","false");
        if(!storeConfig.equals("false"))
        {
            StoreConfig storeConfigModel = new StoreConfig(storeConfig);
            alertStack = storeConfigModel.getStoreStockAlert();
        }

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        final Button buttonCategory = (Button) rootView.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three outcomes (pick, create new, cancel) sets the category fields
                // and then reloads the list.
                new CategoryPickModal(mContext).open(new CategoryPickModal.OnPick() {
                    @Override
                    public void onClick(Category category) {
                        buttonCategory.setText(category.getName());
                        mCategoryUxid = category.getUxid();
                        mCategoryName = category.getName();
                        productLoad();
                    }
                    @Override
                    public void onNew() {
                        CategoryForm form = new CategoryForm(mContext);
                        form.add(new CategoryForm.OnCategory() {
                            @Override
                            public void onFinish(Category category) {
                                mCategoryUxid = category.getUxid();
                                mCategoryName = category.getName();
                                buttonCategory.setText(mCategoryName);
                                productLoad();
                            }
                        });
                    }
                    @Override
                    public void onCancel() {
                        // Cancelling means all products: the empty name removes the category
                        // filter in the loaders.
                        buttonCategory.setText("SEMUA PRODUK");
                        mCategoryUxid = "ALL_PRODUCT";
                        mCategoryName = "";
                        productLoad();
                    }
                });
            }
        });

        EditText edtLimit = (EditText) rootView.findViewById(R.id.edtLimit);
        // The prefill happens before the TextWatcher is attached, so it does not schedule a
        // reload; the delayed load at the end of onCreateView picks up this limit.
        if(alertStack > 0) {
            edtLimit.setText(StringFunc.toStr(alertStack));
            stockLimit = alertStack;
        }

        edtLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String limit = s.toString().trim();
                // The limit is parsed on every keystroke, for example "15 " trims to "15" and
                // becomes 15.
                stockLimit = StringFunc.toInt(limit);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit posts its own reload 500 ms later and earlier posts are not cancelled.
                // Typing "12" therefore runs two loads, and both use stockLimit as it is when they
                // run, which is 12.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        productLoad();
                    }
                },500);
            }
        });


        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {
            }

            @Override
            public void onDownScrolling() {
                // Scrolling down fetches the next page and appends it to the rows already shown.
                productOlder();
            }
        });
        stockAdapter = new StockAdapter(mContext, R.layout.a_stock_adapter, new LinkedList<Product>());
        listView.setAdapter(stockAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Product product = stockAdapter.getItem(i);
                // Only goods-type products open the stock options; taps on other types do nothing.
                if(product.getType().equals("BARANG")) {
                    option(product);
                }
            }
        });


        // The first load is posted 200 ms after the view is built, using whatever limit and
        // category are set by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                productLoad();
            }
        }, 200);

        return rootView;
    }

    private void productLoad() {
        // Clearing first lets the query start at offset 0 and makes the list show only the current
        // filter.
        stockAdapter.clear();

        final ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> productLinkedList = new LinkedList<>();
        // A non-empty category name selects the category query; otherwise every category is
        // queried with the same limit.
        if(!TextUtils.isEmpty(mCategoryName)) {
            productLinkedList = productDataSource.listBarangPartByCategoryAndLimit(stockLimit, mCategoryName, 0);
        }else{
            productLinkedList = productDataSource.listBarangPartByLimit(stockLimit, 0);
        }
        productDataSource.close();

        // Rows are merged by uxid: a product already in the adapter is updated in place rather
        // than added twice.
        for(int i = 0; i < productLinkedList.size(); ++i)
        {
            Product product = productLinkedList.get(i);
            if(stockAdapter.exists(product.getUxid())) {
                stockAdapter.update(product);
            }else{
                stockAdapter.add(product);
            }
        }
    }

    private void productOlder() {
        // The next page starts after the rows already shown, for example with 20 rows the query
        // uses offset 20. Products that are already present are updated, not added, so they do not
        // increase the count.
        int offset = stockAdapter.getCount();

        final ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> productLinkedList = new LinkedList<>();
        if(!TextUtils.isEmpty(mCategoryName)) {
            productLinkedList = productDataSource.listBarangPartByCategoryAndLimit(stockLimit, mCategoryName,offset);
        }else {
            productLinkedList = productDataSource.listBarangPartByLimit(stockLimit, offset);
        }
        productDataSource.close();

        for(int i = 0; i < productLinkedList.size(); ++i)
        {
            Product product = productLinkedList.get(i);
            if(stockAdapter.exists(product.getUxid())) {
                stockAdapter.update(product);
            }else{
                stockAdapter.add(product);
            }
        }
    }

    private void option(Product product) {
        // A final copy is needed so the anonymous listener below can capture the product.
        final Product fProduct = product;
        Activity activity = getActivity();
        new BottomSheet.Builder(activity).title(product.getName()).sheet(R.menu.sheet_product_stock).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The value compared is the menu item id from sheet_product_stock.
                switch (i) {
                    case R.id.minus :
                        if(fProduct.getType().equals("BARANG")) {
                            // The stock form reports the changed product back, and only that row
                            // is updated; no reload runs, so the list is not filtered again
                            // against the limit.
                            StockForm stockForm = new StockForm(mContext);
                            stockForm.minus(fProduct, new StockForm.OnStock() {
                                @Override
                                public void onFinish(Product product) {
                                    stockAdapter.update(product);
                                }
                            });
                        }
                        break;
                    case R.id.plus :
                        if(fProduct.getType().equals("BARANG")) {
                            StockForm stockForm = new StockForm(mContext);
                            stockForm.plus(fProduct, new StockForm.OnStock() {
                                @Override
                                public void onFinish(Product product) {
                                    stockAdapter.update(product);
                                }
                            });
                        }
                        break;
                    case R.id.history :
                        // Deleting a history entry changes the product's stock, so the returned
                        // product replaces its row.
                        StockHistoryPage historyPage = new StockHistoryPage(mContext);
                        historyPage.open(fProduct, new StockHistoryPage.OnHistory() {
                            @Override
                            public void onDelete(Product product) {
                                stockAdapter.update(product);
                            }
                            @Override
                            public void onClick(String type, String productStockUxid) {
                                // The transaction is begun before the type is known; only the
                                // matching type commits a replacement, and any other type leaves
                                // the content unchanged.
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                if(type.equals("SELL")) {
                                    // open() is given the stock record's uxid and its result is
                                    // the fragment placed into R.id.content, replacing this list.
                                    FragmentTransactionSell sellDetail = new FragmentTransactionSell().open(productStockUxid);
                                    fragmentTransaction.replace(R.id.content, sellDetail).commit();
                                }
                                if(type.equals("RSELL")) {
                                    FragmentTransactionRsell rSellDetail = new FragmentTransactionRsell().open(productStockUxid);
                                    fragmentTransaction.replace(R.id.content, rSellDetail).commit();
                                }
                                if(type.equals("BUY")) {
                                    FragmentTransactionBuy buyDetail = new FragmentTransactionBuy().open(productStockUxid);
                                    fragmentTransaction.replace(R.id.content, buyDetail).commit();
                                }
                                if(type.equals("RBUY")) {
                                    FragmentTransactionRbuy rBuyDetail = new FragmentTransactionRbuy().open(productStockUxid);
                                    fragmentTransaction.replace(R.id.content, rBuyDetail).commit();
                                }
                            }
                        });
                        break;
                }
            }
        }).show();
    }
}
