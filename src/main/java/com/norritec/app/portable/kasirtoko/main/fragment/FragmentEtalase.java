/*
 * Drives a point-of-sale product grid: it shows a product list cached in settings right away,
 * reloads it from the database, and pages in more rows as the user scrolls, filtered by search
 * text, a scanned barcode or a chosen category. Tapping a product opens a product form, and buying
 * adds a cart row to the open sell transaction. The cart and transaction are then reloaded, the
 * total text and cart badge icon are redrawn, and the transaction is saved back to the configs.
 * After the view is built, timed posts run the database reload at 300 ms and openTransaction at
 * 500 ms. openTransaction restores or creates the transaction and its cart list, which every later
 * update uses.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ProductRecyclerViewAdapter;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.CategoryEtalaseModal;
import com.norritec.app.portable.kasirtoko.main.controller.ProductViewForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellCartEtalaseEditForm;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.utils.EndlessRecyclerViewScrollListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myzxingscan.BarcodeScanner;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentEtalase extends Fragment {
    /**
     * Banner ad view taken from the layout in onCreateView and destroyed in onDestroy.
     */
    private AdView mAdView;

    /**
     * Creates the context and both settings stores here because onCreateView reads appSettings
     * before anything else runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, so the cart badge item would not
        // exist.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where onCreateView never ran, so the ad view was never
        // looked up.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Builds the cart badge icon by inflating the badge layout off-screen. UNSPECIFIED specs let
     * it take its natural size before it is laid out at that size, and its drawing cache is then
     * copied into a bitmap. A count of 0 hides the counter panel so only the background shows. A
     * count of 3 puts the text "3" in the counter.
     */
    private Drawable buildCounterDrawable(int count, int backgroundImageId) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.notification_badge, null);
        view.setBackgroundResource(backgroundImageId);

        if (count == 0) {
            View counterTextPanel = view.findViewById(R.id.counterValuePanel);
            counterTextPanel.setVisibility(View.GONE);
        } else {
            TextView textView = (TextView) view.findViewById(R.id.count);
            textView.setText("" + count);
        }

        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The copy is taken while the cache is still enabled, and the returned drawable holds this
        // copy rather than the cache itself.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Kept so updateView can redraw the badge later; it stays null until the menu is created, and
     * updateView checks for that.
     */
    MenuItem menuItemCart;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_fragment_etalase, menu);

        menuItemCart = menu.findItem(R.id.menu_cart);
        // mCartList may still be empty here if openTransaction has not run yet; updateView redraws
        // the badge once the carts are loaded.
        menuItemCart.setIcon(buildCounterDrawable(mCartList.size(), R.drawable.ic_cart_white));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cart item swaps the content container to FragmentTransactionSell. The method returns
        // true for every item, so any other item is also reported as handled.
        if(item.getItemId() == R.id.menu_cart) {
            //Open cart
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content, new FragmentTransactionSell()).commit();
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();

        // The login detail is stored as a string, and "false" marks it as absent; in that case
        // loginDetail keeps its default empty instance from the field.
        String strLoginDetail = appSettings.getString("login_detail", "false");
        if(!strLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(strLoginDetail);
        }
        // The fallback is the current transaction's own serialized form, so with no saved entry
        // mTransaction is simply rebuilt from itself.
        String transactionString = appSettings.getString("transaction_sell_temp", mTransaction.getString());
        mTransaction = new Transaction(transactionString);

        ((PosActivity) getActivity()).setActionBarTitle("Etalase");
        View rootView = inflater.inflate(R.layout.f_fragment_etalase, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        txtTransactionTotal = (TextView) rootView.findViewById(R.id.txtTransactionTotal);
        // Shows the total from this early snapshot; openTransaction and updateView overwrite the
        // text later.
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        final EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        // onTextChanged stores the trimmed text and afterTextChanged acts on it, so every edit
        // queries the database. Non-blank text runs a search from offset 0, and blank or
        // whitespace-only text reloads the plain first page.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s.toString().trim();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(!TextUtils.isEmpty(searchText)) {
                    productSearch(searchText);
                } else {
                    productLoad();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        final Button buttonCategory = (Button) rootView.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a category stores its name and reloads the first page within it.
                // Closing the modal clears the filter and restores the "SEMUA PRODUK" label. Both
                // paths call productLoad, which does not apply searchText.
                CategoryEtalaseModal categoryEtalaseModal = new CategoryEtalaseModal(mContext);
                categoryEtalaseModal.open(new CategoryEtalaseModal.OnSelect() {
                    @Override
                    public void onClick(Category Category_new) {
                        mCategoryName = Category_new.getName();
                        buttonCategory.setText(mCategoryName);
                        productLoad();
                    }

                    @Override
                    public void onClose() {
                        mCategoryName = "";
                        buttonCategory.setText("SEMUA PRODUK");
                        productLoad();
                    }
                });
            }
        });

        ImageButton buttonBarcode = (ImageButton) rootView.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                barcodeScanner.open("etalase_scan", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(String barcodeResult) {
                        // setText also fires the text watcher, which runs its own search with the
                        // same text before the direct call below.
                        searchText = barcodeResult;
                        edtSearch.setText(barcodeResult);
                        productSearch(searchText);
                    }
                });
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Posting defers the work until the RecyclerView has been measured, since the width is 0
        // before layout. The width in dp is divided by 118 when it is over 400, otherwise 3
        // columns are used. 600 dp gives 5.08, so 5 columns and wide mode. 450 dp gives 3.81, so 3
        // columns and the default grid stays.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                final int viewWidth = recyclerView.getMeasuredWidth();
                if(viewWidth>0) {
                    float dpWidth = convertPixelsToDp(viewWidth, mContext);
                    double doubleColumnCount = dpWidth>400 ? dpWidth/118 : 3;
                    columnCount = StringFunc.toInt(Math.floor(doubleColumnCount));
                    if(columnCount>3) {
                        //Larger column count
                        onWideSize = true;

                        // Wide mode replaces the layout manager and adds a second paging listener
                        // tied to the new manager. The first listener stays attached but is muted
                        // by onWideSize.
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, columnCount);
                        recyclerView.setLayoutManager(gridLayoutManager);
                        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount) {
                                // Loading while the RecyclerView is computing its layout would
                                // change the adapter mid-pass, so that scroll event is skipped.
                                if(!recyclerView.isComputingLayout()) {
                                    // An empty searchText pages the plain or category list;
                                    // otherwise it pages the current search.
                                    if(TextUtils.isEmpty(searchText)) {
                                        //Load more
                                        productOlder();
                                    } else {
                                        //Load more search
                                        productSearchOlder(searchText);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        // columnCount is still its default of 3 here because the posted runnable has not run yet,
        // so this is the grid used until a wide width is detected.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, columnCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // onWideSize stops this listener once the wide listener exists, so the same page
                // is not fetched twice.
                if(!recyclerView.isComputingLayout() && !onWideSize) {
                    if (TextUtils.isEmpty(searchText)) {
                        //Load more
                        productOlder();
                    } else {
                        //Load more search
                        productSearchOlder(searchText);
                    }
                }
            }
        });

        // The adapter starts empty; productLoadFirst fills it from the cache before the delayed
        // database load replaces it.
        productRecyclerViewAdapter = new ProductRecyclerViewAdapter(mContext, new ArrayList<Product>());
        recyclerView.setAdapter(productRecyclerViewAdapter);
        productRecyclerViewAdapter.setOnItemClickListener(new ProductRecyclerViewAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Product product) {
                // Taps only open the product form while the transaction status is not "OK"; in the
                // "OK" state taps do nothing.
                if(!mTransaction.getStatus().equals("OK")) {
                    //Open product view/buy
                    ProductViewForm productViewForm = new ProductViewForm(mContext);
                    productViewForm.open(product, new ProductViewForm.OnView() {
                        @Override
                        public void onBuy(Product product) {
                            cartAddProduct(product);
                        }

                        @Override
                        public void onClose() {
                        }
                    });
                }
            }
        });

        mAdView = (AdView) rootView.findViewById(R.id.adView);
        LinearLayout linearLayoutPanelAdView = (LinearLayout) rootView.findViewById(R.id.layAdView);
        // If any listed purchase flag is set, the ad panel is hidden, although an ad is still
        // requested when online. With no flag set, the ad loads when online and the panel is
        // hidden when offline.
        if(appSettings.getBoolean("iapuserdonation", false) ||
                appSettings.getBoolean("iapremovewatermark",false) ||
                appSettings.getBoolean("iapratingproduct",false) ||
                appSettings.getBoolean("iapratingcustomer",false) ||
                appSettings.getBoolean("iapratingsupplier",false) ||
                appSettings.getBoolean("iapstocklimit",false) ||
                appSettings.getBoolean("iapetalase",false) ||
                appSettings.getBoolean("iapinvoiceprint",false)
                ) {
            if(isOnline(mContext)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
            linearLayoutPanelAdView.setVisibility(View.GONE);
        } else {
            if (isOnline(mContext)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } else {
                linearLayoutPanelAdView.setVisibility(View.GONE);
            }
        }

        // The order matters: cached products show at once, the database reload at 300 ms replaces
        // them with fresh data, and openTransaction at 500 ms loads the transaction and carts. The
        // Handlers run on the thread creating the view, so the adapter and views are touched on
        // the UI thread.
        productLoadFirst();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                productLoad();
            }
        }, 300);

        Handler handler_ = new Handler();
        handler_.postDelayed(new Runnable() {
            @Override
            public void run() {
                openTransaction();
            }
        }, 500);

        return rootView;
    }

    /**
     * Reads the JSON array saved by productLoad, where each element is a product's JSON string.
     * Each product is merged into the adapter by uxid. The default "[]" adds nothing. A parse
     * error stops the loop quietly and keeps the products added so far.
     */
    private void productLoadFirst() {
        //Load cached data first
        String strProductList = appSettings.getString("product_etalase", "[]");
        if(!TextUtils.isEmpty(strProductList)) {
            try {
                JSONArray pdA = new JSONArray(strProductList);
                if(pdA.length()>0) {
                    for(int i=0; i<pdA.length(); i++) {
                        String strProduct = pdA.getString(i);
                        Product product = new Product(strProduct);
                        if(productRecyclerViewAdapter.exists(product.getUxid())) {
                            productRecyclerViewAdapter.update(product);
                        } else {
                            productRecyclerViewAdapter.add(product);
                        }
                    }
                }
            } catch (JSONException e) {
                //Do nothing
            }
        }
    }

    /**
     * Fetches the first page (offset 0), within mCategoryName when one is set. It clears the
     * adapter and refills it. It then caches that page as JSON for productLoadFirst, so the cache
     * reflects the category active at the time.
     */
    private void productLoad() {
        //Load data from database
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> productsData = new LinkedList<>();
        if(!TextUtils.isEmpty(mCategoryName)) {
            productsData = productDataSource.markupListPartByCategory(mCategoryName, 0);
        } else {
            productsData = productDataSource.markupListPart(0);
        }
        productDataSource.close();

        //Reset product recycler view
        productRecyclerViewAdapter.clear();

        //Add to recycler view
        for(int i=0; i<productsData.size(); i++) {
            Product product = productsData.get(i);
            if(productRecyclerViewAdapter.exists(product.getUxid())) {
                productRecyclerViewAdapter.update(product);
            } else {
                productRecyclerViewAdapter.add(product);
            }
        }

        //Save product to load faster next time
        JSONArray pdA = new JSONArray();
        for(int i=0; i<productsData.size(); i++) {
            pdA.put(productsData.get(i).toJSON());
        }
        appSettings.saveString("product_etalase", pdA.toString());
    }

    /**
     * Pages more rows onto the unsearched list, using the number of rows already shown as the
     * database offset.
     */
    private void productOlder() {
        // Example: with 20 products shown, the next query starts at offset 20; the page size comes
        // from ProductDataSource.
        int cursor = productRecyclerViewAdapter.getCount();

        //Load older data from database
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> olderProductsData = new LinkedList<>();
        if(!TextUtils.isEmpty(mCategoryName)) {
            olderProductsData = productDataSource.markupListPartByCategory(mCategoryName, cursor);
        } else {
            olderProductsData = productDataSource.markupListPart(cursor);
        }
        productDataSource.close();

        //Add to recycler view
        for(int i=0; i<olderProductsData.size(); i++) {
            Product product = olderProductsData.get(i);
            // Merging by uxid keeps a product that is already shown from appearing twice if pages
            // overlap.
            if(productRecyclerViewAdapter.exists(product.getUxid())) {
                productRecyclerViewAdapter.update(product);
            } else {
                productRecyclerViewAdapter.add(product);
            }
        }
    }

    /**
     * Same flow as productLoad but for a keyword, and the results are not written to the cache, so
     * the cache always holds unsearched products.
     */
    private void productSearch(String searchKeyword) {
        //Search data from database
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> productsData = new LinkedList<>();
        if(!TextUtils.isEmpty(mCategoryName)) {
            productsData = productDataSource.markupSearchPartByCategory(mCategoryName, searchKeyword, 0);
        } else {
            productsData = productDataSource.markupSearchPart(searchKeyword, 0);
        }
        productDataSource.close();

        //Reset product recycler view
        productRecyclerViewAdapter.clear();

        //Add to recycler view
        for(int i=0; i<productsData.size(); i++) {
            Product product = productsData.get(i);
            if(productRecyclerViewAdapter.exists(product.getUxid())) {
                productRecyclerViewAdapter.update(product);
            } else {
                productRecyclerViewAdapter.add(product);
            }
        }
    }

    /**
     * Paging for search results, with the shown row count as the offset, like productOlder.
     */
    private void productSearchOlder(String searchKeyword) {
        int cursor = productRecyclerViewAdapter.getCount();

        //Load older data from database
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> olderProductsData = new LinkedList<>();
        if(!TextUtils.isEmpty(mCategoryName)) {
            olderProductsData = productDataSource.markupSearchPartByCategory(mCategoryName, searchKeyword, cursor);
        } else {
            olderProductsData = productDataSource.markupSearchPart(searchKeyword, cursor);
        }
        productDataSource.close();

        //Add to recycler view
        for(int i=0; i<olderProductsData.size(); i++) {
            Product product = olderProductsData.get(i);
            if(productRecyclerViewAdapter.exists(product.getUxid())) {
                productRecyclerViewAdapter.update(product);
            } else {
                productRecyclerViewAdapter.add(product);
            }
        }
    }

    /**
     * The cart row is added before the transaction is refreshed, so the refreshed totals include
     * the new row. updateView then saves and redraws everything. The edit form opened afterwards
     * sends its own transaction and cart list back through updateView.
     */
    public void cartAddProduct(Product product) {

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        Cart cartAdded = cartDataSource.addFromEtalase(mTransaction, product);
        LinkedList<Cart> cartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        Transaction transactionUpdated = transactionDataSource.refresh(mTransaction);
        transactionDataSource.close();

        updateView(transactionUpdated, cartList);

        //Open edit cart
        SellCartEtalaseEditForm sellCartEtalaseEditForm = new SellCartEtalaseEditForm(mContext);
        sellCartEtalaseEditForm.open(cartAdded, new SellCartEtalaseEditForm.OnEdit() {
            @Override
            public void onResponse(Transaction trx, LinkedList<Cart> crt) {
                updateView(trx, crt);
            }
        });
    }

    /**
     * Uses the configured invoice prefix, defaulting to "INV". With no stored open transaction, a
     * new SELL transaction gets the next sell number and the logged-in operator. A stored
     * transaction whose status is not "OK" is reused as is. For an "OK" one, the draft entry is
     * used if present, with a "DRAFT" status turned into "TEMP"; otherwise a new transaction is
     * started, and the draft entry is then deleted.
     */
    public void openTransaction() {
        String tPrefix = "INV";
        tPrefix = appConfigs.getString("SELL_cfg_prefix", tPrefix);

        String strTrx = appConfigs.getString("transaction_sell_open", "");
        if(!TextUtils.isEmpty(strTrx)) {
            mTransaction = new Transaction(strTrx);
            if(mTransaction.getStatus().equals("OK")) {
                //Find/get transaction detail from transaction draft
                String draftDetailString = appConfigs.getString("transaction_sell_temp", "");
                if(!TextUtils.isEmpty(draftDetailString)) {
                    mTransaction = new Transaction(draftDetailString);
                    //Re-Set status
                    if(mTransaction.getStatus().equals("DRAFT")) {
                        mTransaction.setStatus("TEMP");
                    }
                } else {
                    //Open a new transaction
                    mTransaction = new Transaction();
                    mTransaction.setType("SELL");
                    mTransaction.setNumber(appConfigs.getSellNumber(tPrefix));
                    // loginDetail is the default instance when no login detail was saved in
                    // onCreateView.
                    mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                    mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                    mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
                }
                //Clear the share preference
                appConfigs.delete("transaction_sell_temp");
            }
        } else {
            //Open a new transaction
            mTransaction = new Transaction();
            mTransaction.setType("SELL");
            mTransaction.setNumber(appConfigs.getSellNumber(tPrefix));
            mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
            mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
            mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }
        //Load carts in transaction
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        // The carts are looked up by the uxid of whichever transaction the branches above chose.
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        //Update the view
        updateView(mTransaction, mCartList);
    }

    private void updateView(Transaction trx, LinkedList<Cart> crt) {
        // Delayed callbacks can arrive after the fragment is detached, so nothing is saved or
        // redrawn unless the fragment is still added.
        if(isAdded()) {
            mTransaction = trx;
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            // The saved result replaces mTransaction, so later calls use whatever save returns.
            mTransaction = transactionDataSource.save(mTransaction);
            transactionDataSource.close();

            mCartList = crt;

            for(int i=0; i< mCartList.size(); i++) {
                Cart cart_added = mCartList.get(i);
            }

            //Build discount cart
            if(mTransaction.getDiscountValue()>0) {
                Cart cart_discount = new Cart();
                cart_discount.setProductType("DISCOUNT");
                if(mTransaction.getDiscountValue()<100) {
                    String dsPercent = "%";
                    cart_discount.setProductName("Diskon " + StringFunc.toStr(mTransaction.getDiscountValue()) + dsPercent);
                } else {
                    cart_discount.setProductName("Diskon");
                }
                cart_discount.setSaleValue(mTransaction.getDiscountPrice());
            }

            //Build tax cart
            if(mTransaction.getTaxPercent()>0) {
                Cart cart_tax = new Cart();
                cart_tax.setProductType("TAX");
                cart_tax.setProductName("Pajak " + StringFunc.toStr(mTransaction.getTaxPercent()) + "%");
                cart_tax.setSaleValue(mTransaction.getTaxValue());
            }

            //Build shipping cart
            if(mTransaction.getShippingCost()>0) {
                Cart cart_shipping = new Cart();
                cart_shipping.setProductType("SHIPPING");
                cart_shipping.setProductName("Biaya pengiriman");
                cart_shipping.setSaleValue(mTransaction.getShippingCost());
            }

            //Set view total value
            txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

            //Save transaction open to share preferences
            appConfigs.saveString("transaction_sell_open", mTransaction.getString());

            // The menu may not exist yet; onCreateOptionsMenu draws the badge itself from
            // mCartList when it is created.
            if(menuItemCart!=null) {
                menuItemCart.setIcon(buildCounterDrawable(mCartList.size(), R.drawable.ic_cart_white));
            }
        }
    }

    /**
     * Divides pixels by densityDpi/160. For example, 1080 px at 480 dpi is 1080 / 3 = 360 dp.
     */
    public static float convertPixelsToDp(float rawSizeInPixel, Context context){
        float dp = rawSizeInPixel / (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return dp;
    }

    /**
     * Returns true when there is an active network that is connected or connecting, and false when
     * there is no active network.
     */
    private boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Starts as an empty transaction; onCreateView falls back to its serialized form, and
     * openTransaction replaces it.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Empty until openTransaction loads the carts, so a badge drawn before then shows no number.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();

    Context mContext;
    ProgressView progressView;
    ProductRecyclerViewAdapter productRecyclerViewAdapter;
    RecyclerView recyclerView;
    /**
     * Shared by the text watcher, the barcode callback and both scroll listeners to choose between
     * plain paging and search paging.
     */
    String searchText = "";
    /**
     * An empty value means no category filter in any of the load or search methods.
     */
    String mCategoryName = "";
    LoginDetail loginDetail = new LoginDetail();
    Cart mCartEdit = new Cart();
    TextView txtTransactionTotal;
    AppConfigs appConfigs;
    AppSettings appSettings;
    /**
     * Default grid width, replaced by the width-based count once the RecyclerView is measured.
     */
    int columnCount = 3;
    /**
     * Set once wide mode installs its own paging listener, which mutes the default listener.
     */
    boolean onWideSize = false;
}
