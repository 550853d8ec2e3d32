/*
 * Shows a paged list of product stock, filtered by category and by a search term that is typed or
 * read from a barcode, and exports the full stock list to an .xls sheet that it opens or emails.
 * The fields mCategoryName and searchText hold the current filter. productLoad and productSearch
 * clear the adapter and fetch the first page from offset 0, while productOlder and
 * productSearchOlder, run on downward scrolling, append the next page using the adapter's row
 * count as the offset. Tapping a BARANG product opens a bottom sheet to add or remove stock or to
 * view its history, and a history entry can swap in a transaction fragment. Both export actions
 * ask for confirmation first, then go through saveExcel, which reads every product from
 * ProductDataSource and writes the workbook into the app's excel folder.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.norritec.app.portable.kasirtoko.adapter.StockAdapter;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.CategoryForm;
import com.norritec.app.portable.kasirtoko.main.controller.CategoryPickModal;
import com.norritec.app.portable.kasirtoko.main.controller.StockForm;
import com.norritec.app.portable.kasirtoko.main.controller.StockHistoryPage;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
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

/**
 * Must be hosted by PosActivity, because onCreateView casts the activity to it and any other host
 * throws ClassCastException. One StockAdapter serves the whole view, and loads, searches and stock
 * edits all write their results into it.
 */
public class FragmentStock extends Fragment {

    /**
     * Assigned from getActivity() in both onCreate and onCreateView. Every data source, dialog and
     * scanner created in this fragment is built with it.
     */
    Context mContext;
    ProgressView progressView;
    StockAdapter stockAdapter;

