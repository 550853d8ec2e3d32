/*
 * Shows a monthly store report and exports the same figures as a spreadsheet. onCreateView builds
 * a screen of five summary texts and nine lists, and reportLoad fills them from
 * TransactionDataSource, CashflowDataSource and CartDataSource for the month and year held in
 * mBulan and mTahun. The month and year pickers rewrite those two fields and call load, which
 * shows a loading dialog and runs reportLoad after a short delay. The options menu runs saveExcel,
 * which queries the data sources again and writes an .xls file, then either opens the file with
 * createExcel or attaches it to an email with emailExcel.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ReportBuyAdapter;
import com.norritec.app.portable.kasirtoko.adapter.ReportCashflowAdapter;
import com.norritec.app.portable.kasirtoko.adapter.ReportCustomerAdapter;
import com.norritec.app.portable.kasirtoko.adapter.ReportOperatorCashflowAdapter;
import com.norritec.app.portable.kasirtoko.adapter.ReportProductAdapter;
import com.norritec.app.portable.kasirtoko.adapter.ReportSellAdapter;
import com.norritec.app.portable.kasirtoko.adapter.ReportSupplierAdapter;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Fragment hosted by PosActivity. mBulan and mTahun are the state that links the on-screen report
 * with the export and share paths. The views, adapters, loading and appSettings are assigned only
 * in onCreateView, so reportLoad and load depend on that method having run first.
 */
public class FragmentReportMonth extends Fragment {
    /**
     * Host activity, assigned in onCreate and again in onCreateView. It is the Context for every
     * data source, dialog, toast and FileProvider call in this class, so it is null until onCreate
     * has run.
     */
    Context mContext;
    ProgressView progressView;

    /**
     * Loading dialog, created anew in each onCreateView. load shows it, and the delayed runnable
     * hides it just before the report queries start.
     */
    Loading loading;
    /**
     * Root container of the report content. shareReport renders it to a PNG through
     * getBitmapFromView, so it must already be laid out with a non-zero width and height.
     */
    LinearLayout linearLayoutContent;
    /**
     * Settings store. onCreateView reads it once, for the serialized login detail under the key
     * login_detail.
     */
    AppSettings appSettings;
    /**
     * Starts as an empty LoginDetail and is replaced only when the stored login_detail string
     * differs from the sentinel false. saveExcel takes the store name, address and phone for the
     * sheet header from it, and emailExcel takes the recipient address.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * One list per report section, each paired with the adapter of the matching name below. After
     * every reportLoad, setListViewHeightBasedOnChildren fixes each list's height to the measured
     * total of its rows.
     */
    ListView listViewCartProduct, listViewCashflow, listViewCashflowOperator, listViewSell, listViewRsell, listViewBuy, listViewRbuy, listViewCustomer, listViewSupplier;

    ReportProductAdapter reportProductAdapter;
    ReportCashflowAdapter reportCashflowAdapter;
    ReportOperatorCashflowAdapter reportOperatorCashflowAdapter;
    /**
     * The SELL and RSELL lists use two separate instances of the same adapter class with the same
     * row layout. They differ only in which query fills them and in the type set on their JUMLAH
     * summary row.
     */
    ReportSellAdapter reportSellAdapter, reportRsellAdapter;
    /**
     * The BUY and RBUY lists follow the same pairing as the sell adapters: one adapter class, two
     * instances, each with its own JUMLAH row typed BUY or RBUY.
     */
    ReportBuyAdapter reportBuyAdapter, reportRbuyAdapter;
    ReportCustomerAdapter reportCustomerAdapter;
    ReportSupplierAdapter reportSupplierAdapter;

    /**
     * Summary figures. reportLoad resets all five to the text 0 before querying, then fills them
     * through StringFunc.toStrUSD, so the screen shows formatted text while the spreadsheet holds
     * raw numbers.
     */
    TextView txtProfit, txtOmset, txtCashIn, txtCashOut, txtProfitNeto;
    /**
     * Selected month and year, seeded from TimeFunc when the fragment is constructed. The two
     * picker callbacks overwrite them. Every report query, the Excel file name, the email subject
     * and the share subject read them at the moment they run.
     */
    String mBulan = TimeFunc.getMonth(),
            mTahun = TimeFunc.getYear();

