/*
 * Shows the store's products as a paged list and lets the operator filter by category, search by
 * typed or scanned text, add, edit and delete products, attach images, import products from other
 * apps' data folders on external storage, and export the list to an .xls file to open or send by
 * email. The current filter lives in mCategoryName and searchText. Every reload path (productLoad,
 * productSearch and their "older" paging variants) reads these fields, so they must be set before
 * a reload is triggered. The adapter's row count doubles as the paging offset. Adding products
 * chains form dialogs through callbacks and delayed handler posts, and each import writes Product,
 * Price and PLUS Cart rows through the data sources before refreshing the list.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ProductAdapter;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.DiscountDataSource;
import com.norritec.app.portable.kasirtoko.database.KTProductDataSource;
import com.norritec.app.portable.kasirtoko.database.MDProductDataSource;
import com.norritec.app.portable.kasirtoko.database.MTProductDataSource;
import com.norritec.app.portable.kasirtoko.database.NunaProductDataSource;
import com.norritec.app.portable.kasirtoko.database.PosmobProductDataSource;
import com.norritec.app.portable.kasirtoko.database.PriceDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.CategoryForm;
import com.norritec.app.portable.kasirtoko.main.controller.CategoryPickModal;
import com.norritec.app.portable.kasirtoko.main.controller.PriceForm;
import com.norritec.app.portable.kasirtoko.main.controller.ProductBarangForm;
import com.norritec.app.portable.kasirtoko.main.controller.ProductImageLocalForm;
import com.norritec.app.portable.kasirtoko.main.controller.ProductJasaForm;
import com.norritec.app.portable.kasirtoko.main.controller.StockForm;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.MTProduct;
import com.norritec.app.portable.kasirtoko.model.Price;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.norritec.myzxingscan.BarcodeScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class FragmentProduct extends Fragment
{

    /**
     * Set in onCreate and again in onCreateView from getActivity(); every data source, form,
     * dialog and toast in this class is built with it.
     */
    Context mContext;
    /**
     * Read for the stored login JSON ("login_detail"), the product-image switch
     * ("sw_product_image") and the saved printer name. It is created in onCreate, which the
     * fragment lifecycle runs before onCreateView reads it.
     */
    AppSettings appSettings;
    /**
     * Passed to the product forms as the preselected category. The list queries filter by
     * mCategoryName instead, so this value does not affect which rows are loaded.
     */
    String mCategoryUxid = "";
    /**
     * An empty value means no category filter: each reload path then calls listPart or searchPart
     * instead of the ByCategory variants. It is set by the category picker and emptied again by
     * its cancel action.
     */
    String mCategoryName = "";
    /**
     * Trimmed text of the search box, or the last scanned code. An empty value means browse mode.
     * Paging, and the refresh that runs after each form closes, check it to choose between the
     * load and search queries.
     */
    String searchText = "";
    /**
     * Starts as a default LoginDetail and is replaced in onCreateView when a stored login exists.
     * Its edit and delete rights must equal "1" for the option sheet to allow those actions, and
     * its operator fields are copied into each imported stock entry.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Created in onCreateView with an empty list. Besides showing rows, its count is the offset
     * used by productOlder and productSearchOlder, and its exists/update/delete methods keep rows
     * keyed by product uxid.
     */
    ProductAdapter productAdapter;
    ProgressView progressView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Created here rather than in onCreateView because onCreateView reads login_detail from it
        // as its first step.
        appSettings = new AppSettings(mContext);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment, and the excel/share actions would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu supplies the menu_excel and menu_share items that
        // onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_fragment_share, menu);
    }

    /**
     * Each action first asks for confirmation and only runs its export on onYes. Choosing No does
     * nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {

            case R.id.menu_excel:

                Confirm confirmExcel = new Confirm(mContext);
                confirmExcel.open("Simpan data ke excel?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        createExcel();
                    }

                    @Override
                    public void onNo() {

                    }
                });

                break;

            case R.id.menu_share:

                Confirm confirmShare = new Confirm(mContext);
                confirmShare.open("Kirim data via email?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        emailExcel();
                    }

                    @Override
                    public void onNo() {

                    }
                });

                break;

        }

        // Returns true for any item, including ids not handled above, so every menu selection is
        // reported as consumed.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Read again here, so the view and all listeners created below capture the activity
        // present when the view is built.
        mContext = getActivity();

        // The default "false" stands for "nothing stored". In that case loginDetail keeps its
        // default instance, and the rights checks below compare that instance's values with "1".
        String json = appSettings.getString("login_detail", "false");
        if (!json.equals("false")) {
            loginDetail = new LoginDetail(json);
        }

        // The cast requires the host activity to be a PosActivity. Any other host throws
        // ClassCastException before the view is inflated.
        PosActivity parentActivity = (PosActivity) getActivity();
        parentActivity.setActionBarTitle("Data Produk");

        View view = inflater.inflate(R.layout.f_fragment_product, container, false);
        // Forces the inflated root to fill its container in both directions, whatever the layout
        // file declares.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressView = view.findViewById(R.id.progressView);

        Button buttonCategory = view.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker has three outcomes. Picking a category or creating a new one filters
                // by that category; cancelling goes back to the unfiltered list. Each outcome
                // updates the button text and both category fields before productLoad, because
                // productLoad reads mCategoryName.
                CategoryPickModal categoryPickModal = new CategoryPickModal(mContext);
                categoryPickModal.open(new CategoryPickModal.OnPick() {
                    @Override
                    public void onClick(Category category) {
                        buttonCategory.setText(category.getName());
                        mCategoryUxid = category.getUxid();
                        mCategoryName = category.getName();
                        productLoad();
                    }

                    @Override
                    public void onNew() {
                        // A category created here becomes the active filter straight away, using
                        // the values returned by CategoryForm.
                        new CategoryForm(mContext).add(new CategoryForm.OnCategory(){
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
                        // Cancelling clears the filter. The empty mCategoryName is what makes
                        // productLoad fall back to listPart; the "ALL_PRODUCT" uxid is only passed
                        // on to later product forms.
                        buttonCategory.setText("SEMUA PRODUK");
                        mCategoryUxid = "ALL_PRODUCT";
                        mCategoryName = "";
                        productLoad();
                    }

                });

            }
        });

        // One popup instance is reused. The FAB handler rebuilds its items on every click, and
        // this listener dispatches on the item's value string, so the strings tested here must
        // match the values given to MyPopupItem below.
        final MyPopup myPopupOption = new MyPopup(mContext);
        myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {

                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String getValue = myPopupItem.getValue();

                // The values are tested with separate ifs rather than else-if. Since the values
                // are distinct, only one branch runs per click.
                if (getValue.equals("add_barang")) {
                    addProductBarang();
                }

                if (getValue.equals("add_jasa")) {
                    addProductJasa();
                }

                // Each import asks for confirmation first because it writes product, price and
                // stock rows in one pass and cannot be cancelled midway.
                if (getValue.equals("optionImportMT")) {
                    Confirm confirmMT = new Confirm(mContext);
                    confirmMT.open("Yakin ingin import data produk dari ManajemenToko ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            importFromManajemenToko();
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }

                if (getValue.equals("optionImportPosmob")) {
                    Confirm confirmPosmob = new Confirm(mContext);
                    confirmPosmob.open("Yakin ingin import data produk dari POSMOB ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            importFromPosmob();
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }

                if (getValue.equals("optionImportNuna")) {
                    Confirm confirmNuna = new Confirm(mContext);
                    confirmNuna.open("Yakin ingin import data produk dari NunaCashier ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            importFromNuna();
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }

                if (getValue.equals("optionImportKT")) {
                    Confirm confirmKT = new Confirm(mContext);
                    confirmKT.open("Yakin ingin import data produk dari KASIR TOKO versi lama ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            importFromKasirToko();
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }

                if (getValue.equals("optionImportMD")) {
                    Confirm confirmMD = new Confirm(mContext);
                    confirmMD.open("Yakin ingin import data produk dari ManajemenDagang ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            importFromMD();
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }

            }
        });

        FloatingActionButton fabAdd = view.findViewById(R.id.fab_add);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing first keeps items from piling up, since the popup object outlives each
                // click.
                myPopupOption.clear();

                // The two add entries are always offered. Each import entry below is added only
                // when its source folder exists, so the menu has between two and seven entries.
                MyPopupItem myPopupItemBarang = new MyPopupItem(1, "add_barang", "Tambah Produk Barang");
                myPopupOption.addMyPopupItem(myPopupItemBarang);

                MyPopupItem myPopupItemJasa = new MyPopupItem(1, "add_jasa", "Tambah Produk Jasa");
                myPopupOption.addMyPopupItem(myPopupItemJasa);

                // Each *Exists check only tests that a folder with the expected name is present at
                // the external storage root; the matching data source does the actual reading.
                if (posmobExists()) {
                    MyPopupItem myPopupItemPosmob = new MyPopupItem(1, "optionImportPosmob", "Import Dari POSMOB");
                    myPopupOption.addMyPopupItem(myPopupItemPosmob);
                }

                if (kasirTokoExists()) {
                    MyPopupItem myPopupItemKT = new MyPopupItem(1, "optionImportKT", "Import Dari KASIR TOKO");
                    myPopupOption.addMyPopupItem(myPopupItemKT);
                }

                if (nunaExists()) {
                    MyPopupItem myPopupItemNuna = new MyPopupItem(1, "optionImportNuna", "Import Dari NunaCashier");
                    myPopupOption.addMyPopupItem(myPopupItemNuna);
                }

                if (manajemenTokoExists()) {
                    MyPopupItem myPopupItemMT = new MyPopupItem(1, "optionImportMT", "Import Dari ManajemenToko");
                    myPopupOption.addMyPopupItem(myPopupItemMT);
                }

                if (mdExists()) {
                    MyPopupItem myPopupItemMD = new MyPopupItem(1, "optionImportMD", "Import Dari ManajemenDagang");
                    myPopupOption.addMyPopupItem(myPopupItemMD);
                }

                myPopupOption.show(v);

            }
        });

        FloatingActionButton fabSync = view.findViewById(R.id.fab_upload);
        // The upload button is present in the layout but hidden, so this screen has no sync
        // action.
        fabSync.setVisibility(View.GONE);

        final EditText edtSearch = view.findViewById(R.id.edtSearch);
        // Android calls onTextChanged before afterTextChanged, so searchText already holds the new
        // trimmed text when the reload is chosen. For example, typing "ab " stores "ab" and runs
        // productSearch("ab"), while clearing the box, or leaving only spaces, stores "" and runs
        // productLoad.
        edtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {

                // Each keystroke clears the adapter and requeries from offset 0, so paging starts
                // over whenever the text changes.
                if (!TextUtils.isEmpty(searchText)) {
                    productSearch(searchText);
                } else {
                    productLoad();
                }

            }

            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                searchText = sequence.toString().trim();
            }
        });

        ImageButton buttonBarcode = view.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A scan is treated as a typed search: the code goes into searchText and the
                // search box, and the first page of matches is loaded directly with that value.
                BarcodeScanner barcodeScan = new BarcodeScanner(mContext);
                barcodeScan.open("FragmentProduct", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(final String scan) {

                        searchText = scan;
                        edtSearch.setText(scan);
                        productSearch(searchText);

                    }
                });

            }
        });

        ListView listView = view.findViewById(R.id.listView);
        // Reaching the bottom appends the next page in the same mode as the current screen: the
        // browse query when searchText is empty, otherwise the search query. Up-scrolling is
        // ignored.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onDownScrolling() {

                if (TextUtils.isEmpty(searchText)) {
                    productOlder();
                } else {
                    productSearchOlder(searchText);
                }

            }

            @Override
            public void onUpScrolling() {

            }
        });

        // The adapter starts empty, so the first getCount() offset is 0 until the delayed
        // productLoad below fills it.
        productAdapter = new ProductAdapter(mContext, R.layout.a_product_adapter, new LinkedList<Product>());

        listView.setAdapter(productAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row's Product comes from the adapter by list position, so it is the same
                // object the adapter holds. The option sheet changes it in place when an image is
                // replaced.
                final Product product = productAdapter.getItem(position);
                option(product);

            }
        });

        // The first load is posted with a 200 ms delay on a Handler bound to the calling thread's
        // looper, so it runs after this method has returned the view rather than during inflation.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                productLoad();
            }
        };
        handler.postDelayed(runnable, 200);

        return view;
    }

    /**
     * Replaces the list with the first page (offset 0), using the category query when
     * mCategoryName is set and the unfiltered query otherwise. The page size is decided by
     * ProductDataSource. This method does not read searchText, so callers that want to keep a
     * search use productSearch instead.
     */
    private void productLoad() {

        productAdapter.clear();

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> listProduct = new LinkedList<>();

        // The empty LinkedList created above is always replaced by one of these two query results.
        if (!TextUtils.isEmpty(mCategoryName)) {
            listProduct = productDataSource.listPartByCategory(mCategoryName, 0);
        } else {
            listProduct = productDataSource.listPart(0);
        }

        // The data source is closed before the adapter is filled, so the loop below works only on
        // the returned in-memory list.
        productDataSource.close();

        for (int i = 0; i < listProduct.size(); i++) {

            Product product = listProduct.get(i);

            // The merge by uxid keeps one row per product even if a query returns a product that
            // is already shown; that row is updated rather than added twice.
            if (productAdapter.exists(product.getUxid())) {
                productAdapter.update(product);
            } else {
                productAdapter.add(product);
            }

        }

    }

    /**
     * Appends the next page of the unsearched list without clearing. The offset is the number of
     * rows already shown: with 20 rows in the adapter, the query starts at 20. An empty result
     * leaves the list unchanged, so repeated scrolling at the end is harmless.
     */
    private void productOlder() {

        int start = productAdapter.getCount();

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> listProduct = new LinkedList<>();

        if (!TextUtils.isEmpty(mCategoryName)) {
            listProduct = productDataSource.listPartByCategory(mCategoryName, start);
        } else {
            listProduct = productDataSource.listPart(start);
        }

        productDataSource.close();

        for (int i = 0; i < listProduct.size(); i++) {

            Product product = listProduct.get(i);

            if (productAdapter.exists(product.getUxid())) {
                productAdapter.update(product);
            } else {
                productAdapter.add(product);
            }

        }

    }

    /**
     * Same as productLoad but runs the text query. The parameter shadows the searchText field, and
     * callers pass the field's current value.
     */
    private void productSearch(String searchText) {

        productAdapter.clear();

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> listProduct = new LinkedList<>();

        if (!TextUtils.isEmpty(mCategoryName)) {
            listProduct = productDataSource.searchPartByCategory(mCategoryName, searchText, 0);
        } else {
            listProduct = productDataSource.searchPart(searchText, 0);
        }

        productDataSource.close();

        for (int i = 0; i < listProduct.size(); i++) {

            Product product = listProduct.get(i);

            if (productAdapter.exists(product.getUxid())) {
                productAdapter.update(product);
            } else {
                productAdapter.add(product);
            }

        }

    }

    /**
     * Paging counterpart of productSearch. It must be called with the same text that produced the
     * rows already shown, because the adapter count is used as the offset into this query's
     * results.
     */
    private void productSearchOlder(String searchText) {

        int start = productAdapter.getCount();

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> listProduct = new LinkedList<>();

        if (!TextUtils.isEmpty(mCategoryName)) {
            listProduct = productDataSource.searchPartByCategory(mCategoryName, searchText, start);
        } else {
            listProduct = productDataSource.searchPart(searchText, start);
        }

        productDataSource.close();

        for (int i = 0; i < listProduct.size(); i++) {

            Product product = listProduct.get(i);

            if (productAdapter.exists(product.getUxid())) {
                productAdapter.update(product);
            } else {
                productAdapter.add(product);
            }

        }

    }

    /**
     * Adding a BARANG product runs three dialogs in turn: the product form, then after 1000 ms a
     * stock form in plus mode, then after another 1000 ms a price form. Each later step starts
     * from the previous step's onFinish callback, so it only runs once the earlier form reports
     * completion. With a category filter active, the form is prefilled with that category.
     */
    private void addProductBarang() {

        if (!TextUtils.isEmpty(mCategoryName)) {

            ProductBarangForm productForm = new ProductBarangForm(mContext);
            productForm.add(mCategoryUxid, mCategoryName, new ProductBarangForm.OnProduct() {
                @Override
                public void onFinish(final Product productNew) {

                    // The stock step receives productNew, the product as returned by the product
                    // form, and is posted rather than opened directly from inside the form's
                    // callback.
                    Handler mHandler = new Handler();
                    Runnable runnableStock = new Runnable() {
                        @Override
                        public void run() {
                            StockForm stockForm = new StockForm(mContext);
                            stockForm.plus(productNew, new StockForm.OnStock() {
                                @Override
                                public void onFinish(final Product productUpdate) {

                                    // The list is refreshed after the stock step as well as after
                                    // the price step, and both refreshes respect an active search
                                    // so the visible filter is kept.
                                    if (TextUtils.isEmpty(searchText)) {
                                        productLoad();
                                    } else {
                                        productSearch(searchText);
                                    }

                                    // The price form gets productUpdate, the product as returned
                                    // by the stock form, rather than the earlier productNew.
                                    Handler mHandlerPrice = new Handler();
                                    Runnable runnablePrice = new Runnable() {
                                        @Override
                                        public void run() {
                                            PriceForm priceForm = new PriceForm(mContext);
                                            priceForm.add(productUpdate, new PriceForm.OnPrice() {
                                                @Override
                                                public void onFinish() {

                                                    if (TextUtils.isEmpty(searchText)) {
                                                        productLoad();
                                                    } else {
                                                        productSearch(searchText);
                                                    }

                                                }
                                            });
                                        }
                                    };
                                    mHandlerPrice.postDelayed(runnablePrice, 1000);

                                }
                            });
                        }
                    };
                    mHandler.postDelayed(runnableStock, 1000);

                }
            });

        } else {

            // Without a category filter, the form is opened with no preselected category and runs
            // the same stock-then-price chain as the branch above.
            ProductBarangForm productForm = new ProductBarangForm(mContext);
            productForm.add(new ProductBarangForm.OnProduct() {
                @Override
                public void onFinish(final Product productNew) {

                    Handler mHandler = new Handler();
                    Runnable runnableStock = new Runnable() {
                        @Override
                        public void run() {
                            StockForm stockForm = new StockForm(mContext);
                            stockForm.plus(productNew, new StockForm.OnStock() {
                                @Override
                                public void onFinish(final Product productUpdate) {

                                    if (TextUtils.isEmpty(searchText)) {
                                        productLoad();
                                    } else {
                                        productSearch(searchText);
                                    }

                                    Handler mHandlerPrice = new Handler();
                                    Runnable runnablePrice = new Runnable() {
                                        @Override
                                        public void run() {
                                            PriceForm priceForm = new PriceForm(mContext);
                                            priceForm.add(productUpdate, new PriceForm.OnPrice() {
                                                @Override
                                                public void onFinish() {

                                                    if (TextUtils.isEmpty(searchText)) {
                                                        productLoad();
                                                    } else {
                                                        productSearch(searchText);
                                                    }

                                                }
                                            });
                                        }
                                    };
                                    mHandlerPrice.postDelayed(runnablePrice, 1000);

                                }
                            });
                        }
                    };
                    mHandler.postDelayed(runnableStock, 1000);

                }
            });

        }

    }

    /**
     * A JASA product gets no stock step: the price form opens straight from the product form's
     * callback. The list is refreshed once right after the price form is opened and again when it
     * reports onFinish, so the new product is visible while the price is still being entered.
     */
    private void addProductJasa() {

        if (!TextUtils.isEmpty(mCategoryName)) {

            ProductJasaForm productForm = new ProductJasaForm(mContext);
            productForm.add(mCategoryUxid, mCategoryName, new ProductJasaForm.OnProduct() {
                @Override
                public void onFinish(final Product product) {

                    PriceForm priceForm = new PriceForm(mContext);
                    priceForm.add(product, new PriceForm.OnPrice() {
                        @Override
                        public void onFinish() {

                            if (TextUtils.isEmpty(searchText)) {
                                productLoad();
                            } else {
                                productSearch(searchText);
                            }

                        }
                    });

                    // This refresh runs straight after priceForm.add is called, so it does not
                    // wait for the price form to close.
                    if (TextUtils.isEmpty(searchText)) {
                        productLoad();
                    } else {
                        productSearch(searchText);
                    }

                }
            });

        } else {

            ProductJasaForm productForm = new ProductJasaForm(mContext);
            productForm.add(new ProductJasaForm.OnProduct() {
                @Override
                public void onFinish(final Product product) {

                    PriceForm priceForm = new PriceForm(mContext);
                    priceForm.add(product, new PriceForm.OnPrice() {
                        @Override
                        public void onFinish() {

                            if (TextUtils.isEmpty(searchText)) {
                                productLoad();
                            } else {
                                productSearch(searchText);
                            }

                        }
                    });

                    if (TextUtils.isEmpty(searchText)) {
                        productLoad();
                    } else {
                        productSearch(searchText);
                    }

                }
            });

        }

    }

    /**
     * Opens a bottom sheet titled with the product name. The menu resource depends on two
     * settings: the image switch (default true) and whether the saved printer name contains the
     * checked substring. The four combinations choose among four sheet resources, so the printer
     * check overrides the plain choice.
     */
    private void option(final Product product) {

        Activity mActivity = getActivity();

        boolean swProductImage = appSettings.getBoolean("sw_product_image", true);

        int menuResource = R.menu.sheet_product_data_with_image;

        if (!swProductImage) {
            menuResource = R.menu.sheet_product_data;
        }

        // With the image switch off and a matching printer, the result is sheet_product_data_p25.
        // With the switch on and a matching printer, the inner if picks
        // sheet_product_data_p25_with_image.
        if (appSettings.getString("printerName", "").contains("P25")) {
            menuResource = R.menu.sheet_product_data_p25;
            if (swProductImage) {
                menuResource = R.menu.sheet_product_data_p25_with_image;
            }
        }

        BottomSheet.Builder bsDeleteProduct = new BottomSheet.Builder(mActivity)
                .title(product.getName())
                .sheet(menuResource);
        bsDeleteProduct.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which carries the id of the chosen menu item. Ids that are not present in the
                // selected sheet resource are never delivered, for example add_picture when the
                // image switch is off, if that sheet omits it.
                switch (which) {

                    case R.id.add_picture:

                        // Rights are stored as strings; only the exact value "1" allows editing,
                        // and anything else shows the no-permission toast.
                        if (loginDetail.getRightsEdit().equals("1")) {

                            ProductImageLocalForm productImageForm = new ProductImageLocalForm(mContext);
                            productImageForm.open(product, new ProductImageLocalForm.OnComplete() {
                                @Override
                                public void onPicture(String namePicture) {

                                    // The new image name is saved to the database first. The old
                                    // file is then looked up under KasirToko/images using
                                    // product.getImage() before setImage overwrites it; reversing
                                    // these steps would delete the new file instead of the old
                                    // one.
                                    ProductDataSource productDataSource = new ProductDataSource(mContext);
                                    productDataSource.open();
                                    productDataSource.updateImage(product.getUxid(), namePicture);
                                    productDataSource.close();

                                    AppDir appDirImage = new AppDir("KasirToko");
                                    File dirImage = appDirImage.dir("images");

                                    File fileOld = new File(dirImage, product.getImage());
                                    if (fileOld.exists()) {
                                        fileOld.delete();
                                    }

                                    product.setImage(namePicture);

                                    // Updating the adapter row in place shows the new image
                                    // without requerying, and keeps the current paging position.
                                    productAdapter.update(product);

                                }

                                @Override
                                public void onFinish() {

                                    Toast.makeText(mContext, "Gambar berhasil di upload", Toast.LENGTH_LONG).show();

                                }
                            });

                        } else {
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk mengedit", Toast.LENGTH_LONG).show();
                        }

                        break;

                    // Printing goes through a broadcast message (type PRINT, name BARCODE, value =
                    // product code) rather than a direct printer call, so whatever receives
                    // AppMessage does the printing.
                    case R.id.print_barcode:

                        AppMessage appMessage = new AppMessage();
                        appMessage.setType("PRINT");
                        appMessage.setName("BARCODE");
                        appMessage.setValue(product.getCode());

                        AppMessageSender sender = new AppMessageSender(mContext);
                        sender.send(appMessage);

                        break;

                    case R.id.edit:

                        if (loginDetail.getRightsEdit().equals("1")) {

                            // Only the exact type "JASA" opens the JASA form; every other type
                            // value, including BARANG, opens the BARANG form.
                            if (product.getType().equals("JASA")) {

                                ProductJasaForm productForm = new ProductJasaForm(mContext);
                                productForm.edit(product, new ProductJasaForm.OnProduct() {
                                    @Override
                                    public void onFinish(Product product) {

                                        if (TextUtils.isEmpty(searchText)) {
                                            productLoad();
                                        } else {
                                            productSearch(searchText);
                                        }

                                    }
                                });

                            } else {

                                ProductBarangForm productForm = new ProductBarangForm(mContext);
                                productForm.edit(product, new ProductBarangForm.OnProduct() {
                                    @Override
                                    public void onFinish(Product product) {

                                        if (TextUtils.isEmpty(searchText)) {
                                            productLoad();
                                        } else {
                                            productSearch(searchText);
                                        }

                                    }
                                });

                            }

                        } else {
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk mengedit", Toast.LENGTH_LONG).show();
                        }

                        break;

                    case R.id.delete:

                        // Deletion requires the delete right and a confirmation. It then removes
                        // the product by uxid from the database and the adapter, followed by its
                        // discount rows and its price rows, each data source opened and closed
                        // separately.
                        if (loginDetail.getRightsDelete().equals("1")) {

                            Confirm confirmProductDelete = new Confirm(mContext);
                            confirmProductDelete.open("Yakin ingin hapus produk "+product.getName()+" ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {

                                    ProductDataSource productDataSource = new ProductDataSource(mContext);
                                    productDataSource.open();
                                    productDataSource.deleteUxid(product.getUxid());
                                    // The adapter row is removed directly instead of reloading, so
                                    // the rows below keep their positions and the paging offset
                                    // drops by one.
                                    productAdapter.delete(product.getUxid());
                                    productDataSource.close();

                                    DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
                                    discountDataSource.open();
                                    discountDataSource.deleteByProductUxid(product.getUxid());
                                    discountDataSource.close();

                                    PriceDataSource priceDataSource = new PriceDataSource(mContext);
                                    priceDataSource.open();
                                    priceDataSource.deleteByProductUxid(product.getUxid());
                                    priceDataSource.close();

                                }

                                @Override
                                public void onNo() {

                                }
                            });

                        } else {
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                        }

                        break;

                }

            }
        }).show();

    }

    /**
     * Tests only for the presence of the folder, not for readable data; the import's data source
     * reads whatever it finds.
     */
    private boolean manajemenTokoExists() {

        File rootFolder = Environment.getExternalStorageDirectory();
        File file = new File(rootFolder, "MANAJEMEN_TOKO");
        return file.exists();

    }

    /**
     * Imports products from MTProductDataSource. Each row becomes a BARANG Product (sale price =
     * retail price, uxid kept from the source) passed to importData, plus a "Grosir" Price holding
     * the source's second sale price. Stock is booked as a PLUS Cart entry. Because both depend on
     * the Grosir price not existing yet, running the import twice writes products again but adds
     * neither prices nor stock a second time.
     */
    private void importFromManajemenToko() {

        //MTProductList
        final LinkedList<MTProduct> listMTProduct = new LinkedList<>();
        MTProductDataSource mtProductDataSource = new MTProductDataSource(mContext);

        mtProductDataSource.open();
        // The source rows are read and the source closed before the three target data sources are
        // opened, so only the target stores are open during the loop.
        LinkedList<MTProduct> listAll = mtProductDataSource.listBarangAll();
        mtProductDataSource.close();

        listMTProduct.clear();
        listMTProduct.addAll(listAll);

        //Import

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        // The product, price and cart data sources stay open for the whole loop and are closed
        // together after it.
        productDataSource.open();

        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();

        for (int i = 0; i < listMTProduct.size(); i++) {

            MTProduct mtProduct = listMTProduct.get(i);

            Product product = new Product();
            // Keeping the source uxid lets a later import, and the existsByPriceName check below,
            // find the same product again.
            product.setUxid(mtProduct.getUxid());
            product.setCode(mtProduct.getCode());
            product.setCategoryName(mtProduct.getCategory());
            product.setType("BARANG");
            product.setName(mtProduct.getName());
            product.setDetail(mtProduct.getDetail());
            product.setUnit(mtProduct.getUnit());
            product.setBasePrice(mtProduct.getBasePrice());
            product.setSalePrice(mtProduct.getSalePriceRetail());
            productDataSource.importData(product);

            // The Price row copies the product's identity and both prices alongside its own name
            // and value, so it carries its own copy of the product details.
            Price price = new Price();
            price.setProductUxid(product.getUxid());
            price.setProductCode(product.getCode());
            price.setProductName(product.getName());
            price.setProductUnit(product.getUnit());
            price.setProductBasePrice(product.getBasePrice());
            price.setProductSalePrice(product.getSalePrice());

            price.setName("Grosir");
            price.setValue(mtProduct.getSalePriceGrosir());

            // Stock is only added when the wholesale price has not been imported before
            if (!priceDataSource.existsByPriceName(product.getUxid(), price.getName())) {
                priceDataSource.save(price);

                // Stock of zero or less creates no cart entry; the product and Grosir price are
                // still saved.
                if (mtProduct.getStock() > 0) {

                    // The PLUS entry records the imported stock as an addition made by the
                    // logged-in operator. When no login is stored, the operator fields come from
                    // the default LoginDetail.
                    Cart cart = new Cart();

                    cart.setType("PLUS");
                    cart.setOperatorUxid(loginDetail.getOperatorUxid());
                    cart.setOperatorUsername(loginDetail.getOperatorUsername());
                    cart.setOperatorRealname(loginDetail.getOperatorRealname());

                    cart.setProductType(product.getType());
                    cart.setProductUxid(product.getUxid());
                    cart.setProductName(product.getName());
                    cart.setProductCode(product.getCode());
                    cart.setProductUnit(product.getUnit());
                    cart.setProductWeight(product.getWeight());
                    cart.setProductBasePrice(product.getBasePrice());
                    cart.setProductSalePrice(product.getSalePrice());

                    // The amount is the source stock. The base and sale values below are derived
                    // by StringFunc.diKali from the product's base or sale price and that same
                    // stock.
                    cart.setAmount(mtProduct.getStock());

                    cart.setBaseValue(StringFunc.diKali(product.getBasePrice(), mtProduct.getStock()));
                    cart.setSaleValue(StringFunc.diKali(product.getSalePrice(), mtProduct.getStock()));

                    // All date fields are stamped from the current clock, so imported stock is
                    // dated to the moment of import.
                    cart.setDay(TimeFunc.getDay());
                    cart.setMonth(TimeFunc.getMonth());
                    cart.setYear(TimeFunc.getYear());
                    cart.setDate(TimeFunc.getDateTime());
                    cart.setTimestamp(TimeFunc.getTimestamp());

                    cart.setStatus("OK");

                    // addFast is used for each stock entry while the cart source is held open
                    // across the whole loop.
                    cartDataSource.addFast(cart);

                }
            }

        }

        cartDataSource.close();
        priceDataSource.close();
        productDataSource.close();

        // The refresh always uses productLoad, so after an import the list shows the first
        // unsearched page for the current category even if the search box holds text.
        productLoad();

        // The toast is shown after the loop whether or not any rows were imported; an empty source
        // gives the same message.
        Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();

    }

    private boolean posmobExists() {

        File rootFolder = Environment.getExternalStorageDirectory();
        File file = new File(rootFolder, "POSMOB");
        return file.exists();

    }

    /**
     * Same mapping and rules as importFromManajemenToko, reading PosmobProductDataSource.listAll,
     * which also returns MTProduct rows. A product's Grosir price and stock are added only on its
     * first import.
     */
    private void importFromPosmob() {

        //PosmobProductList
        final LinkedList<MTProduct> listPosmobProduct = new LinkedList<>();
        PosmobProductDataSource posmobProductDataSource = new PosmobProductDataSource(mContext);

        posmobProductDataSource.open();
        LinkedList<MTProduct> listAll = posmobProductDataSource.listAll();
        posmobProductDataSource.close();

        listPosmobProduct.clear();
        listPosmobProduct.addAll(listAll);

        //Import

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();

        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();

        // Each row becomes a BARANG product regardless of what it was in the source.
        for (int i = 0; i < listPosmobProduct.size(); i++) {

            MTProduct posmobProduct = listPosmobProduct.get(i);

            Product product = new Product();
            product.setUxid(posmobProduct.getUxid());
            product.setCode(posmobProduct.getCode());
            product.setCategoryName(posmobProduct.getCategory());
            product.setType("BARANG");
            product.setName(posmobProduct.getName());
            product.setDetail(posmobProduct.getDetail());
            product.setUnit(posmobProduct.getUnit());
            product.setBasePrice(posmobProduct.getBasePrice());
            product.setSalePrice(posmobProduct.getSalePriceRetail());
            productDataSource.importData(product);

            Price price = new Price();
            price.setProductUxid(product.getUxid());
            price.setProductCode(product.getCode());
            price.setProductName(product.getName());
            price.setProductUnit(product.getUnit());
            price.setProductBasePrice(product.getBasePrice());
            price.setProductSalePrice(product.getSalePrice());

            price.setName("Grosir");
            price.setValue(posmobProduct.getSalePriceGrosir());

            // Stock is only added when the wholesale price has not been imported before
            if (!priceDataSource.existsByPriceName(product.getUxid(), price.getName())) {
                priceDataSource.save(price);

                if (posmobProduct.getStock() > 0) {

                    Cart cart = new Cart();

                    cart.setType("PLUS");
                    cart.setOperatorUxid(loginDetail.getOperatorUxid());
                    cart.setOperatorUsername(loginDetail.getOperatorUsername());
                    cart.setOperatorRealname(loginDetail.getOperatorRealname());

                    cart.setProductType(product.getType());
                    cart.setProductUxid(product.getUxid());
                    cart.setProductName(product.getName());
                    cart.setProductCode(product.getCode());
                    cart.setProductUnit(product.getUnit());
                    cart.setProductWeight(product.getWeight());
                    cart.setProductBasePrice(product.getBasePrice());
                    cart.setProductSalePrice(product.getSalePrice());

                    cart.setAmount(posmobProduct.getStock());

                    cart.setBaseValue(StringFunc.diKali(product.getBasePrice(), posmobProduct.getStock()));
                    cart.setSaleValue(StringFunc.diKali(product.getSalePrice(), posmobProduct.getStock()));

                    cart.setDay(TimeFunc.getDay());
                    cart.setMonth(TimeFunc.getMonth());
                    cart.setYear(TimeFunc.getYear());
                    cart.setDate(TimeFunc.getDateTime());
                    cart.setTimestamp(TimeFunc.getTimestamp());

                    cart.setStatus("OK");

                    cartDataSource.addFast(cart);

                }
            }

        }

        cartDataSource.close();
        priceDataSource.close();
        productDataSource.close();

        productLoad();

        Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();

    }

    private boolean nunaExists() {

        File rootFolder = Environment.getExternalStorageDirectory();
        File file = new File(rootFolder, "NUNA_CASHIER");
        return file.exists();

    }

    /**
     * Same mapping and rules as importFromManajemenToko, reading NunaProductDataSource.listAll
     * into MTProduct rows. Stock and the Grosir price are added only when that price is missing
     * for the product.
     */
    private void importFromNuna() {

        //NunaProductList
        final LinkedList<MTProduct> listNunaProduct = new LinkedList<>();
        NunaProductDataSource nunaProductDataSource = new NunaProductDataSource(mContext);

        nunaProductDataSource.open();
        LinkedList<MTProduct> listAll = nunaProductDataSource.listAll();
        nunaProductDataSource.close();

        listNunaProduct.clear();
        listNunaProduct.addAll(listAll);

        //Import

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();

        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();

        // Every source row is passed to importData, including rows skipped by the price check
        // below.
        for (int i = 0; i < listNunaProduct.size(); i++) {

            MTProduct nunaProduct = listNunaProduct.get(i);

            Product product = new Product();
            product.setUxid(nunaProduct.getUxid());
            product.setCode(nunaProduct.getCode());
            product.setCategoryName(nunaProduct.getCategory());
            product.setType("BARANG");
            product.setName(nunaProduct.getName());
            product.setDetail(nunaProduct.getDetail());
            product.setUnit(nunaProduct.getUnit());
            product.setBasePrice(nunaProduct.getBasePrice());
            product.setSalePrice(nunaProduct.getSalePriceRetail());
            productDataSource.importData(product);

            Price price = new Price();
            price.setProductUxid(product.getUxid());
            price.setProductCode(product.getCode());
            price.setProductName(product.getName());
            price.setProductUnit(product.getUnit());
            price.setProductBasePrice(product.getBasePrice());
            price.setProductSalePrice(product.getSalePrice());

            price.setName("Grosir");
            price.setValue(nunaProduct.getSalePriceGrosir());

            // Stock is only added when the wholesale price has not been imported before
            if (!priceDataSource.existsByPriceName(product.getUxid(), price.getName())) {
                priceDataSource.save(price);

                if (nunaProduct.getStock() > 0) {

                    Cart cart = new Cart();

                    cart.setType("PLUS");
                    cart.setOperatorUxid(loginDetail.getOperatorUxid());
                    cart.setOperatorUsername(loginDetail.getOperatorUsername());
                    cart.setOperatorRealname(loginDetail.getOperatorRealname());

                    cart.setProductType(product.getType());
                    cart.setProductUxid(product.getUxid());
                    cart.setProductName(product.getName());
                    cart.setProductCode(product.getCode());
                    cart.setProductUnit(product.getUnit());
                    cart.setProductWeight(product.getWeight());
                    cart.setProductBasePrice(product.getBasePrice());
                    cart.setProductSalePrice(product.getSalePrice());

                    cart.setAmount(nunaProduct.getStock());

                    cart.setBaseValue(StringFunc.diKali(product.getBasePrice(), nunaProduct.getStock()));
                    cart.setSaleValue(StringFunc.diKali(product.getSalePrice(), nunaProduct.getStock()));

                    cart.setDay(TimeFunc.getDay());
                    cart.setMonth(TimeFunc.getMonth());
                    cart.setYear(TimeFunc.getYear());
                    cart.setDate(TimeFunc.getDateTime());
                    cart.setTimestamp(TimeFunc.getTimestamp());

                    cart.setStatus("OK");

                    cartDataSource.addFast(cart);

                }
            }

        }

        cartDataSource.close();
        priceDataSource.close();
        productDataSource.close();

        productLoad();

        Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();

    }

    /**
     * This entry in the add menu depends on a folder whose name differs from the menu label; only
     * that folder's presence is tested.
     */
    private boolean kasirTokoExists() {

        File rootFolder = Environment.getExternalStorageDirectory();
        File file = new File(rootFolder, "CASHIERPLUS");
        return file.exists();

    }

    /**
     * Same mapping and rules as importFromManajemenToko, reading
     * KTProductDataSource.listBarangAll. Repeated runs update products but do not add stock again
     * once the Grosir price exists.
     */
    private void importFromKasirToko() {

        //KTProductList
        final LinkedList<MTProduct> listKTProduct = new LinkedList<>();
        KTProductDataSource ktProductDataSource = new KTProductDataSource(mContext);

        ktProductDataSource.open();
        LinkedList<MTProduct> listAll = ktProductDataSource.listBarangAll();
        ktProductDataSource.close();

        listKTProduct.clear();
        listKTProduct.addAll(listAll);

        //Import

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();

        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();

        // Each row yields one importData call, at most one Price save and at most one PLUS Cart
        // entry.
        for (int i = 0; i < listKTProduct.size(); i++) {

            MTProduct ktProduct = listKTProduct.get(i);

            Product product = new Product();
            product.setUxid(ktProduct.getUxid());
            product.setCode(ktProduct.getCode());
            product.setCategoryName(ktProduct.getCategory());
            product.setType("BARANG");
            product.setName(ktProduct.getName());
            product.setDetail(ktProduct.getDetail());
            product.setUnit(ktProduct.getUnit());
            product.setBasePrice(ktProduct.getBasePrice());
            product.setSalePrice(ktProduct.getSalePriceRetail());
            productDataSource.importData(product);

            Price price = new Price();
            price.setProductUxid(product.getUxid());
            price.setProductCode(product.getCode());
            price.setProductName(product.getName());
            price.setProductUnit(product.getUnit());
            price.setProductBasePrice(product.getBasePrice());
            price.setProductSalePrice(product.getSalePrice());

            price.setName("Grosir");
            price.setValue(ktProduct.getSalePriceGrosir());

            // Stock is only added when the wholesale price has not been imported before
            if (!priceDataSource.existsByPriceName(product.getUxid(), price.getName())) {
                priceDataSource.save(price);

                if (ktProduct.getStock() > 0) {

                    Cart cart = new Cart();

                    cart.setType("PLUS");
                    cart.setOperatorUxid(loginDetail.getOperatorUxid());
                    cart.setOperatorUsername(loginDetail.getOperatorUsername());
                    cart.setOperatorRealname(loginDetail.getOperatorRealname());

                    cart.setProductType(product.getType());
                    cart.setProductUxid(product.getUxid());
                    cart.setProductName(product.getName());
                    cart.setProductCode(product.getCode());
                    cart.setProductUnit(product.getUnit());
                    cart.setProductWeight(product.getWeight());
                    cart.setProductBasePrice(product.getBasePrice());
                    cart.setProductSalePrice(product.getSalePrice());

                    cart.setAmount(ktProduct.getStock());

                    cart.setBaseValue(StringFunc.diKali(product.getBasePrice(), ktProduct.getStock()));
                    cart.setSaleValue(StringFunc.diKali(product.getSalePrice(), ktProduct.getStock()));

                    cart.setDay(TimeFunc.getDay());
                    cart.setMonth(TimeFunc.getMonth());
                    cart.setYear(TimeFunc.getYear());
                    cart.setDate(TimeFunc.getDateTime());
                    cart.setTimestamp(TimeFunc.getTimestamp());

                    cart.setStatus("OK");

                    cartDataSource.addFast(cart);

                }
            }

        }

        cartDataSource.close();
        priceDataSource.close();
        productDataSource.close();

        productLoad();

        Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();

    }

    /**
     * Decides whether the import menu entry for importFromMD is shown, based only on this folder
     * being present.
     */
    private boolean mdExists() {

        File rootFolder = Environment.getExternalStorageDirectory();
        File file = new File(rootFolder, "PointOfSale");
        return file.exists();

    }

    /**
     * Imports from ManajemenDagang. Its rows are already Product objects and are passed to
     * importData, so their own type is kept. No "Grosir" price is created here, and no
     * PriceDataSource is opened.
     */
    private void importFromMD() {

        //MDProductList
        final LinkedList<Product> listMDProduct = new LinkedList<>();
        // Unlike the other imports, the source already returns Product objects, so category, type
        // and prices come through as the source holds them.
        MDProductDataSource mdProductDataSource = new MDProductDataSource(mContext);

        mdProductDataSource.open();
        LinkedList<Product> listAll = mdProductDataSource.listAll();
        mdProductDataSource.close();

        listMDProduct.clear();
        listMDProduct.addAll(listAll);

        //Import

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();

        // Only the product and cart stores are opened, because this import writes no price rows.
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();

        for (int i = 0; i < listMDProduct.size(); i++) {

            Product product = listMDProduct.get(i);

            // Asked before importData writes it. A new product comes in without stock, which
            // its PLUS entry below then adds.
            boolean isNew = !productDataSource.existsByUxid(product.getUxid());
            // The stock is saved to a local, zeroed for importData, then put back because the cart
            // fields below read getStockAmount. For example, a new product with stock 7 is stored
            // with 0, then gets a PLUS entry of 7.
            double stockAmount = product.getStockAmount();
            product.setStockAmount(0);
            productDataSource.importData(product);
            product.setStockAmount(stockAmount);

            // Products that already existed get no cart entry, so re-running the import does not
            // add their stock again.
            if (isNew) {

                // Zero or negative stock on a new product creates no entry.
                if (product.getStockAmount() > 0) {

                    Cart cart = new Cart();

                    cart.setType("PLUS");
                    cart.setOperatorUxid(loginDetail.getOperatorUxid());
                    cart.setOperatorUsername(loginDetail.getOperatorUsername());
                    cart.setOperatorRealname(loginDetail.getOperatorRealname());

                    cart.setProductType(product.getType());
                    cart.setProductUxid(product.getUxid());
                    cart.setProductName(product.getName());
                    cart.setProductCode(product.getCode());
                    cart.setProductUnit(product.getUnit());
                    cart.setProductWeight(product.getWeight());
                    cart.setProductBasePrice(product.getBasePrice());
                    cart.setProductSalePrice(product.getSalePrice());

                    cart.setAmount(product.getStockAmount());

                    cart.setBaseValue(StringFunc.diKali(product.getBasePrice(), product.getStockAmount()));
                    cart.setSaleValue(StringFunc.diKali(product.getSalePrice(), product.getStockAmount()));

                    cart.setDay(TimeFunc.getDay());
                    cart.setMonth(TimeFunc.getMonth());
                    cart.setYear(TimeFunc.getYear());
                    cart.setDate(TimeFunc.getDateTime());
                    cart.setTimestamp(TimeFunc.getTimestamp());

                    cart.setStatus("OK");

                    cartDataSource.addFast(cart);

                }

            }

        }

        cartDataSource.close();
        productDataSource.close();

        productLoad();

        Toast.makeText(mContext, "Import data selesai", Toast.LENGTH_LONG).show();

    }

    /**
     * Writes the export to KasirToko/excel/DATA_PRODUK_<date>.xls. On success it shows the
     * absolute path and tries to open the file with a viewer. On Android O and later the file is
     * passed as a FileProvider content URI with read permission; earlier versions get a plain file
     * URI. A missing viewer is caught and ignored, leaving only the toast.
     */
    private void createExcel() {

        // The file name is built from TimeFunc.getDateForFileName. A second export that yields the
        // same date text reuses the same name, and FileOutputStream then overwrites the earlier
        // file.
        final String fileName = "DATA_PRODUK" + "_" + TimeFunc.getDateForFileName() + ".xls";
        File dir;
        AppDir appDir = new AppDir("KasirToko");

        // Check whether Folder is Exists or Not
        if (!appDir.rootDir().exists()) {
            // The root folder is created first because File.mkdir creates only the last path
            // element and fails when its parent is missing.
            appDir.rootDir().mkdir();
        }

        // Both branches end with dir pointing at the excel folder; the only difference is whether
        // mkdir is called first.
        if (!appDir.dir("excel").exists()) {
            appDir.dir("excel").mkdir();
            dir = appDir.dir("excel");
        } else {
            dir = appDir.dir("excel");
        }

        File file = new File(dir, fileName);

        // When saveExcel returns false, nothing is shown to the user; the failure is only logged
        // inside saveExcel.
        if (saveExcel(file)) {
            Toast.makeText(mContext, "File excel telah disimpan ke " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The authority must equal packageName + ".provider"; FileProvider.getUriForFile
                // throws IllegalArgumentException when no provider is declared for that authority
                // or the file lies outside its configured paths.
                Uri photoURI = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The read grant lets the receiving app open the content URI, which it could not
                // access otherwise.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(photoURI, "application/vnd.ms-excel");
                try {
                    // This branch starts the viewer through the context, while the other branch
                    // uses the fragment's startActivity.
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {

                }

            } else {

                Uri path = Uri.fromFile(file);
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pdfIntent.setDataAndType(path, "application/vnd.ms-excel");

                try {
                    startActivity(pdfIntent);
                } catch (ActivityNotFoundException e) {

                }

            }

        }

    }

    private void emailExcel() {

        LoginDetail loginDetail = new LoginDetail();
        String json = new AppSettings(mContext).getString("login_detail", "false");
        if (!json.equals("false")) {
            loginDetail = new LoginDetail(json);
        }

        final String fileName = "DATA_PRODUK" + "_" + TimeFunc.getDateForFileName() + ".xls";
        File dir;
        AppDir appDir = new AppDir("KasirToko");

        // Check whether Folder is Exists or Not
        if (!appDir.rootDir().exists()) {
            appDir.rootDir().mkdir();
        }

        // Same folder handling as createExcel: the root is ensured first, then the excel
        // subfolder.
        if (!appDir.dir("excel").exists()) {
            appDir.dir("excel").mkdir();
            dir = appDir.dir("excel");
        } else {
            dir = appDir.dir("excel");
        }

        File file = new File(dir, fileName);

        if (saveExcel(file)) {

            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("vnd.android.cursor.dir/email");
            // With no stored login, the recipient is whatever getStoreEmail returns on a default
            // LoginDetail.
            String to[] = {loginDetail.getStoreEmail()};
            email.putExtra(Intent.EXTRA_EMAIL, to);

            email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
            // The subject repeats the file name prefix and date without the .xls extension.
            email.putExtra(Intent.EXTRA_SUBJECT, "DATA_PRODUK" + "_" + TimeFunc.getDateForFileName());
            email.putExtra(Intent.EXTRA_TEXT, "Detail data ada pada attachment");

            // The chooser lets the user pick any app that accepts the intent, not only email apps.
            startActivity(Intent.createChooser(email, "Kirim email..."));

        }

    }

    /**
     * Builds a single-sheet HSSF workbook in memory and writes it to file. It returns true only
     * when the write completes; any exception is logged and gives false. The sheet has a merged
     * title row, a merged date row, a header row, then one row per product from markupListAll with
     * the columns NO, ID, KODE, NAMA PRODUK, SATUAN and HARGA.
     */
    private boolean saveExcel(File file) {

        Workbook wb = new HSSFWorkbook();

        // Three header styles: filled, centred, and filled plus centred. The fill colour index is
        // passed to POI as a short.
        CellStyle cellFillStyle, cellAlignCenter, cellAlignCenterFill;
        cellFillStyle = wb.createCellStyle();
        cellFillStyle.setFillForegroundColor((short) 50);
        cellFillStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cellFillStyle.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);

        cellAlignCenter = wb.createCellStyle();
        cellAlignCenter.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cellAlignCenter.setAlignment(CellStyle.ALIGN_CENTER);

        cellAlignCenterFill = wb.createCellStyle();
        cellAlignCenterFill.setFillForegroundColor((short) 50);
        cellAlignCenterFill.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cellAlignCenterFill.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cellAlignCenterFill.setAlignment(CellStyle.ALIGN_CENTER);

        Sheet sheet1;

        sheet1 = wb.createSheet("DATA PRODUK");

        // rowMargin is the index of the next row to create. It is 0 for the title, 1 for the date,
        // 2 for the header, and 3 for the first product row.
        int rowMargin = 0;

        Row row;
        Cell cell;

        row = sheet1.createRow(rowMargin);
        cell = row.createCell(0);
        cell.setCellValue("DATA PRODUK");
        cell.setCellStyle(cellAlignCenter);
        // The merge spans columns 0 to 5, the same six columns as the table, so the centred title
        // sits across the full width.
        sheet1.addMergedRegion(new CellRangeAddress(rowMargin, rowMargin, 0, 5));
        rowMargin++;

        row = sheet1.createRow(rowMargin);
        cell = row.createCell(0);
        cell.setCellValue("Tanggal "+TimeFunc.getDate());
        cell.setCellStyle(cellAlignCenter);
        sheet1.addMergedRegion(new CellRangeAddress(rowMargin, rowMargin, 0, 5));
        rowMargin++;

        // NO and SATUAN use the centred fill style; the other headers use the left-aligned fill
        // style, matching the alignment of their data cells.
        row = sheet1.createRow(rowMargin);
        cell = row.createCell(0);
        cell.setCellValue("NO");
        cell.setCellStyle(cellAlignCenterFill);

        cell = row.createCell(1);
        cell.setCellValue("ID");
        cell.setCellStyle(cellFillStyle);

        cell = row.createCell(2);
        cell.setCellValue("KODE");
        cell.setCellStyle(cellFillStyle);

        cell = row.createCell(3);
        cell.setCellValue("NAMA PRODUK");
        cell.setCellStyle(cellFillStyle);

        cell = row.createCell(4);
        cell.setCellValue("SATUAN");
        cell.setCellStyle(cellAlignCenterFill);

        cell = row.createCell(5);
        cell.setCellValue("HARGA");
        cell.setCellStyle(cellFillStyle);
        rowMargin++;

        int colNumber;

        // cellStyle1 is a default style used for text and price cells; cellStyle2 centres the NO
        // and SATUAN cells.
        CellStyle cellStyle1;
        cellStyle1 = wb.createCellStyle();

        CellStyle cellStyle2;
        cellStyle2 = wb.createCellStyle();
        cellStyle2.setAlignment(CellStyle.ALIGN_CENTER);

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        // Unlike the screen's paged queries, this reads every product in one call and ignores the
        // category and search filters.
        LinkedList<Product> listProduct = productDataSource.markupListAll();

        for (int i = 0; i < listProduct.size(); i++) {

            Product product = listProduct.get(i);

            row = sheet1.createRow(rowMargin);

            // colNumber restarts at 0 for each product row, and each cell below advances it by
            // one, giving columns 0 to 5.
            colNumber = 0;

            cell = row.createCell(colNumber);
            // NO is the 1-based position in the exported list, not a stored value: the first
            // product (i = 0) gets 1 and lands in row index 3.
            cell.setCellValue(i+1);
            cell.setCellStyle(cellStyle2);

            colNumber++;

            cell = row.createCell(colNumber);
            cell.setCellValue(product.getUxid());
            cell.setCellStyle(cellStyle1);

            colNumber++;

            cell = row.createCell(colNumber);
            cell.setCellValue(product.getCode());
            cell.setCellStyle(cellStyle1);

            colNumber++;

            cell = row.createCell(colNumber);
            cell.setCellValue(product.getName());
            cell.setCellStyle(cellStyle1);

            colNumber++;

            cell = row.createCell(colNumber);
            cell.setCellValue(product.getUnit());
            cell.setCellStyle(cellStyle2);

            colNumber++;

            cell = row.createCell(colNumber);
            // HARGA is the sale price; the base price is not exported.
            cell.setCellValue(product.getSalePrice());
            cell.setCellStyle(cellStyle1);

            rowMargin++;

        }

        // The data source is closed only after every row has been written.
        productDataSource.close();

        // Widths are set for columns 0 to 5 in POI's units of 1/256 of a character width, with the
        // name column widest.
        int i = 0;

        sheet1.setColumnWidth(i,2500); i++;
        sheet1.setColumnWidth(i,7500); i++;
        sheet1.setColumnWidth(i,7500); i++;
        sheet1.setColumnWidth(i,10000); i++;
        sheet1.setColumnWidth(i,5000); i++;
        sheet1.setColumnWidth(i,7500);

        FileOutputStream os = null;

        try {
            // The stream is opened only now, so a failure while building the sheet in memory never
            // creates or truncates the file.
            os = new FileOutputStream(file);
            wb.write(os);
            Log.w("FileUtils", "Writing file" + file.getName());
            // Returning from inside try still runs the finally block, so the stream is closed on
            // success as well.
            return true;
        } catch (IOException e) {
            Log.w("FileUtils", "Error writing " + file.getName(), e);
        } catch (Exception e) {
            Log.w("FileUtils", "Failed to save file", e);
        } finally {

            // Closing errors are swallowed so they cannot replace the method's result; os stays
            // null if the FileOutputStream constructor failed.
            try {
                if (null != os)
                    os.close();
            } catch (Exception ex) {
            }

        }
        // Reached only when one of the catch blocks ran, meaning the file may be missing or
        // incomplete.
        return false;

    }

}