    /**
     * The four loaders filter on mCategoryName, not mCategoryUxid. An empty name means no category
     * filter; any other value is passed to the ByCategory queries.
     */
    String mCategoryUxid = "";
    String mCategoryName = "";
    /**
     * Holds the trimmed search box text, updated on every change, or the raw value after a barcode
     * scan. When it is empty, scrolling pages through the plain list instead of search results.
     */
    String searchText = "";

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        this.mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not invoked, so the export and
        // share items would not be added to the action bar.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_share, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each export only runs after the user answers yes; a no answer does nothing. The method
        // returns true for any item id, including ids not matched by the switch.
        switch (item.getItemId()) {
            case R.id.menu_excel:
                Confirm confirm = new Confirm(mContext);
                confirm.open("Export data ke excel?", new Confirm.OnConfirm() {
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
                Confirm confirmMail = new Confirm(mContext);
                confirmMail.open("Kirim data via email?", new Confirm.OnConfirm() {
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
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken from the host again each time the view is built, because the listeners below
        // capture it.
        mContext = getActivity();
        ((PosActivity) getActivity()).setActionBarTitle("Data Stok");

        View rootView = inflater.inflate(R.layout.f_fragment_stock, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        // Every branch of the picker stores the chosen category and calls productLoad. That load
        // restarts from offset 0 and ignores searchText, so a term already in the search box is
        // not applied again until the text changes.
        final Button buttonCategory = (Button) rootView.findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CategoryPickModal categoryPick = new CategoryPickModal(mContext);
                categoryPick.open(new CategoryPickModal.OnPick() {
                    @Override
                    public void onClick(Category category) {
                        buttonCategory.setText(category.getName());

                        mCategoryUxid = category.getUxid();
                        mCategoryName = category.getName();

                        productLoad();
                    }

                    @Override
                    public void onNew() {
                        // A newly created category is selected at once, just as if it had been
                        // picked from the list.
                        CategoryForm categoryForm = new CategoryForm(mContext);
                        categoryForm.add(new CategoryForm.OnCategory() {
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
                        // Cancel returns to the unfiltered list. Setting mCategoryName to empty
                        // makes the loaders skip the ByCategory queries.
                        buttonCategory.setText("SEMUA PRODUK");
                        mCategoryUxid = "ALL_PRODUCT";
                        mCategoryName = "";

                        productLoad();
                    }
                });
            }
        });

        final EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The trimmed text is stored here, and afterTextChanged, which runs after this
                // callback, reads it.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

                // A query made only of spaces trims to empty and reloads the full list instead of
                // searching. Each edit runs a new synchronous query that clears the adapter first.
                if (!TextUtils.isEmpty(searchText)) {
                    productSearch(searchText);
                } else {
                    productLoad();
                }
            }
        });

        ImageButton buttonBarcode = (ImageButton) rootView.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BarcodeScanner scanner = new BarcodeScanner(mContext);
                scanner.open("FragmentStock", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(String scanResult) {

                        // The scanned value is used untrimmed, unlike typed text. The search runs
                        // right after the box is filled, so the list matches the scanned code.
                        searchText = scanResult;

                        edtSearch.setText(searchText);
                        productSearch(searchText);
                    }
                });
            }
        });


        // Paging is driven by scrolling alone; no explicit page size is set in this fragment.
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {

                // Fetches the next page for whichever mode is active: the plain or category list
                // when searchText is empty, otherwise the search results. Scrolling up does
                // nothing.
                if (TextUtils.isEmpty(searchText)) {
                    productOlder();
                } else {
                    productSearchOlder(searchText);
                }
            }
        });

        // Starts empty. Its first rows come from the delayed productLoad below.
        stockAdapter = new StockAdapter(mContext, R.layout.a_stock_adapter, new LinkedList<Product>());
        listView.setAdapter(stockAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Product product = stockAdapter.getItem(i);
                // Only products of type BARANG open the stock options; taps on other types are
                // ignored. getType() must not return null here, or equals throws.
                if (product.getType().equals("BARANG")) {
                    option(product);
                }
            }
        });

        // The first load is posted 200 ms later on the Looper of the thread running onCreateView,
        // so it runs after this method has returned and still on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                productLoad();
            }
        }, 200);

        return rootView;
    }

    /**
     * Reloads the first page from offset 0 for the current category, without the search term.
     * Because clear() runs first, the exists check only matters when one page returns the same
     * uxid twice; in that case the later row goes to update instead of add.
     */
    private void productLoad() {
        stockAdapter.clear();

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();

        LinkedList<Product> listProduct = new LinkedList<Product>();
        if (!TextUtils.isEmpty(mCategoryName)) {
            listProduct = productDataSource.listBarangPartByCategory(mCategoryName, 0);
        } else {
            listProduct = productDataSource.listBarangPart(0);
        }
        productDataSource.close();

        for (int i = 0; i < listProduct.size(); i++) {
            Product product = listProduct.get(i);

            if (stockAdapter.exists(product.getUxid())) {
                stockAdapter.update(product);
            } else {
                stockAdapter.add(product);
            }
        }
    }

    /**
     * Appends the next page, using the number of rows already in the adapter as the offset. For
     * example, with 20 products shown the query starts at 20. A returned row whose uxid is already
     * listed goes to update rather than add, so an overlapping page does not insert it twice.
     */
    private void productOlder() {

        int index = stockAdapter.getCount();

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();

        LinkedList<Product> listProduct = new LinkedList<Product>();
        if (!TextUtils.isEmpty(mCategoryName)) {
            listProduct = productDataSource.listBarangPartByCategory(mCategoryName, index);
        } else {
            listProduct = productDataSource.listBarangPart(index);
        }
        productDataSource.close();

        for (int i = 0; i < listProduct.size(); i++) {
            Product product = listProduct.get(i);

            if (stockAdapter.exists(product.getUxid())) {
                stockAdapter.update(product);
            } else {
                stockAdapter.add(product);
            }
        }
    }

    /**
     * Works like productLoad, but filters by searchString, and also by category when mCategoryName
     * is set. It starts again from offset 0.
     */
    private void productSearch(String searchString) {
        stockAdapter.clear();

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();

        LinkedList<Product> listProduct = new LinkedList<Product>();
        if (!TextUtils.isEmpty(mCategoryName)) {
            listProduct = productDataSource.searchBarangPartByCategory(mCategoryName, searchString, 0);
        } else {
            listProduct = productDataSource.searchBarangPart(searchString, 0);
        }
        productDataSource.close();

        for (int i = 0; i < listProduct.size(); i++) {
            Product product = listProduct.get(i);

            if (stockAdapter.exists(product.getUxid())) {
                stockAdapter.update(product);
            } else {
                stockAdapter.add(product);
            }
        }
    }

    /**
     * The search counterpart of productOlder, with the adapter count as the offset. The caller
     * passes the current searchText, the same term that productSearch used to fill the list, so
     * the offset counts rows of the same result.
     */
    private void productSearchOlder(String searchString) {

        int index = stockAdapter.getCount();

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();

        LinkedList<Product> listProduct = new LinkedList<Product>();
        if (!TextUtils.isEmpty(mCategoryName)) {
            listProduct = productDataSource.searchBarangPartByCategory(mCategoryName, searchString, index);
        } else {
            listProduct = productDataSource.searchBarangPart(searchString, index);
        }
        productDataSource.close();

        for (int i = 0; i < listProduct.size(); i++) {
            Product product = listProduct.get(i);

            if (stockAdapter.exists(product.getUxid())) {
                stockAdapter.update(product);
            } else {
                stockAdapter.add(product);
            }
        }
    }

    /**
     * Opens a bottom sheet titled with the product name and filled from sheet_product_stock. The
     * listener's int is the clicked item's id, which the switch matches against R.id values.
     */
    private void option(final Product product) {

        Activity activity = getActivity();
        BottomSheet.Builder builder = new BottomSheet.Builder(activity).title(product.getName()).sheet(R.menu.sheet_product_stock).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case R.id.plus:
                        // Plus and minus check the type again, so they only act on BARANG
                        // products. The product that StockForm returns is passed to
                        // stockAdapter.update so its row shows the new values.
                        if (product.getType().equals("BARANG")) {
                            StockForm stockForm = new StockForm(mContext);
                            stockForm.plus(product, new StockForm.OnStock() {
                                @Override
                                public void onFinish(Product product) {

                                    stockAdapter.update(product);

                                }
                            });
                        }
                        break;
                    case R.id.minus:
                        if (product.getType().equals("BARANG")) {
                            StockForm stockForm = new StockForm(mContext);
                            stockForm.minus(product, new StockForm.OnStock() {
                                @Override
                                public void onFinish(Product product) {
                                    stockAdapter.update(product);
                                }
                            });
                        }
                        break;
                    // History has no type check and opens for any product that reaches this sheet.
                    case R.id.history:
                        StockHistoryPage stockHistoryPage = new StockHistoryPage(mContext);
                        stockHistoryPage.open(product, new StockHistoryPage.OnHistory() {
                            @Override
                            public void onClick(String type, String datauxid) {

                                // The history entry's type chooses which transaction fragment
                                // opens for datauxid, replacing the content of R.id.content. Any
                                // type other than these four leaves the transaction begun but
                                // never committed, so the screen stays unchanged.
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                if (type.equals("SELL")) {
                                    transaction.replace(R.id.content, new FragmentTransactionSell().open(datauxid)).commit();
                                }

                                if (type.equals("RSELL")) {
                                    transaction.replace(R.id.content, new FragmentTransactionRsell().open(datauxid)).commit();
                                }

                                if (type.equals("BUY")) {
                                    transaction.replace(R.id.content, new FragmentTransactionBuy().open(datauxid)).commit();
                                }

                                if (type.equals("RBUY")) {
                                    transaction.replace(R.id.content, new FragmentTransactionRbuy().open(datauxid)).commit();
                                }
                            }

                            @Override
                            public void onDelete(Product product) {
                                stockAdapter.update(product);
                            }
                        });
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Saves the stock report and tries to open it in a spreadsheet viewer. Exports with the same
     * getDateForFileName() value share a file name, and the later one replaces the earlier file.
     */
    private void createExcel() {
        // The file name is built from getDateForFileName(), so two exports that return the same
        // value write to the same path. Folders are created one level at a time, the KasirToko
        // root and then its excel subfolder. mkdir results are not checked; if the folder is still
        // missing, saveExcel returns false and no toast appears.
        String fileName = "LAPORAN_STOK_" + TimeFunc.getDateForFileName() + ".xls";
        AppDir appDir = new AppDir("KasirToko");

        if (!appDir.rootDir().exists()) {
            appDir.rootDir().mkdir();
        }

        if (!appDir.dir("excel").exists()) {
            appDir.dir("excel").mkdir();
        }
        File path = appDir.dir("excel");
        final File file = new File(path, fileName);

        // Nothing is shown when saving fails. The toast and the viewer launch happen only after a
        // successful write.
        boolean save = saveExcel(file);
        if (save) {
            Toast.makeText(mContext, "File excel telah disimpan ke " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

            if (Build.VERSION.SDK_INT >= 26) {
                Uri outputFileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                Intent excel = new Intent(Intent.ACTION_VIEW);
                excel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                excel.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                excel.setDataAndType(outputFileUri, "application/vnd.ms-excel");
                try {
                    mContext.startActivity(excel);
                } catch (ActivityNotFoundException e) { // couldn't find activity for view intent
                }
            } else {
                Uri outputFileUri = Uri.fromFile(file);
                Intent excel = new Intent(Intent.ACTION_VIEW);
                excel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                excel.setDataAndType(outputFileUri, "application/vnd.ms-excel");
                try {
                    startActivity(excel);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    /**
     * Writes the same report, under the same kind of file name as createExcel, then offers it by
     * email addressed to the store.
     */
    private void emailExcel() {
        LoginDetail loginDetail = new LoginDetail(); // default when none is stored
        AppSettings appSettings = new AppSettings(mContext);

        // The login detail is stored as a string under login_detail. The text false marks that
        // none has been saved, which keeps the default LoginDetail and whatever store email it
        // reports.
        String loginDetailString = appSettings.getString("login_detail", "false");
        if (!loginDetailString.equals("false")) {
            loginDetail = new LoginDetail(loginDetailString);
        }

        String fileName = "LAPORAN_STOK_" + TimeFunc.getDateForFileName() + ".xls";
        AppDir appDir = new AppDir("KasirToko");

        if (!appDir.rootDir().exists()) {
            appDir.rootDir().mkdir();
        }

        if (!appDir.dir("excel").exists()) {
            appDir.dir("excel").mkdir();
        }
        File path = appDir.dir("excel");
        final File file = new File(path, fileName);

        boolean save = saveExcel(file);
        if (save) {

            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("vnd.android.cursor.dir/email");

            email.putExtra(Intent.EXTRA_EMAIL, new String[]{loginDetail.getStoreEmail()});

            Uri outputFileUri = Uri.parse("file://" + file.getAbsolutePath());
            email.putExtra(Intent.EXTRA_STREAM, outputFileUri);

            // The subject is the file name without .xls. getDateForFileName is called a second
            // time here, so the subject can differ from the file name if that value changes
            // between the two calls.
            String title = "LAPORAN_STOK_" + TimeFunc.getDateForFileName();
            email.putExtra(Intent.EXTRA_SUBJECT, title);
            email.putExtra(Intent.EXTRA_TEXT, "Detail laporan ada pada attachment");

            // The user picks the sending app from a chooser. Nothing runs if saving failed.
            startActivity(Intent.createChooser(email, "Kirim email..."));
        }
    }

    /**
     * Builds the whole workbook in memory, then writes it in one go. It returns true only once
     * wb.write has finished and false after any exception, and the finally block closes the stream
     * in both cases.
     */
    private boolean saveExcel(File file) {
        // HSSFWorkbook writes the older binary .xls format, which matches the .xls extension and
        // the application/vnd.ms-excel type the callers use.
        Workbook wb = new HSSFWorkbook();
        CellStyle headStyle = wb.createCellStyle();
        // headStyle and detailStyle share the same fill, and detailStyle also centres its text.
        // The NO and SATUAN headers use detailStyle; the other six headers use headStyle.
        headStyle.setFillForegroundColor((short) 50);
        headStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        headStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

        CellStyle captionStyle = wb.createCellStyle();
        captionStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        captionStyle.setAlignment(CellStyle.ALIGN_CENTER);

        CellStyle detailStyle = wb.createCellStyle();
        detailStyle.setFillForegroundColor((short) 50);
        detailStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        detailStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        detailStyle.setAlignment(CellStyle.ALIGN_CENTER);

        // Layout of the sheet: row 0 holds the title, row 1 the date, row 2 the headers, and data
        // starts at row 3, followed by one blank row and a note. The title, date and note rows
        // each merge columns 0 to 7 so they span all eight columns.
        Sheet sheet = wb.createSheet("DATA STOK");

        Row captionRows = sheet.createRow(0);
        Cell captionCols = captionRows.createCell(0);
        captionCols.setCellValue("DATA STOK");
        captionCols.setCellStyle(captionStyle);
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 7));

        Row dateRows = sheet.createRow(1);
        Cell dateCols = dateRows.createCell(0);
        dateCols.setCellValue("Tanggal " + TimeFunc.getDate());
        dateCols.setCellStyle(captionStyle);
        sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 7));

        Row headRows = sheet.createRow(2);

        Cell numCols = headRows.createCell(0);
        numCols.setCellValue("NO");
        numCols.setCellStyle(detailStyle);

        Cell uxidCols = headRows.createCell(1);
        uxidCols.setCellValue("ID");
        uxidCols.setCellStyle(headStyle);

        Cell codeCols = headRows.createCell(2);
        codeCols.setCellValue("KODE");
        codeCols.setCellStyle(headStyle);

        Cell nameCols = headRows.createCell(3);
        nameCols.setCellValue("NAMA PRODUK");
        nameCols.setCellStyle(headStyle);

        Cell unitCols = headRows.createCell(4);
        unitCols.setCellValue("SATUAN");
        unitCols.setCellStyle(detailStyle);

        Cell stockInCols = headRows.createCell(5);
        stockInCols.setCellValue("MASUK");
        stockInCols.setCellStyle(headStyle);

        Cell stockOutCols = headRows.createCell(6);
        stockOutCols.setCellValue("KELUAR");
        stockOutCols.setCellStyle(headStyle);

        Cell amountCols = headRows.createCell(7);
        amountCols.setCellValue("STOK");
        amountCols.setCellStyle(headStyle);

        CellStyle textStyle = wb.createCellStyle();

        CellStyle numStyle = wb.createCellStyle();
        numStyle.setAlignment(CellStyle.ALIGN_CENTER);

        // Exports every product returned by listBarangAll, regardless of the category or search
        // filter on screen.
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();

        LinkedList<Product> listProduct = productDataSource.listBarangAll();

        // Traced with two products: they fill rows 3 and 4, initRows ends at 5, and the increment
        // after the loop makes it 6. Row 5 stays empty and the note goes on row 6. The NO column
        // stores i + 1, so numbering starts at 1.
        int initRows = 3;
        for (int i = 0; i < listProduct.size(); i++) {
            Product product = listProduct.get(i);

            Row detailRows = sheet.createRow(initRows);

            Cell rnumCols = detailRows.createCell(0);
            rnumCols.setCellValue((i + 1));
            rnumCols.setCellStyle(numStyle);

            Cell ruxidCols = detailRows.createCell(1);
            ruxidCols.setCellValue(product.getUxid());
            ruxidCols.setCellStyle(textStyle);

            Cell rcodeCols = detailRows.createCell(2);
            rcodeCols.setCellValue(product.getCode());
            rcodeCols.setCellStyle(textStyle);

            Cell rnameCols = detailRows.createCell(3);
            rnameCols.setCellValue(product.getName());
            rnameCols.setCellStyle(textStyle);

            Cell runitCols = detailRows.createCell(4);
            runitCols.setCellValue(product.getUnit());
            runitCols.setCellStyle(numStyle);

            Cell rstockInCols = detailRows.createCell(5);
            // Stock in, stock out and stock amount use textStyle, a style with nothing changed, so
            // those cells keep the default alignment while NO and SATUAN are centred.
            rstockInCols.setCellValue(product.getStockIn());
            rstockInCols.setCellStyle(textStyle);

            Cell rstockOutCols = detailRows.createCell(6);
            rstockOutCols.setCellValue(product.getStockOut());
            rstockOutCols.setCellStyle(textStyle);

            Cell ramountCols = detailRows.createCell(7);
            ramountCols.setCellValue(product.getStockAmount());
            ramountCols.setCellStyle(textStyle);

            initRows++;
        }
        productDataSource.close();

        initRows++;

        Row noteRows = sheet.createRow(initRows);
        Cell noteCols = noteRows.createCell(0);
        noteCols.setCellValue("Catatan: Perbedaan data stok dapat disebabkan oleh kekurang telitian saat input data, faktor kehilangan atau dapat juga karena kinerja HP yang kurang maksimal");
        noteCols.setCellStyle(captionStyle);
        sheet.addMergedRegion(new CellRangeAddress(initRows, initRows, 0, 7));

        // Apache POI measures column widths in 1/256 of a character, so 2500 is about 9.8
        // characters and 7500 about 29.
        sheet.setColumnWidth(0, 2500);
        sheet.setColumnWidth(1, 7500);
        sheet.setColumnWidth(2, 7500);
        sheet.setColumnWidth(3, 7500);
        sheet.setColumnWidth(4, 5000);
        sheet.setColumnWidth(5, 7500);
        sheet.setColumnWidth(6, 7500);
        sheet.setColumnWidth(7, 7500);

        // Declared outside the try so the finally block can close it. A failure on close is
        // ignored because the return value has already been settled.
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(file);
            wb.write(os);
            Log.w("FileUtils", "Writing file" + file.getName());
            return true;
        } catch (IOException e) {
            Log.w("FileUtils", "Error writing " + file.getName(), e);
        } catch (Exception e) {
            Log.w("FileUtils", "Failed to save file", e);
        } finally {
            try {
                if (null != os)
                    os.close();
            } catch (Exception ex) {
            }
        }
        return false;
    }
}