    /**
     * Captures the host activity early, so mContext exists before the view is created.
     * onCreateView assigns it again from getActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    /**
     * Adds the share and export menu items. The framework calls this only because
     * onActivityCreated has called setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_fragment_share, menu);
    }

    /**
     * Routes menu_share to emailExcel and menu_excel to createExcel. It returns true for every
     * item, including ones it does not handle, so each selection is reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_share:
                emailExcel();
                break;
            case R.id.menu_excel:
                createExcel();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Renders the report container to laporan_bulanan.png in the AppDir root folder and offers it
     * through a share chooser. The subject is LAPORAN BULAN followed by the month and year
     * separated by a slash. The PNG is rewritten on each call because FileOutputStream truncates
     * an existing file.
     */
    private void shareReport() {
        linearLayoutContent.setDrawingCacheEnabled(true);
        Bitmap bitmap = getBitmapFromView(linearLayoutContent );

        if (bitmap != null) {
            // mkdir creates only the last folder level, so this relies on the parent of the AppDir
            // root already existing.
            AppDir appDir = new AppDir("KasirToko");
            if (!appDir.rootDir().exists()) {
                appDir.rootDir().mkdir();
            }
            File cacheDir = appDir.rootDir();
            File cacheFile = new File(cacheDir, "laporan_bulanan.png");

            try {
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                // PNG is lossless, so Android ignores the quality value 85 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream);
                //flush OutputStream to write any buffered data to file
                outputStream.flush();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // From Android O upward, the image goes out as a FileProvider content URI with the
            // authority package name plus .provider. getUriForFile throws IllegalArgumentException
            // unless the app declares a provider with that authority that covers this folder.
            // Below O, the else branch shares a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri screenshotUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", cacheFile);

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, "LAPORAN BULAN " + mBulan + "/" + mTahun);
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                // The chooser is started through mContext rather than the fragment, so it is tied
                // to the host activity.
                mContext.startActivity(Intent.createChooser(intent, "SHARE"));
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, "LAPORAN BULAN " + mBulan + "/" + mTahun);
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cacheFile));
                mContext.startActivity(Intent.createChooser(intent, "SHARE"));
            }
        } else {
            // The toast is the only feedback on this path; no file is written and no chooser
            // opens.
            Toast.makeText(mContext,"Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws a view into a new ARGB_8888 bitmap at its current size. The view's background drawable
     * is drawn first, or plain white when it has none, and then the view is drawn on top.
     * Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so the view
     * must have been laid out. The method is static and reads no fragment state.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Enables the options menu. Without this call, onCreateOptionsMenu and onOptionsItemSelected
     * are never invoked for this fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the screen in a fixed order: context, loading dialog and settings, then the login
     * detail, the title, the view lookups, the two picker buttons and one adapter per list backed
     * by an empty LinkedList. The first load call comes last, because reportLoad writes to every
     * adapter and text view assigned above.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);

        // The string false is a sentinel for "no stored login", and any other value goes to the
        // LoginDetail(String) constructor. Next, the host is cast to PosActivity to set the title,
        // so this fragment throws ClassCastException inside any other activity.
        String loginDetailstr = appSettings.getString("login_detail", "false");
        if (!loginDetailstr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailstr);
        }

        //Inflate the layout for this fragment
        ((PosActivity) getActivity()).setActionBarTitle("Laporan Bulanan");
        View v = inflater.inflate(R.layout.f_fragment_report_month, container, false);
        // The layout is inflated without being attached to container, then given MATCH_PARENT in
        // both directions, replacing whatever params inflation derived from the container.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) v.findViewById(R.id.progressView);

        linearLayoutContent = (LinearLayout) v.findViewById(R.id.linearLayoutContent);

        txtProfit = (TextView) v.findViewById(R.id.txtProfit);
        txtOmset = (TextView) v.findViewById(R.id.txtOmset);
        txtCashIn = (TextView) v.findViewById(R.id.txtCashIn);
        txtCashOut = (TextView) v.findViewById(R.id.txtCashOut);
        txtProfitNeto = (TextView) v.findViewById(R.id.txtProfitNeto);

        final Button buttonBulan = (Button) v.findViewById(R.id.buttonBulan);
        // The button starts with TimeFunc.numberToBulan of the current mBulan. After a pick, it
        // shows the chosen item's title instead.
        buttonBulan.setText(TimeFunc.numberToBulan(mBulan));
        buttonBulan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Month items carry the two-digit values 01 to 12, and the chosen value is stored
                // in mBulan unchanged. After a pick, the queries, file names and subjects
                // therefore see the zero-padded form, for example 05 for the fifth item.
                ListViewAdapter adapter = new ListViewAdapter(mContext);
                adapter.add(new ListViewItem.Builder(mContext).value("01").title("JANUARI").build());
                adapter.add(new ListViewItem.Builder(mContext).value("02").title("FEBRUARI").build());
                adapter.add(new ListViewItem.Builder(mContext).value("03").title("MARET").build());
                adapter.add(new ListViewItem.Builder(mContext).value("04").title("APRIL").build());
                adapter.add(new ListViewItem.Builder(mContext).value("05").title("MEI").build());
                adapter.add(new ListViewItem.Builder(mContext).value("06").title("JUNI").build());
                adapter.add(new ListViewItem.Builder(mContext).value("07").title("JULI").build());
                adapter.add(new ListViewItem.Builder(mContext).value("08").title("AGUSTUS").build());
                adapter.add(new ListViewItem.Builder(mContext).value("09").title("SEPTEMBER").build());
                adapter.add(new ListViewItem.Builder(mContext).value("10").title("OKTOBER").build());
                adapter.add(new ListViewItem.Builder(mContext).value("11").title("NOPEMBER").build());
                adapter.add(new ListViewItem.Builder(mContext).value("12").title("DESEMBER").build());

                // Select.open receives the current mBulan along with the twelve items. The
                // callback stores the new month, relabels the button and reloads the report.
                new Select(mContext).open(mBulan, adapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem selectedItem) {
                        // Selected value
                        mBulan = selectedItem.getValue().toString();
                        buttonBulan.setText(selectedItem.getTitle());
                        // The report queries read the mBulan and mTahun fields rather than this
                        // string, so the field assignment above must come before load.
                        load(mBulan + "/" + mTahun);
                    }
                });
            }
        });

        final Button buttonTahun = (Button) v.findViewById(R.id.buttonTahun);
        buttonTahun.setText(mTahun);
        buttonTahun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Year choices come from TimeFunc.tahunList(10). Each returned string serves as
                // both value and title, so mTahun holds exactly what that list produced.
                ListViewAdapter adapter = new ListViewAdapter(mContext);
                List<String> tlist = TimeFunc.tahunList(10);
                for (int i = 0; i < tlist.size(); i++) {
                    String tahun = tlist.get(i);
                    adapter.add(new ListViewItem.Builder(mContext).value(tahun).title(tahun).build());
                }

                // Same flow as the month picker: the callback replaces mTahun, relabels the button
                // and reloads with the month that is already selected.
                new Select(mContext).open(mTahun, adapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect(ListViewItem selectedItem) {
                        // Selected value
                        mTahun = selectedItem.getValue().toString();
                        buttonTahun.setText(selectedItem.getTitle());
                        load(mBulan + "/" + mTahun);
                    }
                });
            }
        });

        listViewCashflow = (ListView) v.findViewById(R.id.listViewCashflow);
        // Each list starts with an empty LinkedList. reportLoad clears and refills these adapters
        // rather than replacing them, so the instances bound here stay attached for the life of
        // the view.
        reportCashflowAdapter = new ReportCashflowAdapter(mContext, R.layout.a_transaction_report_cashflow_adapter, new LinkedList<Cashflow>());
        listViewCashflow.setAdapter(reportCashflowAdapter);

        listViewCashflowOperator = (ListView) v.findViewById(R.id.listViewCashflowOperator);
        // The operator cashflow list reuses the cashbox row layout,
        // a_transaction_report_cashflow_adapter, with a different adapter class.
        reportOperatorCashflowAdapter = new ReportOperatorCashflowAdapter(mContext, R.layout.a_transaction_report_cashflow_adapter, new LinkedList<Cashflow>());
        listViewCashflowOperator.setAdapter(reportOperatorCashflowAdapter);

        listViewCartProduct = (ListView) v.findViewById(R.id.listViewCartProduct);
        reportProductAdapter = new ReportProductAdapter(mContext, R.layout.a_transaction_report_product_adapter, new LinkedList<Cart>());
        listViewCartProduct.setAdapter(reportProductAdapter);

        listViewSell = (ListView) v.findViewById(R.id.listViewSell);
        reportSellAdapter = new ReportSellAdapter(mContext, R.layout.a_transaction_report_sell_adapter, new LinkedList<Transaction>());
        listViewSell.setAdapter(reportSellAdapter);

        listViewRsell = (ListView) v.findViewById(R.id.listViewRsell);
        // This is a second ReportSellAdapter instance, separate from reportSellAdapter, and
        // reportLoad fills it only with RSELL rows.
        reportRsellAdapter = new ReportSellAdapter(mContext, R.layout.a_transaction_report_sell_adapter, new LinkedList<Transaction>());
        listViewRsell.setAdapter(reportRsellAdapter);

        listViewBuy = (ListView) v.findViewById(R.id.listViewBuy);
        reportBuyAdapter = new ReportBuyAdapter(mContext, R.layout.a_transaction_report_buy_adapter, new LinkedList<Transaction>());
        listViewBuy.setAdapter(reportBuyAdapter);

        listViewRbuy = (ListView) v.findViewById(R.id.listViewRbuy);
        // This is a second ReportBuyAdapter instance, which receives only RBUY rows and their
        // JUMLAH row.
        reportRbuyAdapter = new ReportBuyAdapter(mContext, R.layout.a_transaction_report_buy_adapter, new LinkedList<Transaction>());
        listViewRbuy.setAdapter(reportRbuyAdapter);

        listViewCustomer = (ListView) v.findViewById(R.id.listViewCustomer);
        reportCustomerAdapter = new ReportCustomerAdapter(mContext, R.layout.a_transaction_report_customer_adapter, new LinkedList<Transaction>());
        listViewCustomer.setAdapter(reportCustomerAdapter);

        listViewSupplier = (ListView) v.findViewById(R.id.listViewSupplier);
        reportSupplierAdapter = new ReportSupplierAdapter(mContext, R.layout.a_transaction_report_supplier_adapter, new LinkedList<Transaction>());
        listViewSupplier.setAdapter(reportSupplierAdapter);

        // First report for the current month and year. It must stay after every adapter and text
        // view above has been assigned.
        load(mBulan + "/" + mTahun);

        return v;
    }

    /**
     * Shows the loading dialog and posts reportLoad 500 ms later on a Handler bound to the calling
     * thread's looper, so the queries run on that thread. The dialog is hidden just before
     * reportLoad starts. Several quick picks each post their own runnable, and each run starts by
     * clearing every list, so the last one to run decides what is shown.
     */
    private void load(final String date) {
        loading.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loading.hide();
                reportLoad(date);
            }
        }, 500);
    }

    /**
     * Rebuilds every section for the period held in the fields. It clears all nine adapters and
     * zeroes the five texts, then runs the transaction queries, the cashflow queries and the
     * product query, adding JUMLAH rows to some lists, and finally resizes each list. Clearing
     * comes first because the adapters are only ever appended to; without it, a reload would stack
     * the new month under the old one.
     */
    private void reportLoad(final String date) {
        reportCashflowAdapter.clear();
        reportOperatorCashflowAdapter.clear();
        reportSellAdapter.clear();
        reportRsellAdapter.clear();
        reportBuyAdapter.clear();
        reportRbuyAdapter.clear();
        reportCustomerAdapter.clear();
        reportSupplierAdapter.clear();
        reportProductAdapter.clear();

        txtProfit.setText("0");
        txtOmset.setText("0");
        txtCashIn.setText("0");
        txtCashOut.setText("0");
        txtProfitNeto.setText("0");

        // These empty starting lists and Transaction objects are all replaced by the query results
        // below.
        LinkedList<Cashflow> cashflowList = new LinkedList<>();
        LinkedList<Cashflow> cashflowOperatorList = new LinkedList<>();
        LinkedList<Cart> cartProductList = new LinkedList<>();
        LinkedList<Transaction> sellList = new LinkedList<>();
        Transaction sellSummaryItem = new Transaction();
        LinkedList<Transaction> rsellList = new LinkedList<>();
        Transaction rsellSummaryItem = new Transaction();
        LinkedList<Transaction> buyList = new LinkedList<>();
        LinkedList<Transaction> rbuyList = new LinkedList<>();
        LinkedList<Transaction> customerList = new LinkedList<Transaction>();
        LinkedList<Transaction> supplierList = new LinkedList<Transaction>();

        //SUMMARY
        String mBulan = this.mBulan;
        // The month and year are copied from the fields once, together with mBulan on the line
        // above, so every query in this pass uses the same period.
        String mTahun = this.mTahun;
        //Load Transaction Sell
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);

        // All transaction queries run on one opened data source and finish before it is closed.
        // None of the UI updates happen while the source is open.
        transactionDataSource.open();
        // The two summary items give month-wide figures for SELL and RSELL. The four per-type
        // lists below fill the detail tables.
        sellSummaryItem = transactionDataSource.transactionSellMonthYear(mBulan, mTahun);
        rsellSummaryItem = transactionDataSource.transactionRsellMonthYear(mBulan, mTahun);
        sellList = transactionDataSource.transactionReportMonthYear("SELL", mBulan, mTahun);
        rsellList = transactionDataSource.transactionReportMonthYear("RSELL", mBulan, mTahun);
        buyList = transactionDataSource.transactionReportMonthYear("BUY", mBulan, mTahun);
        rbuyList = transactionDataSource.transactionReportMonthYear("RBUY", mBulan, mTahun);
        // The customer and supplier queries both pass 0 as their last argument, and saveExcel
        // passes the same value, so the screen and the file list the same entries.
        customerList = transactionDataSource.customerBestMonth(mBulan, mTahun, 0);
        supplierList = transactionDataSource.supplierBestMonth(mBulan, mTahun, 0);
        transactionDataSource.close();

        // LABA is the StringFunc.diTambah combination of the SELL and RSELL summary profits. OMSET
        // shows only the SELL summary total. saveExcel computes both figures the same way, so a
        // change here needs the matching change there.
        double profitTransaction = StringFunc.diTambah(sellSummaryItem.getProfit(), rsellSummaryItem.getProfit());
        txtProfit.setText(StringFunc.toStrUSD(profitTransaction));
        txtOmset.setText(StringFunc.toStrUSD(sellSummaryItem.getTotal()));

        double profit = 0, total = 0;
        for (int i = 0; i < sellList.size(); i++) {
            Transaction transaction = sellList.get(i);
            // Each row's display date is written into the Transaction itself from its timestamp
            // before the row is added. Profit and total are accumulated through
            // StringFunc.diTambah for the closing row.
            transaction.setDate(TimeFunc.getDate(transaction.getTimestamp()));

            reportSellAdapter.add(transaction);

            profit = StringFunc.diTambah(profit, transaction.getProfit());
            total = StringFunc.diTambah(total, transaction.getTotal());
        }

        // The JUMLAH row is a synthetic Transaction that carries only a date label, a type and the
        // two sums. It is added even when sellList is empty, so this list always shows at least
        // one row, with zero sums in that case.
        Transaction pendapatanTransaction = new Transaction();
        pendapatanTransaction.setDate("JUMLAH");
        pendapatanTransaction.setType("SELL");
        pendapatanTransaction.setProfit(profit);
        pendapatanTransaction.setTotal(total);

        reportSellAdapter.add(pendapatanTransaction);



        // RSELL follows the same pattern with its own accumulators, ending in a JUMLAH row typed
        // RSELL that is always added.
        double profitR = 0, totalR = 0;
        for (int i = 0; i < rsellList.size(); i++) {
            Transaction transaction = rsellList.get(i);
            transaction.setDate(TimeFunc.getDate(transaction.getTimestamp()));

            reportRsellAdapter.add(transaction);

            profitR = StringFunc.diTambah(profitR, transaction.getProfit());
            totalR = StringFunc.diTambah(totalR, transaction.getTotal());
        }

        Transaction pendapatanRsellTransaction = new Transaction();
        pendapatanRsellTransaction.setDate("JUMLAH");
        pendapatanRsellTransaction.setType("RSELL");
        pendapatanRsellTransaction.setProfit(profitR);
        pendapatanRsellTransaction.setTotal(totalR);

        reportRsellAdapter.add(pendapatanRsellTransaction);



        // BUY rows accumulate only their totals. Their JUMLAH row sets no profit, so profit stays
        // at whatever a new Transaction holds.
        double jumlah = 0;
        for (int i = 0; i < buyList.size(); i++) {
            Transaction transaction = buyList.get(i);
            transaction.setDate(TimeFunc.getDate(transaction.getTimestamp()));

            reportBuyAdapter.add(transaction);

            jumlah = StringFunc.diTambah(jumlah, transaction.getTotal());
        }

        Transaction jumlahTransaction = new Transaction();
        jumlahTransaction.setDate("JUMLAH");
        jumlahTransaction.setType("BUY");
        jumlahTransaction.setTotal(jumlah);

        reportBuyAdapter.add(jumlahTransaction);



        // RBUY mirrors the BUY block, with its own sum and a JUMLAH row typed RBUY.
        double jumlahRetur = 0;
        for (int i = 0; i < rbuyList.size(); i++) {
            Transaction transaction = rbuyList.get(i);
            transaction.setDate(TimeFunc.getDate(transaction.getTimestamp()));

            reportRbuyAdapter.add(transaction);

            jumlahRetur = StringFunc.diTambah(jumlahRetur, transaction.getTotal());
        }

        Transaction jumlahReturTransaction = new Transaction();
        jumlahReturTransaction.setDate("JUMLAH");
        jumlahReturTransaction.setType("RBUY");
        jumlahReturTransaction.setTotal(jumlahRetur);

        reportRbuyAdapter.add(jumlahReturTransaction);



        // Customer and supplier rankings are added in the order the data source returns them,
        // without dates and without a total row.
        for (int i = 0; i < customerList.size(); i++) {
            Transaction transaction = customerList.get(i);

            reportCustomerAdapter.add(transaction);
        }


        for (int i = 0; i < supplierList.size(); i++) {
            Transaction transaction = supplierList.get(i);

            reportSupplierAdapter.add(transaction);
        }


        //Load Cashflow All
        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        // The cashflow queries use their own data source after the transaction source has been
        // closed. They fetch rows grouped by cashbox, rows grouped by operator, and the month's
        // cash-in and cash-out sums, all before close.
        cashflowDataSource.open();
        cashflowList = cashflowDataSource.cashflowGroupByCashboxMonthYear(mBulan, mTahun);
        cashflowOperatorList = cashflowDataSource.cashflowGroupByOperatorMonthYear(mBulan, mTahun);

        double monthYearCashIn = cashflowDataSource.pemasukanMonthYear(mBulan, mTahun);
        double monthYearCashOut = cashflowDataSource.pengeluaranMonthYear(mBulan, mTahun);

        cashflowDataSource.close();

        txtCashIn.setText(StringFunc.toStrUSD(monthYearCashIn));
        txtCashOut.setText(StringFunc.toStrUSD(monthYearCashOut));

        // The net estimate combines LABA with cash in through diTambah, then applies cash out
        // through diKurangi. saveExcel labels this same figure LABA + PEMASUKAN - PENGELUARAN.
        double listTotal = StringFunc.diTambah(profitTransaction, monthYearCashIn);
        listTotal = StringFunc.diKurangi(listTotal, monthYearCashOut);
        txtProfitNeto.setText(StringFunc.toStrUSD(listTotal));



        // Cashbox rows get a JUMLAH total only when there is at least one row, unlike the
        // transaction lists. These sums use plain += on the getters rather than
        // StringFunc.diTambah.
        if (cashflowList.size() > 0) {
            double jumlahIn = 0;
            double jumlahOut = 0;
            double jumlahNett = 0;
            for (int i = 0; i < cashflowList.size(); i++) {
                Cashflow cashflow = cashflowList.get(i);
                jumlahIn += cashflow.getIn();
                jumlahOut += cashflow.getOut();
                jumlahNett += cashflow.getValue();

                reportCashflowAdapter.add(cashflow);
            }

            // The total row reuses Cashflow with the cashbox name set to JUMLAH, and in, out and
            // value set to the three column sums.
            Cashflow total2 = new Cashflow();
            total2.setCashboxName("JUMLAH");
            total2.setIn(jumlahIn);
            total2.setOut(jumlahOut);
            total2.setValue(jumlahNett);
            reportCashflowAdapter.add(total2);
        }

        // Operator rows are added as returned, without a total row.
        if (cashflowOperatorList.size() > 0) {
            for (int i = 0; i < cashflowOperatorList.size(); i++) {
                Cashflow cashflow = cashflowOperatorList.get(i);

                reportOperatorCashflowAdapter.add(cashflow);
            }
        }

        //Load Product by month year
        CartDataSource cartDataSource = new CartDataSource(mContext);
        // Products for the period come from productRatingByMonthYear with 0 as the last argument,
        // and are listed in the order returned.
        cartDataSource.open();
        cartProductList = cartDataSource.productRatingByMonthYear(mBulan, mTahun, 0);
        cartDataSource.close();

        if (cartProductList.size() > 0) {
            for (int i = 0; i < cartProductList.size(); i++) {
                Cart cart = cartProductList.get(i);

                reportProductAdapter.add(cart);
            }
        }

        // SET SIZE LISTVIEW
        setListViewHeightBasedOnChildren(listViewCashflow);
        // Height fixing must follow every adapter add above, because it measures the rows each
        // adapter currently holds. This call and its neighbours cover all nine lists.
        setListViewHeightBasedOnChildren(listViewCashflowOperator);
        setListViewHeightBasedOnChildren(listViewSell);
        setListViewHeightBasedOnChildren(listViewRsell);
        setListViewHeightBasedOnChildren(listViewBuy);
        setListViewHeightBasedOnChildren(listViewRbuy);
        setListViewHeightBasedOnChildren(listViewCustomer);
        setListViewHeightBasedOnChildren(listViewSupplier);
        setListViewHeightBasedOnChildren(listViewCartProduct);
    }

    /**
     * Sets a list's layout height to the sum of its padding, its rows and the dividers between
     * rows. Each row is built by getView and measured, and its measured height is added. For
     * example, top and bottom padding of 8 each, three rows of 40 and a divider height of 1 give
     * 16 + 120 + 2 = 138. When the list has no adapter, the method returns and leaves the height
     * unchanged.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        View view = null;
        // Padding is counted once, outside the per-row loop.
        int height = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing null as convertView offers the adapter no recycled row, so measuring does
            // not reuse a row the list is already displaying.
            view = listAdapter.getView(i, null, listView);
            if (view instanceof ViewGroup) {
                // Rows that are ViewGroups get WRAP_CONTENT params in both directions before
                // measuring.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // measure(0, 0) passes a MeasureSpec of size 0 in UNSPECIFIED mode on both axes. Each
            // row therefore reports its natural size with no width limit.
            view.measure(0, 0);
            height += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one of them; three rows have two
        // dividers.
        params.height = height + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Writes the report to LAPORAN_BULANAN_ plus month and year with the .xls extension, in the
     * excel folder under the AppDir root, replacing any earlier file for the same period. On
     * success, it shows the full path in a toast and tries to open the file with an app that
     * handles application/vnd.ms-excel. If no app can open it, the ActivityNotFoundException is
     * swallowed and only the toast remains.
     */
    private void createExcel() {
        String filename = "LAPORAN_BULANAN_" + mBulan + "_" + mTahun + ".xls";
        AppDir appDir = new AppDir("KasirToko");
        // mkdir creates one level only, so the root folder is created before its excel child.
        if (!appDir.rootDir().exists()) {
            appDir.rootDir().mkdir();
        }
        if (!appDir.dir("excel").exists()) {
            appDir.dir("excel").mkdir();
        }
        File dir = appDir.dir("excel");
        File file = new File(dir, filename);

        // Nothing is opened or reported when saveExcel returns false.
        if (saveExcel(file)) {
            Toast.makeText(mContext, "File excel telah disimpan ke " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

            // From Android O upward, the file goes out as a FileProvider content URI, with the
            // same authority rule as in shareReport. Below O, the else branch uses a plain file
            // URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // setFlags replaces all existing flags, so it must come before addFlags; in the
                // reverse order, the read grant would be lost.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The read grant lets the receiving app open the content URI. The file URI branch
                // below does not use URI grants.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.ms-excel");
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Activity to handle this kind of files
                }
            } else {
                Uri uri = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Activity to handle this kind of files
                }
            }
        }
    }

    /**
     * Saves the same .xls file. When saving succeeds, it opens a chooser for an ACTION_SEND with
     * the store email as recipient, the file attached, and the subject LAPORAN_BULAN_ plus month
     * and year. Nothing is shown when saving fails.
     */
    private void emailExcel() {
        String filename = "LAPORAN_BULANAN_" + mBulan + "_" + mTahun + ".xls";
        AppDir appDir = new AppDir("KasirToko");
        if (!appDir.rootDir().exists()) {
            appDir.rootDir().mkdir();
        }
        if (!appDir.dir("excel").exists()) {
            appDir.dir("excel").mkdir();
        }
        File dir = appDir.dir("excel");
        File file = new File(dir, filename);

        if (saveExcel(file)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("vnd.android.cursor.dir/email");
            // The recipient array holds a single address, taken from loginDetail.
            String to[] = {loginDetail.getStoreEmail()};
            intent.putExtra(Intent.EXTRA_EMAIL, to);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
            intent.putExtra(Intent.EXTRA_SUBJECT, "LAPORAN_BULAN_" + mBulan + "_" + mTahun);
            intent.putExtra(Intent.EXTRA_TEXT, "Detail laporan ada pada attachment");
            startActivity(Intent.createChooser(intent, "Kirim email..."));
        }
    }

    /**
     * Builds a single-sheet HSSF workbook and writes it to file. It returns false only when
     * opening or writing the stream throws. It does not reuse the adapters: it queries the data
     * sources again for the fields' month and year, so the file reflects the database at export
     * time. The body is one vertical run of sections over columns 0 to 3, tracked by the row
     * counter rL.
     */
    private boolean saveExcel(File file) {
        boolean success = true;

        // Cell styles are created once and shared by every cell they apply to. An HSSF workbook
        // allows about 4000 cell styles, so creating one style per cell could exceed that limit in
        // a long month.
        Workbook workbook = new HSSFWorkbook();

        //CELL STYLES PAKAI AWAL SEK
        //BACKGROUND ABU
        CellStyle backAbu = workbook.createCellStyle();
        // The header look is a 25 percent grey solid fill with medium borders on all sides. The
        // centred variant built next is the one every section and column title uses.
        backAbu.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        backAbu.setFillPattern(CellStyle.SOLID_FOREGROUND);

        //ALIGN VERTICAL
        backAbu.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);

        //BORDER ALL
        backAbu.setBorderTop(CellStyle.BORDER_MEDIUM);
        backAbu.setBorderRight(CellStyle.BORDER_MEDIUM);
        backAbu.setBorderBottom(CellStyle.BORDER_MEDIUM);
        backAbu.setBorderLeft(CellStyle.BORDER_MEDIUM);

        CellStyle backAbuAlignCenter = workbook.createCellStyle();
        backAbuAlignCenter.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        backAbuAlignCenter.setFillPattern(CellStyle.SOLID_FOREGROUND);

        //ALIGN VERTICAL
        backAbuAlignCenter.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);

        //ALIGN HORIZONTAL
        backAbuAlignCenter.setAlignment(CellStyle.ALIGN_CENTER);

        //BORDER ALL
        backAbuAlignCenter.setBorderTop(CellStyle.BORDER_MEDIUM);
        backAbuAlignCenter.setBorderRight(CellStyle.BORDER_MEDIUM);
        backAbuAlignCenter.setBorderBottom(CellStyle.BORDER_MEDIUM);
        backAbuAlignCenter.setBorderLeft(CellStyle.BORDER_MEDIUM);

        //ALIGN HORIZONTAL CENTER
        CellStyle alignHorizontalCenter = workbook.createCellStyle();
        alignHorizontalCenter.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        alignHorizontalCenter.setAlignment(HSSFCellStyle.ALIGN_CENTER);

        //ALIGN HORIZONTAL LEFT
        CellStyle alignHorizontalLeft = workbook.createCellStyle();
        alignHorizontalLeft.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        alignHorizontalLeft.setAlignment(HSSFCellStyle.ALIGN_LEFT);

        //ALIGN HORIZONTAL RIGHT
        CellStyle alignHorizontalRight = workbook.createCellStyle();
        alignHorizontalRight.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        alignHorizontalRight.setAlignment(HSSFCellStyle.ALIGN_RIGHT);


        // Single sheet. Every section below uses column indexes 0 to 3, matching the four widths
        // set at the end.
        Sheet sheet = workbook.createSheet("LAPORAN BULANAN");

        //HEADER
        int rHeader = 0;
        // Rows 0 to 5 hold the store name, address and phone, a blank row, the report title and
        // another blank row, each merged across columns 0 to 3 and centred. rHeader ends at 5, and
        // the body starts at a fixed index of 6 further down, so adding a header row means raising
        // that start too.
        Row rowHeader = sheet.createRow(rHeader);
        Cell cTokoName = rowHeader.createCell(0);
        cTokoName.setCellValue(loginDetail.getStoreName());
        cTokoName.setCellStyle(alignHorizontalCenter);
        // CellRangeAddress takes first row, last row, first column and last column. Here (r, r, 0,
        // 3) spans one row across four columns, and the value and style live in the first cell.
        sheet.addMergedRegion(new CellRangeAddress(rHeader, rHeader, 0, 3));

        rHeader++;
        Row rowHeader1 = sheet.createRow(rHeader);
        Cell cTokoAddress = rowHeader1.createCell(0);
        cTokoAddress.setCellValue(loginDetail.getStoreAddress());
        cTokoAddress.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rHeader, rHeader, 0, 3));

        rHeader++;
        Row rowHeader2 = sheet.createRow(rHeader);
        Cell cTokoPhone = rowHeader2.createCell(0);
        cTokoPhone.setCellValue(loginDetail.getStorePhone());
        cTokoPhone.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rHeader, rHeader, 0, 3));

        rHeader++;
        Row rowHeader3 = sheet.createRow(rHeader);
        Cell cSpace = rowHeader3.createCell(0);
        // A single space keeps the spacer cell non-empty, and each spacer is merged across the
        // full width like the text rows.
        cSpace.setCellValue(" ");
        cSpace.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rHeader, rHeader, 0, 3));

        rHeader++;
        Row rowHeader4 = sheet.createRow(rHeader);
        Cell cLaporanBulan = rowHeader4.createCell(0);
        // The title shows TimeFunc.numberToBulan of the month followed by the year, while the file
        // name uses the raw month value.
        cLaporanBulan.setCellValue("LAPORAN BULAN " + TimeFunc.numberToBulan(mBulan) + " " + mTahun);
        cLaporanBulan.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rHeader, rHeader, 0, 3));

        rHeader++;
        Row rowHeader5 = sheet.createRow(rHeader);
        Cell cSpace2 = rowHeader5.createCell(0);
        cSpace2.setCellValue(" ");
        cSpace2.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rHeader, rHeader, 0, 3));

        // Bordered styles for data cells come in plain, centred and right-aligned forms, each with
        // medium borders on all four sides.
        CellStyle topBorderStyle = workbook.createCellStyle();
        topBorderStyle.setBorderTop(CellStyle.BORDER_MEDIUM);
        topBorderStyle.setBorderRight(CellStyle.BORDER_MEDIUM);
        topBorderStyle.setBorderBottom(CellStyle.BORDER_MEDIUM);
        topBorderStyle.setBorderLeft(CellStyle.BORDER_MEDIUM);

        CellStyle topBorderStyleAlignCenter = workbook.createCellStyle();
        topBorderStyleAlignCenter.setAlignment(CellStyle.ALIGN_CENTER);
        topBorderStyleAlignCenter.setBorderTop(CellStyle.BORDER_MEDIUM);
        topBorderStyleAlignCenter.setBorderRight(CellStyle.BORDER_MEDIUM);
        topBorderStyleAlignCenter.setBorderBottom(CellStyle.BORDER_MEDIUM);
        topBorderStyleAlignCenter.setBorderLeft(CellStyle.BORDER_MEDIUM);

        CellStyle topBorderStyleAlignRight = workbook.createCellStyle();
        topBorderStyleAlignRight.setAlignment(CellStyle.ALIGN_RIGHT);
        topBorderStyleAlignRight.setBorderTop(CellStyle.BORDER_MEDIUM);
        topBorderStyleAlignRight.setBorderRight(CellStyle.BORDER_MEDIUM);
        topBorderStyleAlignRight.setBorderBottom(CellStyle.BORDER_MEDIUM);
        topBorderStyleAlignRight.setBorderLeft(CellStyle.BORDER_MEDIUM);

        // Local copies shadow the fields, so the rest of this method reads one fixed month and
        // year even if a picker changes the fields meanwhile.
        String mBulan = this.mBulan,
                mTahun = this.mTahun;

        LinkedList<Cashflow> cashflowList = new LinkedList<>();
        LinkedList<Cashflow> cashflowOperatorList = new LinkedList<>();
        Transaction sellSummaryItem = new Transaction();
        Transaction rsellSummaryItem = new Transaction();
        LinkedList<Transaction> sellList = new LinkedList<>();
        LinkedList<Transaction> rsellList = new LinkedList<>();
        LinkedList<Transaction> buyList = new LinkedList<>();
        LinkedList<Transaction> rbuyList = new LinkedList<>();

        double profitTransaction = 0;

        //Load Transaction Sell
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);

        // These are the same transaction queries and arguments as in reportLoad, so the sheet and
        // the screen agree when the database has not changed between them.
        transactionDataSource.open();
        sellSummaryItem = transactionDataSource.transactionSellMonthYear(mBulan, mTahun);
        rsellSummaryItem = transactionDataSource.transactionRsellMonthYear(mBulan, mTahun);
        sellList = transactionDataSource.transactionReportMonthYear("SELL", mBulan, mTahun);
        rsellList = transactionDataSource.transactionReportMonthYear("RSELL", mBulan, mTahun);
        buyList = transactionDataSource.transactionReportMonthYear("BUY", mBulan, mTahun);
        rbuyList = transactionDataSource.transactionReportMonthYear("RBUY", mBulan, mTahun);
        LinkedList<Transaction> customerList = transactionDataSource.customerBestMonth(mBulan, mTahun, 0);
        LinkedList<Transaction> supplierList = transactionDataSource.supplierBestMonth(mBulan, mTahun, 0);
        transactionDataSource.close();

        // LABA is built exactly as the screen's txtProfit is: the SELL and RSELL summary profits
        // combined through diTambah.
        profitTransaction = StringFunc.diTambah(sellSummaryItem.getProfit(), rsellSummaryItem.getProfit());

        // LABA DAN OMSET
        int rL = 6;
        // rL starts at 6, right below header rows 0 to 5, and each later row is created after
        // incrementing it. Traced: LABA and OMSET titles at row 6, values at 7, blanks at 8 and 9,
        // PEMASUKAN and PENGELUARAN at 10 and 11, blanks at 12 and 13, the estimate at 14 and 15,
        // blanks at 16 and 17, KEUANGAN at 18, column titles at 19 and the first cashbox row at
        // 20.
        Row rOmset = sheet.createRow(rL);
        Cell cLaba = rOmset.createCell(0);
        cLaba.setCellValue("LABA");
        cLaba.setCellStyle(backAbuAlignCenter);
        // Each pair of figures splits the four columns in half, merging 0 to 1 and 2 to 3, and the
        // value row below repeats the same merges.
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

        Cell cOmset = rOmset.createCell(2);
        cOmset.setCellValue("OMSET");
        cOmset.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 2, 3));

        rL++;
        Row rOmsetValue = sheet.createRow(rL);
        Cell cVLaba = rOmsetValue.createCell(0);
        // setCellValue receives doubles, so the sheet holds raw numbers that stay usable in
        // formulas, rather than the toStrUSD text shown on screen.
        cVLaba.setCellValue(profitTransaction);
        cVLaba.setCellStyle(topBorderStyleAlignRight);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

        Cell cVOmset = rOmsetValue.createCell(2);
        cVOmset.setCellValue(sellSummaryItem.getTotal());
        cVOmset.setCellStyle(topBorderStyleAlignRight);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 2, 3));


        //Load Cashflow All
        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        // Cashflow data is queried between the LABA and PEMASUKAN rows. It supplies those values,
        // the estimate and the KEUANGAN and operator tables.
        cashflowDataSource.open();
        cashflowList = cashflowDataSource.cashflowGroupByCashboxMonthYear(mBulan, mTahun);
        cashflowOperatorList = cashflowDataSource.cashflowGroupByOperatorMonthYear(mBulan, mTahun);

        double monthCashIn = cashflowDataSource.pemasukanMonthYear(mBulan, mTahun);
        double monthCashOut = cashflowDataSource.pengeluaranMonthYear(mBulan, mTahun);

        cashflowDataSource.close();

        rL++;
        Row rSpace6 = sheet.createRow(rL);
        Cell cSpace6 = rSpace6.createCell(0);
        cSpace6.setCellValue(" ");
        cSpace6.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace7 = sheet.createRow(rL);
        Cell cSpace7 = rSpace7.createCell(0);
        cSpace7.setCellValue(" ");
        cSpace7.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        // PEMASUKAN DAN PENGELUARAN
        rL++;
        Row rPemasukan = sheet.createRow(rL);
        Cell cPemasukan = rPemasukan.createCell(0);
        cPemasukan.setCellValue("PEMASUKAN");
        cPemasukan.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

        Cell cPengeluaran = rPemasukan.createCell(2);
        cPengeluaran.setCellValue("PENGELUARAN");
        cPengeluaran.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 2, 3));

        rL++;
        Row rPemasukanValue = sheet.createRow(rL);
        Cell cPemasukanValue = rPemasukanValue.createCell(0);
        cPemasukanValue.setCellValue(monthCashIn);
        cPemasukanValue.setCellStyle(topBorderStyleAlignRight);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

        Cell cPengeluaranValue = rPemasukanValue.createCell(2);
        cPengeluaranValue.setCellValue(monthCashOut);
        cPengeluaranValue.setCellStyle(topBorderStyleAlignRight);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 2, 3));

        rL++;
        Row rSpace8 = sheet.createRow(rL);
        Cell cSpace8 = rSpace8.createCell(0);
        cSpace8.setCellValue(" ");
        cSpace8.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace9 = sheet.createRow(rL);
        Cell cSpace9 = rSpace9.createCell(0);
        cSpace9.setCellValue(" ");
        cSpace9.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        // The estimate uses the same diTambah and diKurangi steps as txtProfitNeto in reportLoad,
        // and the title cell two rows below states the formula.
        double labaBersih = StringFunc.diTambah(profitTransaction, monthCashIn);
        labaBersih = StringFunc.diKurangi(labaBersih, monthCashOut);

        // ESTIMASI LABA BERSIH
        rL++;
        Row rEstimasi = sheet.createRow(rL);
        Cell cEstimasi = rEstimasi.createCell(0);
        cEstimasi.setCellValue("ESTIMASI LABA BERSIH (LABA + PEMASUKAN - PENGELUARAN)");
        cEstimasi.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rEstimasiValue = sheet.createRow(rL);
        Cell cEstimasiValue = rEstimasiValue.createCell(0);
        cEstimasiValue.setCellValue(labaBersih);
        // The estimate value is centred across the merged width, unlike the right-aligned values
        // of the other summary rows.
        cEstimasiValue.setCellStyle(topBorderStyleAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace10 = sheet.createRow(rL);
        Cell cSpace10 = rSpace10.createCell(0);
        cSpace10.setCellValue(" ");
        cSpace10.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace11 = sheet.createRow(rL);
        Cell cSpace11 = rSpace11.createCell(0);
        cSpace11.setCellValue(" ");
        cSpace11.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        // KEUANGAN
        rL++;
        Row rKeuangan = sheet.createRow(rL);
        Cell cKeuangan = rKeuangan.createCell(0);
        cKeuangan.setCellValue("KEUANGAN");
        cKeuangan.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        // The cashbox table has four unmerged columns: name, money in, money out and balance.
        Row rKeuanganHeader = sheet.createRow(rL);
        Cell cKeuanganName = rKeuanganHeader.createCell(0);
        cKeuanganName.setCellValue("CASHBOX");
        cKeuanganName.setCellStyle(backAbuAlignCenter);

        Cell cKeuanganIn = rKeuanganHeader.createCell(1);
        cKeuanganIn.setCellValue("MASUK");
        cKeuanganIn.setCellStyle(backAbuAlignCenter);

        Cell cKeuanganOut = rKeuanganHeader.createCell(2);
        cKeuanganOut.setCellValue("KELUAR");
        cKeuanganOut.setCellStyle(backAbuAlignCenter);

        Cell cKeuanganValue = rKeuanganHeader.createCell(3);
        cKeuanganValue.setCellValue("SALDO");
        cKeuanganValue.setCellStyle(backAbuAlignCenter);

        //EXCEL CASHBOX
        if (cashflowList.size() > 0) {
            // Cashbox rows and their JUMLAH row are written only when there is at least one
            // cashbox. With none, the section is just its two title rows. With two cashboxes, rows
            // 20 and 21 hold them and row 22 holds the total.
            double jumlahIn = 0;
            double jumlahOut = 0;
            double jumlahNett = 0;
            for (int i = 0; i < cashflowList.size(); i++) {
                Cashflow cashflow = cashflowList.get(i);
                jumlahIn += cashflow.getIn();
                jumlahOut += cashflow.getOut();
                jumlahNett += cashflow.getValue();

                rL++;
                Row rKeuanganRow = sheet.createRow(rL);
                Cell cKeuanganRowName = rKeuanganRow.createCell(0);
                cKeuanganRowName.setCellValue(cashflow.getCashboxName());
                cKeuanganRowName.setCellStyle(topBorderStyle);

                Cell cKeuanganRowIn = rKeuanganRow.createCell(1);
                cKeuanganRowIn.setCellValue(cashflow.getIn());
                cKeuanganRowIn.setCellStyle(topBorderStyleAlignRight);

                Cell cKeuanganRowOut = rKeuanganRow.createCell(2);
                cKeuanganRowOut.setCellValue(cashflow.getOut());
                cKeuanganRowOut.setCellStyle(topBorderStyleAlignRight);

                Cell cKeuanganRowValue = rKeuanganRow.createCell(3);
                cKeuanganRowValue.setCellValue(cashflow.getValue());
                cKeuanganRowValue.setCellStyle(topBorderStyleAlignRight);
            }

            // The total row's label is right-aligned and its sums come from plain += over the
            // getters, matching the screen's cashbox total.
            rL++;
            Row rKeuanganRowTotal = sheet.createRow(rL);
            Cell cKeuanganRowName = rKeuanganRowTotal.createCell(0);
            cKeuanganRowName.setCellValue("JUMLAH");
            cKeuanganRowName.setCellStyle(topBorderStyleAlignRight);

            Cell cKeuanganRowIn = rKeuanganRowTotal.createCell(1);
            cKeuanganRowIn.setCellValue(jumlahIn);
            cKeuanganRowIn.setCellStyle(topBorderStyleAlignRight);

            Cell cKeuanganRowOut = rKeuanganRowTotal.createCell(2);
            cKeuanganRowOut.setCellValue(jumlahOut);
            cKeuanganRowOut.setCellStyle(topBorderStyleAlignRight);

            Cell cKeuanganRowValue = rKeuanganRowTotal.createCell(3);
            cKeuanganRowValue.setCellValue(jumlahNett);
            cKeuanganRowValue.setCellStyle(topBorderStyleAlignRight);
        }

        rL++;
        Row rSpace12 = sheet.createRow(rL);
        Cell cSpace12 = rSpace12.createCell(0);
        cSpace12.setCellValue(" ");
        cSpace12.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace13 = sheet.createRow(rL);
        Cell cSpace13 = rSpace13.createCell(0);
        cSpace13.setCellValue(" ");
        cSpace13.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        // The operator table follows two blank rows and uses the same four columns as the cashbox
        // table.
        Row rCashierHeader = sheet.createRow(rL);
        Cell cCashier = rCashierHeader.createCell(0);
        cCashier.setCellValue("TRANSAKSI OPERATOR");
        cCashier.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rCashierName = sheet.createRow(rL);
        Cell cCashierName = rCashierName.createCell(0);
        cCashierName.setCellValue("NAMA");
        cCashierName.setCellStyle(backAbuAlignCenter);

        Cell cCashierInName = rCashierName.createCell(1);
        cCashierInName.setCellValue("MASUK");
        cCashierInName.setCellStyle(backAbuAlignCenter);

        Cell cCashierOutName = rCashierName.createCell(2);
        cCashierOutName.setCellValue("KELUAR");
        cCashierOutName.setCellStyle(backAbuAlignCenter);

        Cell cCashierValueName = rCashierName.createCell(3);
        cCashierValueName.setCellValue("SALDO");
        cCashierValueName.setCellStyle(backAbuAlignCenter);

        // Operator rows carry the operator's real name, and unlike the cashbox table, no total row
        // follows them.
        if (cashflowOperatorList.size() > 0) {

            for (int i = 0; i < cashflowOperatorList.size(); i++) {
                Cashflow cashflow = cashflowOperatorList.get(i);

                rL++;
                Row rCashier = sheet.createRow(rL);

                Cell cCashierRealName = rCashier.createCell(0);
                cCashierRealName.setCellValue(cashflow.getOperatorRealname());
                cCashierRealName.setCellStyle(topBorderStyle);

                Cell cCashierInRealName = rCashier.createCell(1);
                cCashierInRealName.setCellValue(cashflow.getIn());
                cCashierInRealName.setCellStyle(topBorderStyleAlignRight);

                Cell cCashierOutRealName = rCashier.createCell(2);
                cCashierOutRealName.setCellValue(cashflow.getOut());
                cCashierOutRealName.setCellStyle(topBorderStyleAlignRight);

                Cell cCashierSaldoRealName = rCashier.createCell(3);
                cCashierSaldoRealName.setCellValue(cashflow.getValue());
                cCashierSaldoRealName.setCellStyle(topBorderStyleAlignRight);
            }
        }

        rL++;
        Row rSpace14 = sheet.createRow(rL);
        Cell cSpace14 = rSpace14.createCell(0);
        cSpace14.setCellValue(" ");
        cSpace14.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace15 = sheet.createRow(rL);
        Cell cSpace15 = rSpace15.createCell(0);
        cSpace15.setCellValue(" ");
        cSpace15.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));


        //EXCEL LIST TRANSAKSI PENJUALAN
        rL++;
        // Sell table: the date is merged across columns 0 and 1, so LABA and NILAI fall in columns
        // 2 and 3. Every data row and the JUMLAH row repeat that merge to stay aligned with the
        // title row.
        Row rPenjualan = sheet.createRow(rL);
        Cell cPenjualan = rPenjualan.createCell(0);
        cPenjualan.setCellValue("TRANSAKSI PENJUALAN");
        cPenjualan.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rPenjualanName = sheet.createRow(rL);
        Cell cPenjualanDate = rPenjualanName.createCell(0);
        cPenjualanDate.setCellValue("TANGGAL");
        cPenjualanDate.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

        Cell cPenjualanLaba = rPenjualanName.createCell(2);
        cPenjualanLaba.setCellValue("LABA");
        cPenjualanLaba.setCellStyle(backAbuAlignCenter);

        Cell cPenjualanValue = rPenjualanName.createCell(3);
        cPenjualanValue.setCellValue("NILAI");
        cPenjualanValue.setCellStyle(backAbuAlignCenter);

        // Sums for the JUMLAH row are accumulated with diTambah while the rows are written. The
        // JUMLAH row is written even when sellList is empty, and then shows 0 and 0.
        double cProfit = 0, cTotal = 0;
        for (int i = 0; i < sellList.size(); i++) {
            Transaction transaction = sellList.get(i);

            // TRANSAKSI
            rL++;
            Row rTransactionSell = sheet.createRow(rL);

            Cell cTransactionDate = rTransactionSell.createCell(0);
            // The date text is built from the timestamp here, and unlike reportLoad, the
            // Transaction objects are not modified.
            cTransactionDate.setCellValue(TimeFunc.getDate(transaction.getTimestamp()));
            cTransactionDate.setCellStyle(topBorderStyle);
            sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

            Cell cTransactionProfit = rTransactionSell.createCell(2);
            cTransactionProfit.setCellValue(transaction.getProfit());
            cTransactionProfit.setCellStyle(topBorderStyleAlignRight);

            Cell cTransactionTotal = rTransactionSell.createCell(3);
            cTransactionTotal.setCellValue(transaction.getTotal());
            cTransactionTotal.setCellStyle(topBorderStyleAlignRight);

            cProfit = StringFunc.diTambah(cProfit, transaction.getProfit());
            cTotal = StringFunc.diTambah(cTotal, transaction.getTotal());
        }

        // JUMLAH
        rL++;
        Row r1Jumlah = sheet.createRow(rL);
        Cell cJumlah1 = r1Jumlah.createCell(0);
        cJumlah1.setCellValue("JUMLAH");
        cJumlah1.setCellStyle(topBorderStyleAlignRight);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

        Cell cTransactionProfit1 = r1Jumlah.createCell(2);
        cTransactionProfit1.setCellValue(cProfit);
        cTransactionProfit1.setCellStyle(topBorderStyleAlignRight);

        Cell cTransactionTotal1 = r1Jumlah.createCell(3);
        cTransactionTotal1.setCellValue(cTotal);
        cTransactionTotal1.setCellStyle(topBorderStyleAlignRight);


        rL++;
        Row rSpace16 = sheet.createRow(rL);
        Cell cSpace16 = rSpace16.createCell(0);
        cSpace16.setCellValue(" ");
        cSpace16.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace17 = sheet.createRow(rL);
        Cell cSpace17 = rSpace17.createCell(0);
        cSpace17.setCellValue(" ");
        cSpace17.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        //EXCEL LIST TRANSAKSI RETUR PENJUALAN
        rL++;
        // The RSELL table repeats the sell layout and totals with its own accumulators.
        Row rPenjualanRetur = sheet.createRow(rL);
        Cell cPenjualanRetur = rPenjualanRetur.createCell(0);
        cPenjualanRetur.setCellValue("TRANSAKSI RETUR PENJUALAN");
        cPenjualanRetur.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rPenjualanReturName = sheet.createRow(rL);
        Cell cPenjualanReturDate = rPenjualanReturName.createCell(0);
        cPenjualanReturDate.setCellValue("TANGGAL");
        cPenjualanReturDate.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

        Cell cPenjualanReturLaba = rPenjualanReturName.createCell(2);
        cPenjualanReturLaba.setCellValue("LABA");
        cPenjualanReturLaba.setCellStyle(backAbuAlignCenter);

        Cell cPenjualanReturValue = rPenjualanReturName.createCell(3);
        cPenjualanReturValue.setCellValue("NILAI");
        cPenjualanReturValue.setCellStyle(backAbuAlignCenter);

        double cProfitRsell = 0, cTotalRsell = 0;
        for (int i = 0; i < rsellList.size(); i++) {
            Transaction transaction = rsellList.get(i);

            // TRANSAKSI
            rL++;
            Row rTransactionSell = sheet.createRow(rL);


            Cell cTransactionDate = rTransactionSell.createCell(0);
            cTransactionDate.setCellValue(TimeFunc.getDate(transaction.getTimestamp()));
            cTransactionDate.setCellStyle(topBorderStyle);
            sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

            Cell cTransactionProfit = rTransactionSell.createCell(2);
            cTransactionProfit.setCellValue(transaction.getProfit());
            cTransactionProfit.setCellStyle(topBorderStyleAlignRight);

            Cell cTransactionTotal = rTransactionSell.createCell(3);
            cTransactionTotal.setCellValue(transaction.getTotal());
            cTransactionTotal.setCellStyle(topBorderStyleAlignRight);

            cProfitRsell = StringFunc.diTambah(cProfitRsell, transaction.getProfit());
            cTotalRsell = StringFunc.diTambah(cTotalRsell, transaction.getTotal());
        }

        // JUMLAH
        rL++;
        Row r1JumlahRSell = sheet.createRow(rL);
        Cell cJumlah1RSell = r1JumlahRSell.createCell(0);
        cJumlah1RSell.setCellValue("JUMLAH");
        cJumlah1RSell.setCellStyle(topBorderStyleAlignRight);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

        Cell cTransactionProfitRsell1 = r1JumlahRSell.createCell(2);
        cTransactionProfitRsell1.setCellValue(cProfitRsell);
        cTransactionProfitRsell1.setCellStyle(topBorderStyleAlignRight);

        Cell cTransactionTotalRSell1 = r1JumlahRSell.createCell(3);
        cTransactionTotalRSell1.setCellValue(cTotalRsell);
        cTransactionTotalRSell1.setCellStyle(topBorderStyleAlignRight);

        rL++;
        Row rSpace18 = sheet.createRow(rL);
        Cell cSpace18 = rSpace18.createCell(0);
        cSpace18.setCellValue(" ");
        cSpace18.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace19 = sheet.createRow(rL);
        Cell cSpace19 = rSpace19.createCell(0);
        cSpace19.setCellValue(" ");
        cSpace19.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        //EXCEL LIST TRANSAKSI PEMBELIAN
        rL++;
        Row rPembelian = sheet.createRow(rL);
        Cell cPembelian = rPembelian.createCell(0);
        cPembelian.setCellValue("TRANSAKSI PEMBELIAN");
        cPembelian.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        // Purchase tables have no profit column, so the date spans columns 0 to 2 and NILAI sits
        // alone in column 3; data and JUMLAH rows use the same merge.
        Row rPembelianName = sheet.createRow(rL);
        Cell cPembelianDate = rPembelianName.createCell(0);
        cPembelianDate.setCellValue("TANGGAL");
        cPembelianDate.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 2));

        Cell cPembelianValue = rPembelianName.createCell(3);
        cPembelianValue.setCellValue("NILAI");
        cPembelianValue.setCellStyle(backAbuAlignCenter);

        // The BUY total is summed with diTambah from getTotal only, and its JUMLAH row is written
        // even with no purchases.
        double cTotalBuy = 0;
        for (int i = 0; i < buyList.size(); i++) {
            Transaction transaction = buyList.get(i);

            rL++;
            Row rTransactionBuy = sheet.createRow(rL);

            Cell cTransactionDate = rTransactionBuy.createCell(0);
            cTransactionDate.setCellValue(TimeFunc.getDate(transaction.getTimestamp()));
            cTransactionDate.setCellStyle(topBorderStyle);
            sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 2));

            Cell cTransactionTotalBuy = rTransactionBuy.createCell(3);
            cTransactionTotalBuy.setCellValue(transaction.getTotal());
            cTransactionTotalBuy.setCellStyle(topBorderStyleAlignRight);

            cTotalBuy = StringFunc.diTambah(cTotalBuy, transaction.getTotal());
        }

        // JUMLAH
        rL++;
        Row r1JumlahPembelian = sheet.createRow(rL);
        Cell cJumlah1Pembelian = r1JumlahPembelian.createCell(0);
        cJumlah1Pembelian.setCellValue("JUMLAH");
        cJumlah1Pembelian.setCellStyle(topBorderStyleAlignRight);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 2));

        Cell cTransactionTotalPembelian1 = r1JumlahPembelian.createCell(3);
        cTransactionTotalPembelian1.setCellValue(cTotalBuy);
        cTransactionTotalPembelian1.setCellStyle(topBorderStyleAlignRight);

        rL++;
        Row rSpace20 = sheet.createRow(rL);
        Cell cSpace20 = rSpace20.createCell(0);
        cSpace20.setCellValue(" ");
        cSpace20.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace21 = sheet.createRow(rL);
        Cell cSpace21 = rSpace21.createCell(0);
        cSpace21.setCellValue(" ");
        cSpace21.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        //EXCEL LIST TRANSAKSI RETUR PEMBELIAN
        rL++;
        // The RBUY table repeats the purchase layout, with dates merged over columns 0 to 2 and a
        // separate total.
        Row rPembelianRetur = sheet.createRow(rL);
        Cell cPembelianRetur = rPembelianRetur.createCell(0);
        cPembelianRetur.setCellValue("TRANSAKSI RETUR PEMBELIAN");
        cPembelianRetur.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rPembelianReturName = sheet.createRow(rL);
        Cell cPembelianReturDate = rPembelianReturName.createCell(0);
        cPembelianReturDate.setCellValue("TANGGAL");
        cPembelianReturDate.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 2));

        Cell cPembelianReturValue = rPembelianReturName.createCell(3);
        cPembelianReturValue.setCellValue("NILAI");
        cPembelianReturValue.setCellStyle(backAbuAlignCenter);

        double cTotalRbuy = 0;
        for (int i = 0; i < rbuyList.size(); i++) {
            Transaction transaction = rbuyList.get(i);

            // TRANSAKSI
            rL++;
            Row rTransactionSell = sheet.createRow(rL);


            Cell cTransactionDate = rTransactionSell.createCell(0);
            cTransactionDate.setCellValue(TimeFunc.getDate(transaction.getTimestamp()));
            cTransactionDate.setCellStyle(topBorderStyle);
            sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 2));

            Cell cTransactionTotal = rTransactionSell.createCell(3);
            cTransactionTotal.setCellValue(transaction.getTotal());
            cTransactionTotal.setCellStyle(topBorderStyleAlignRight);

            cTotalRbuy = StringFunc.diTambah(cTotalRbuy, transaction.getTotal());
        }

        // JUMLAH
        rL++;
        Row r1JumlahRbuy = sheet.createRow(rL);
        Cell cJumlah1Rbuy = r1JumlahRbuy.createCell(0);
        cJumlah1Rbuy.setCellValue("JUMLAH");
        cJumlah1Rbuy.setCellStyle(topBorderStyleAlignRight);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 2));

        Cell cTransactionTotalRbuy1 = r1JumlahRbuy.createCell(3);
        cTransactionTotalRbuy1.setCellValue(cTotalRbuy);
        cTransactionTotalRbuy1.setCellStyle(topBorderStyleAlignRight);

        rL++;
        Row rSpace22 = sheet.createRow(rL);
        Cell cSpace22 = rSpace22.createCell(0);
        cSpace22.setCellValue(" ");
        cSpace22.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace23 = sheet.createRow(rL);
        Cell cSpace23 = rSpace23.createCell(0);
        cSpace23.setCellValue(" ");
        cSpace23.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        //EXCEL LIST PERINGKAT CUSTOMER
        rL++;
        // The customer ranking uses the sell-style split: name over columns 0 and 1, then LABA and
        // NILAI.
        Row rPeringkatHeader = sheet.createRow(rL);
        Cell cPeringkat = rPeringkatHeader.createCell(0);
        cPeringkat.setCellValue("PERINGKAT CUSTOMER");
        cPeringkat.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rPeringkatName = sheet.createRow(rL);
        Cell cPeringkatDate = rPeringkatName.createCell(0);
        cPeringkatDate.setCellValue("NAMA");
        cPeringkatDate.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

        Cell cPeringkatLaba = rPeringkatName.createCell(2);
        cPeringkatLaba.setCellValue("LABA");
        cPeringkatLaba.setCellStyle(backAbuAlignCenter);

        Cell cPeringkatValue = rPeringkatName.createCell(3);
        cPeringkatValue.setCellValue("NILAI");
        cPeringkatValue.setCellStyle(backAbuAlignCenter);

        for (int i = 0; i < customerList.size(); i++) {
            Transaction customer = customerList.get(i);

            rL++;
            Row rPeringkat = sheet.createRow(rL);

            Cell cPeringkatCustomerName = rPeringkat.createCell(0);
            // Each name is prefixed with its 1-based position, so the third entry reads 3, a
            // period, a space and the customer's real name. No total row follows the list.
            cPeringkatCustomerName.setCellValue(StringFunc.toStr(i + 1) + ". " + customer.getCustomerRealname());
            cPeringkatCustomerName.setCellStyle(topBorderStyle);
            sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 1));

            Cell cPeringkatCustomerLaba = rPeringkat.createCell(2);
            cPeringkatCustomerLaba.setCellValue(customer.getProfit());
            cPeringkatCustomerLaba.setCellStyle(topBorderStyleAlignRight);

            Cell cPeringkatCustomerTotal = rPeringkat.createCell(3);
            cPeringkatCustomerTotal.setCellValue(customer.getTotal());
            cPeringkatCustomerTotal.setCellStyle(topBorderStyleAlignRight);
        }


        rL++;
        Row rSpace241 = sheet.createRow(rL);
        Cell cSpace241 = rSpace241.createCell(0);
        cSpace241.setCellValue(" ");
        cSpace241.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace25 = sheet.createRow(rL);
        Cell cSpace25 = rSpace25.createCell(0);
        cSpace25.setCellValue(" ");
        cSpace25.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        //EXCEL LIST PERINGKAT SUPPLIER
        rL++;
        // The supplier ranking has no profit column, so the name spans columns 0 to 2 and the
        // total sits in column 3, with the same numbering as the customers.
        Row rPeringkatHeaderSupplier = sheet.createRow(rL);
        Cell cPeringkatSupplier = rPeringkatHeaderSupplier.createCell(0);
        cPeringkatSupplier.setCellValue("PERINGKAT SUPPLIER");
        cPeringkatSupplier.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rPeringkatNameSupplier = sheet.createRow(rL);
        Cell cPeringkatDateSupplier = rPeringkatNameSupplier.createCell(0);
        cPeringkatDateSupplier.setCellValue("NAMA");
        cPeringkatDateSupplier.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 2));

        Cell cPeringkatValueSupplier = rPeringkatNameSupplier.createCell(3);
        cPeringkatValueSupplier.setCellValue("NILAI");
        cPeringkatValueSupplier.setCellStyle(backAbuAlignCenter);

        for (int i = 0; i < supplierList.size(); i++) {
            Transaction supplier = supplierList.get(i);

            rL++;
            Row rPeringkatSupplier = sheet.createRow(rL);

            Cell cPeringkatSupplierName = rPeringkatSupplier.createCell(0);
            cPeringkatSupplierName.setCellValue(StringFunc.toStr(i + 1) + ". " + supplier.getSupplierRealname());
            cPeringkatSupplierName.setCellStyle(topBorderStyle);
            sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 2));

            Cell cPeringkatSupplierTotal = rPeringkatSupplier.createCell(3);
            cPeringkatSupplierTotal.setCellValue(supplier.getTotal());
            cPeringkatSupplierTotal.setCellStyle(topBorderStyleAlignRight);
        }

        //EXCEL LIST PRODUK LARIS
        CartDataSource cartDataSource = new CartDataSource(mContext);
        // Products are queried only now, after the supplier table, with the same arguments
        // reportLoad uses for the product list.
        cartDataSource.open();
        LinkedList<Cart> cartList = cartDataSource.productRatingByMonthYear(mBulan, mTahun, 0);
        cartDataSource.close();

        rL++;
        Row rSpace26 = sheet.createRow(rL);
        Cell cSpace26 = rSpace26.createCell(0);
        cSpace26.setCellValue(" ");
        cSpace26.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rSpace27 = sheet.createRow(rL);
        Cell cSpace27 = rSpace27.createCell(0);
        cSpace27.setCellValue(" ");
        cSpace27.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rPeringkatProductHeader = sheet.createRow(rL);
        Cell cPeringkatProduct = rPeringkatProductHeader.createCell(0);
        cPeringkatProduct.setCellValue("PERINGKAT PRODUK");
        cPeringkatProduct.setCellStyle(backAbuAlignCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        rL++;
        Row rPeringkatProductName = sheet.createRow(rL);
        Cell cPeringkatProductName = rPeringkatProductName.createCell(0);
        cPeringkatProductName.setCellValue("PRODUK");
        cPeringkatProductName.setCellStyle(backAbuAlignCenter);

        Cell cPeringkatProductQty = rPeringkatProductName.createCell(1);
        cPeringkatProductQty.setCellValue("JUMLAH");
        cPeringkatProductQty.setCellStyle(backAbuAlignCenter);

        Cell cPeringkatProductLaba = rPeringkatProductName.createCell(2);
        cPeringkatProductLaba.setCellValue("LABA");
        cPeringkatProductLaba.setCellStyle(backAbuAlignCenter);

        Cell cPeringkatProduct3 = rPeringkatProductName.createCell(3);
        cPeringkatProduct3.setCellValue("NILAI");
        cPeringkatProduct3.setCellStyle(backAbuAlignCenter);

        // Product rows fill all four columns without merging: numbered name, amount, profit and
        // sale value, in returned order.
        if (cartList.size() > 0) {
            for (int i = 0; i < cartList.size(); i++) {
                Cart cart = cartList.get(i);

                rL++;
                Row rPeringkatProduct = sheet.createRow(rL);

                Cell cPeringkatProduct0 = rPeringkatProduct.createCell(0);
                cPeringkatProduct0.setCellValue(
                        StringFunc.toStr(i + 1) + ". " + cart.getProductName());
                cPeringkatProduct0.setCellStyle(topBorderStyle);

                Cell cPeringkatProduct01 = rPeringkatProduct.createCell(1);
                cPeringkatProduct01.setCellValue(cart.getAmount());
                cPeringkatProduct01.setCellStyle(topBorderStyleAlignRight);

                Cell cPeringkatProduct1 = rPeringkatProduct.createCell(2);
                cPeringkatProduct1.setCellValue(cart.getProfit());
                cPeringkatProduct1.setCellStyle(topBorderStyleAlignRight);

                Cell cPeringkatProduct2 = rPeringkatProduct.createCell(3);
                cPeringkatProduct2.setCellValue(cart.getSaleValue());
                cPeringkatProduct2.setCellStyle(topBorderStyleAlignRight);

            }
        }

        // FOOTER
        rL++;
        // The footer follows the last product row after the usual two blank rows and is merged
        // across the full width.
        Row rFooter = sheet.createRow(rL);
        Cell cFooter = rFooter.createCell(0);
        cFooter.setCellValue("powered by KasirToko Portable");
        cFooter.setCellStyle(alignHorizontalCenter);
        sheet.addMergedRegion(new CellRangeAddress(rL, rL, 0, 3));

        //Set Width
        sheet.setColumnWidth(0, 5000);
        // Column widths are in units of 1/256 of a character width, so 5000 gives each of the four
        // columns about 19 characters.
        sheet.setColumnWidth(1, 5000);
        sheet.setColumnWidth(2, 5000);
        sheet.setColumnWidth(3, 5000);

        FileOutputStream fileOutputStream = null;

        //Write
        try {
            // The workbook is written in one call. FileOutputStream truncates an existing file of
            // the same name, so repeated exports for a month replace it.
            fileOutputStream = new FileOutputStream(file);
            workbook.write(fileOutputStream);
            Log.w("FileUtils", "Writing file " + file.getName());
        } catch (IOException e) {
            // Any failure while opening or writing makes the result false. The IOException catch
            // comes first so its log line names the file, and the general catch covers other
            // runtime failures from the write.
            success = false;
            Log.w("FileUtils", "Error writing " + file.getName(), e);
        } catch (Exception e) {
            success = false;
            Log.w("FileUtils", "Failed to save file", e);
        } finally {
            // The stream is closed in finally whether or not writing succeeded. An error from
            // close is ignored and does not change the result.
            try {
                if (null != fileOutputStream) {
                    fileOutputStream.close();
                }
            } catch (Exception ex) {
            }
        }

        // True means the file was written, and callers use that to decide whether to open or email
        // it.
        return success;
    }

}
