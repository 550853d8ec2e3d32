/*
 * Shows one day's sales and cash report for the shop and exports it as an .xls workbook that can
 * be opened or emailed. The day shown is held in mTimestamp, which starts at the current time and
 * is replaced by the date picker; every query, file name and heading is derived from it as day,
 * month and year strings. Screen loading runs load, which after a short delay calls reportLoad to
 * query the transaction, cashflow and cart data sources, fill the three list adapters and resize
 * their ListViews. The options menu leads to createExcel or emailExcel, which both build the same
 * file through saveExcel; saveExcel runs the same queries again and lays the results out row by
 * row. onCreateView must run before load, since it creates the loading dialog, the adapters and
 * the text views that reportLoad writes to.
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
import com.norritec.app.portable.kasirtoko.adapter.ReportCashflowAdapter;
import com.norritec.app.portable.kasirtoko.adapter.ReportOperatorCashflowAdapter;
import com.norritec.app.portable.kasirtoko.adapter.ReportProductAdapter;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.MyDatePicker;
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

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Its host activity must be a PosActivity, because onCreateView casts getActivity() to that type
 * to set the action bar title.
 */
public class FragmentReportDay extends Fragment {
    /**
     * Host activity, set in onCreate and again in onCreateView; the data sources, toasts, dialogs
     * and intents all use it.
     */
    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Store name, address, phone and email for the export header and the email recipient; it stays
     * this default object when no saved login JSON is found.
     */
    LoginDetail loginDetail = new LoginDetail();

    ProgressView progressView;
    /**
     * Report container that shareReport renders into an image.
     */
    LinearLayout linearLayoutContent;
    TextView txtProfit, txtOmset, txtCashIn, txtCashOut, txtProfitNeto;

    /**
     * mTimestamp is the only date value that queries, labels and file names read. mDay, mMonth and
     * mYear are refreshed from it only when the date picker is opened, and serve only to preset
     * the picker.
     */
    int mTimestamp = TimeFunc.getTimestamp(),
        mDay = TimeFunc.getDayInt(),
        mMonth = TimeFunc.getMonthIdx(),
        mYear = TimeFunc.getYearInt();

    // transaction cashflow list
    ListView listViewCashflow, listViewCashflowOperator, listViewCartProduct;
    /**
     * Each adapter starts with an empty list in onCreateView and is cleared and refilled by every
     * reportLoad.
     */
    ReportCashflowAdapter reportCashflowAdapter;
    ReportOperatorCashflowAdapter reportOperatorCashflowAdapter;
    ReportProductAdapter reportProductAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_fragment_share, menu);
    }

    /**
     * Every item returns true, including ids the switch does not match, so no selection reaches
     * the superclass. Both cases write the workbook for mTimestamp: menu_share then emails it,
     * menu_excel then opens it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_share:
                emailExcel();
                return true;
            case R.id.menu_excel:
                createExcel();
                return true;
        }
        return true;
    }

    /**
     * Captures the report container as laporan_harian.png in the KasirToko root directory and
     * offers it through a share chooser. Each call overwrites the previous image. A failed write
     * is only printed as a stack trace, and the share intent is still sent for the file.
     */
    private void shareReport() {
        linearLayoutContent.setDrawingCacheEnabled(true);
        Bitmap bitmap = getBitmapFromView(linearLayoutContent);

        if (bitmap != null) {

            AppDir appDir = new AppDir("KasirToko");
            // mkdir creates only the last path segment, so the root is made only when its parent
            // directory already exists.
            if(!appDir.rootDir().exists())
                appDir.rootDir().mkdir();

            File rootDir = appDir.rootDir();

            File file = new File(rootDir, "laporan_harian.png");

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // PNG is lossless, so the encoder ignores the quality value 85.
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // From API 26 the file goes out through a FileProvider content URI whose authority is
            // the package name plus ".provider"; getUriForFile throws if no provider with that
            // authority covers the KasirToko directory. Older versions pass a plain file URI.
            if(Build.VERSION.SDK_INT >= 26){
                Uri contentUri = FileProvider.getUriForFile(mContext,
                        mContext.getApplicationContext().getPackageName() + ".provider", file);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "LAPORAN HARIAN " + TimeFunc.getDate(mTimestamp));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                mContext.startActivity(Intent.createChooser(shareIntent, "SHARE"));
            } else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "LAPORAN HARIAN " + TimeFunc.getDate(mTimestamp));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                mContext.startActivity(Intent.createChooser(shareIntent, "SHARE"));
            }
        } else {
            Toast.makeText(mContext, "Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of its current size: the background drawable
     * first, or solid white when there is none, then the view itself on top. The view must already
     * be laid out, because Bitmap.createBitmap throws IllegalArgumentException for a zero width or
     * height.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the platform never invokes this fragment's onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);

        // The saved login is a JSON string. "false" is the default used to detect that none was
        // stored, in which case the LoginDetail from the field initializer is kept.
        String jsonLoginDetail = appSettings.getString("login_detail", "false");
        if (!jsonLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(jsonLoginDetail);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Laporan Harian");
        View v = inflater.inflate(R.layout.f_fragment_report_day, container, false);
        // Forces the inflated root to fill its container in both directions.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) v.findViewById(R.id.progressView);
        linearLayoutContent = (LinearLayout) v.findViewById(R.id.linearLayoutContent);
        txtProfit = (TextView) v.findViewById(R.id.txtProfit);
        txtOmset = (TextView) v.findViewById(R.id.txtOmset);
        txtCashIn = (TextView) v.findViewById(R.id.txtCashIn);
        txtCashOut = (TextView) v.findViewById(R.id.txtCashOut);
        txtProfitNeto = (TextView) v.findViewById(R.id.txtProfitNeto);

        final Button buttonCalendar = (Button) v.findViewById(R.id.buttonCalendar);
        buttonCalendar.setText(TimeFunc.getDate(mTimestamp));
        buttonCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recomputed from mTimestamp on each click, so the picker opens on the day now
                // shown rather than the day the fragment was created.
                mDay = TimeFunc.getDayInt(mTimestamp);
                mMonth = TimeFunc.getMonthIdx(mTimestamp);
                mYear = TimeFunc.getYearInt(mTimestamp);
                MyDatePicker myDatePicker = new MyDatePicker(mContext);
                myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                    // Only the timestamp callback is acted on; onDate is left empty.
                    @Override
                    public void onDate(int day, int month, int year) {

                    }

                    @Override
                    public void onTimestamp(int timestamp) {
                        // The new timestamp is stored first, so later menu exports use the picked
                        // day; then the button label is updated and the report reloaded.
                        mTimestamp = timestamp;
                        buttonCalendar.setText(TimeFunc.getDate(mTimestamp));
                        load(mTimestamp);
                    }
                });
            }
        });

        listViewCashflow = (ListView) v.findViewById(R.id.listViewCashflow);
        // Both cashflow lists use the same row layout resource, each with its own adapter class.
        reportCashflowAdapter = new ReportCashflowAdapter(mContext, R.layout.a_transaction_report_cashflow_adapter, new LinkedList<Cashflow>());
        listViewCashflow.setAdapter(reportCashflowAdapter);

        listViewCashflowOperator = (ListView) v.findViewById(R.id.listViewCashflowOperator);
        reportOperatorCashflowAdapter = new ReportOperatorCashflowAdapter(mContext, R.layout.a_transaction_report_cashflow_adapter, new LinkedList<Cashflow>());
        listViewCashflowOperator.setAdapter(reportOperatorCashflowAdapter);

        listViewCartProduct = (ListView) v.findViewById(R.id.listViewCartProduct);
        reportProductAdapter = new ReportProductAdapter(mContext, R.layout.a_transaction_report_product_adapter, new LinkedList<Cart>());
        listViewCartProduct.setAdapter(reportProductAdapter);

        // The first load uses today's timestamp, or the last picked day when the view is rebuilt
        // on the same fragment instance, since mTimestamp is a field.
        load(mTimestamp);

        return v;
    }

    /**
     * Shows the loading dialog, then runs reportLoad 500 ms later through a Handler bound to the
     * calling thread, which is the main thread for both callers here. The dialog is hidden just
     * before reportLoad starts, so it is visible only during the delay, not while the queries run.
     * Several quick calls each queue their own run, and the last one to fire decides what stays on
     * screen.
     */
    private void load(final int timestamp) {
        loading.show();
        android.os.Handler hand = new android.os.Handler();
        hand.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading.hide();
                reportLoad(timestamp);
            }
        }, 500);
    }

    /**
     * Rebuilds the on-screen report for one day synchronously on the calling thread. Each data
     * source is opened, queried and closed before the next is used, and the lists are resized only
     * at the end.
     */
    private void reportLoad(int timestamp) {
        // Clearing and zeroing first means empty query results leave zeros and empty lists rather
        // than the previous day's figures.
        reportCashflowAdapter.clear();
        reportOperatorCashflowAdapter.clear();
        reportProductAdapter.clear();

        txtProfit.setText("0");
        txtOmset.setText("0");
        txtCashIn.setText("0");
        txtCashOut.setText("0");
        txtProfitNeto.setText("0");

        // These day, month and year strings are the keys all three data sources filter on;
        // saveExcel derives them the same way.
        String day = TimeFunc.getDay(timestamp),
                month = TimeFunc.getMonth(timestamp),
                year = TimeFunc.getYear(timestamp);

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        Transaction sell = transactionDataSource.transactionSellDayMonthYear(day, month, year);
        Transaction rsell = transactionDataSource.transactionRsellDayMonthYear(day, month, year);
        transactionDataSource.close();

        // Profit merges the sell and rsell profits through StringFunc.diTambah, while the turnover
        // uses only the sell total.
        double profit = StringFunc.diTambah(sell.getProfit(), rsell.getProfit());
        double omset = sell.getTotal();

        txtProfit.setText(StringFunc.toStrUSD(profit));
        txtOmset.setText(StringFunc.toStrUSD(omset));

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        LinkedList<Cashflow> listCashflow = cashflowDataSource.cashflowGroupByCashboxDayMonthYear(day, month, year);
        LinkedList<Cashflow> listOperatorCashflow = cashflowDataSource.cashflowGroupByOperatorDayMonthYear(day, month, year);
        double cashIn = cashflowDataSource.pemasukanDayMonthYear(day, month, year);
        double cashOut = cashflowDataSource.pengeluaranDayMonthYear(day, month, year);
        cashflowDataSource.close();

        txtCashIn.setText(StringFunc.toStrUSD(cashIn));
        txtCashOut.setText(StringFunc.toStrUSD(cashOut));

        // The export labels this figure LABA + PEMASUKAN - PENGELUARAN; here it is built from
        // profit, cashIn and cashOut with diTambah and then diKurangi.
        double profitNeto = StringFunc.diKurangi(StringFunc.diTambah(profit, cashIn), cashOut);
        txtProfitNeto.setText(StringFunc.toStrUSD(profitNeto));

        // The cashbox list gets a synthetic JUMLAH row holding the column sums, appended after the
        // real rows and only when there is at least one. For example, rows with in/out/value
        // 100/20/80 and 50/0/50 give a JUMLAH row of 150/20/130. The operator and product lists
        // get no total row.
        if(listCashflow.size() > 0) {
            double tIn = 0, tOut = 0, tVal = 0;
            for (int i=0; i<listCashflow.size(); i++){
                Cashflow sto = listCashflow.get(i);
                tIn += sto.getIn();
                tOut += sto.getOut();
                tVal += sto.getValue();
                reportCashflowAdapter.add(sto);
            }
            // JUMLAH
            Cashflow sto = new Cashflow();
            sto.setCashboxName("JUMLAH");
            sto.setIn(tIn);
            sto.setOut(tOut);
            sto.setValue(tVal);
            reportCashflowAdapter.add(sto);
        }

        if(listOperatorCashflow.size() > 0) {
            for (int i=0; i<listOperatorCashflow.size(); i++){
                Cashflow sto = listOperatorCashflow.get(i);
                reportOperatorCashflowAdapter.add(sto);
            }
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> listCart = cartDataSource.productSellByDayMonthYear(day, month, year);
        cartDataSource.close();

        if(listCart.size() > 0) {
            for (int i=0; i<listCart.size(); i++){
                Cart sto = listCart.get(i);
                reportProductAdapter.add(sto);
            }
        }

        // Heights are set only after all adapters are filled, because the measurement walks the
        // adapter rows that exist now; afterwards each list is tall enough to show every row
        // without scrolling on its own.
        setListViewHeightBasedOnChildren(listViewCashflow);
        setListViewHeightBasedOnChildren(listViewCashflowOperator);
        setListViewHeightBasedOnChildren(listViewCartProduct);
    }

    /**
     * Sets a ListView's height to its top and bottom padding plus every row's measured height plus
     * the dividers between rows. Rows are built fresh with getView(i, null, ...) and measured with
     * measure(0, 0), unspecified in both directions, so each reports its natural size. Rows that
     * are ViewGroups first have their layout params replaced with WRAP_CONTENT in both directions.
     * For example three rows of 40 px with 1 px dividers and no padding give 120 + 2 = 122.
     */
    public void setListViewHeightBasedOnChildren(ListView mListView) {
        ListAdapter listAdapter = mListView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = mListView.getPaddingTop() + mListView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, mListView);
            if (listItem instanceof ViewGroup)
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one; with an empty adapter the factor
        // is -1, so one divider height is subtracted from the padding total.
        int divider = mListView.getDividerHeight() * (listAdapter.getCount() - 1);
        params.height = totalHeight + divider;
        mListView.setLayoutParams(params);
    }

    /**
     * Writes the day's workbook to the excel folder under KasirToko as
     * LAPORAN_HARIAN_<day>_<month>_<year>.xls, replacing any earlier export of the same day. On
     * success it shows the path and tries to open the file in a viewer for the .xls type; when
     * saving fails nothing is shown.
     */
    private void createExcel() {
        final String filename = "LAPORAN_HARIAN_" + TimeFunc.getDay(mTimestamp) + "_" + TimeFunc.getMonth(mTimestamp) + "_" + TimeFunc.getYear(mTimestamp) + ".xls";

        AppDir appDir = new AppDir("KasirToko");
        // The root is created before the excel subfolder because mkdir makes only one directory
        // level per call.
        if(!appDir.rootDir().exists())
            appDir.rootDir().mkdir();

        if(!appDir.dir("excel").exists())
            appDir.dir("excel").mkdir();

        File file = appDir.dir("excel");
        File destination = new File(file, filename);
        if (saveExcel(destination)) {
            Toast.makeText(mContext,
                    "File excel telah disimpan ke " + destination.getAbsolutePath(),
                    Toast.LENGTH_LONG).show();
            // From API 26 the viewer gets a FileProvider content URI plus a read grant; older
            // versions get a plain file URI with no grant. In both branches an
            // ActivityNotFoundException, thrown when no app handles the type, is caught and
            // nothing further happens after the toast.
            if(Build.VERSION.SDK_INT >= 26){
                Uri contentUri = FileProvider.getUriForFile(mContext,
                        mContext.getApplicationContext().getPackageName() + ".provider", destination);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // setFlags replaces all existing flags, so the read-permission flag has to be
                // added afterwards with addFlags, as it is two lines below.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(contentUri, "application/vnd.ms-excel");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }else {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Uri uri = Uri.fromFile(destination);
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    private void emailExcel() {
        String day = TimeFunc.getDay(mTimestamp);
        String month = TimeFunc.getMonth(mTimestamp);
        String year = TimeFunc.getYear(mTimestamp);
        final String filename = "LAPORAN_HARIAN_" + day + "_" + month + "_" + year + ".xls";

        AppDir appDir = new AppDir("KasirToko");
        if(!appDir.rootDir().exists())
            appDir.rootDir().mkdir();

        if(!appDir.dir("excel").exists())
            appDir.dir("excel").mkdir();

        File file = appDir.dir("excel");
        File destination = new File(file, filename);
        if (saveExcel(destination)) {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("vnd.android.cursor.dir/email");
            // EXTRA_EMAIL expects a String array of recipients, so the single store address is
            // wrapped in one.
            email.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    loginDetail.getStoreEmail()
            });
            email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + destination.getAbsolutePath()));
            email.putExtra(Intent.EXTRA_SUBJECT, "LAPORAN_HARIAN_" + day + "_" + month + "_" + year);
            email.putExtra(Intent.EXTRA_TEXT, "Detail laporan ada pada attachment");
            startActivity(Intent.createChooser(email, "Kirim email..."));
        }
    }

    /**
     * Builds a single-sheet HSSF (.xls) workbook for the day in mTimestamp and writes it to
     * newFile. It returns true only when the write completes without an exception. All content
     * fits in columns 0 to 3, and the sections run in a fixed order: store header, profit and
     * turnover, cash in and out, net estimate, cashbox table, operator table, products sold,
     * footer.
     */
    private boolean saveExcel(File newFile){
        boolean success;

        Workbook wb = new HSSFWorkbook();
        Cell cell;

        // Styles belong to the workbook and are created once here, then shared by every cell that
        // uses them rather than being made per cell.
        CellStyle cellStyle1 = wb.createCellStyle();
        cellStyle1.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
        cellStyle1.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cellStyle1.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cellStyle1.setBorderTop(CellStyle.BORDER_MEDIUM);
        cellStyle1.setBorderRight(CellStyle.BORDER_MEDIUM);
        cellStyle1.setBorderBottom(CellStyle.BORDER_MEDIUM);
        cellStyle1.setBorderLeft(CellStyle.BORDER_MEDIUM);


        // cellJudul is the grey-filled, centred, bordered style used for every title and column
        // heading.
        CellStyle cellJudul = wb.createCellStyle();
        cellJudul.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
        cellJudul.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cellJudul.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cellJudul.setAlignment(CellStyle.ALIGN_CENTER);
        cellJudul.setBorderTop(CellStyle.BORDER_MEDIUM);
        cellJudul.setBorderRight(CellStyle.BORDER_MEDIUM);
        cellJudul.setBorderBottom(CellStyle.BORDER_MEDIUM);
        cellJudul.setBorderLeft(CellStyle.BORDER_MEDIUM);

        // cellStyleHeader centres text without borders; it is used for the store header, the blank
        // spacer rows and the footer.
        CellStyle cellStyleHeader = wb.createCellStyle();
        cellStyleHeader.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cellStyleHeader.setAlignment(CellStyle.ALIGN_CENTER);

        CellStyle cellStyle3 = wb.createCellStyle();
        cellStyle3.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cellStyle3.setAlignment(CellStyle.ALIGN_LEFT);

        CellStyle cellMerger = wb.createCellStyle();
        cellMerger.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cellMerger.setAlignment(CellStyle.ALIGN_RIGHT);

        // r starts at 0, and every later block adds one to it before createRow, so r always holds
        // the index of the row created last.
        int r = 0;
        Sheet sheet = wb.createSheet("LAPORAN HARIAN");
        Row row = sheet.createRow(r); // ROW 0
        cell = row.createCell(0);
        cell.setCellValue(loginDetail.getStoreName());
        cell.setCellStyle(cellStyleHeader);
        // CellRangeAddress takes first row, last row, first column and last column, so this merges
        // columns 0 to 3 of one row into a single cell; only cell 0 carries the value and style.
        CellRangeAddress cellRangeAddress1 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress1);

        r += 1;
        row = sheet.createRow(r); // ROW 1
        cell = row.createCell(0);
        cell.setCellValue(loginDetail.getStoreAddress());
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress12 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress12);

        r += 1;
        row = sheet.createRow(r); // ROW 2
        cell = row.createCell(0);
        cell.setCellValue(loginDetail.getStorePhone());
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress13 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress13);

        r += 1;
        row = sheet.createRow(r); // ROW 3
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress14 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress14);

        r += 1;
        row = sheet.createRow(r); // ROW 4
        cell = row.createCell(0);
        cell.setCellValue("LAPORAN TANGGAL " + TimeFunc.getDate(mTimestamp));
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress2 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress2);

        r += 1;
        row = sheet.createRow(r); // ROW 5
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress15 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress15);

        // cellStyle4 borders text cells such as names, cellStyle5 centres the net-profit figure,
        // and cellStyle6 right-aligns the numbers and the table JUMLAH label.
        CellStyle cellStyle4 = wb.createCellStyle();
        cellStyle4.setBorderTop(CellStyle.BORDER_MEDIUM);
        cellStyle4.setBorderRight(CellStyle.BORDER_MEDIUM);
        cellStyle4.setBorderBottom(CellStyle.BORDER_MEDIUM);
        cellStyle4.setBorderLeft(CellStyle.BORDER_MEDIUM);

        CellStyle cellStyle5 = wb.createCellStyle();
        cellStyle5.setAlignment(CellStyle.ALIGN_CENTER);
        cellStyle5.setBorderTop(CellStyle.BORDER_MEDIUM);
        cellStyle5.setBorderRight(CellStyle.BORDER_MEDIUM);
        cellStyle5.setBorderBottom(CellStyle.BORDER_MEDIUM);
        cellStyle5.setBorderLeft(CellStyle.BORDER_MEDIUM);

        CellStyle cellStyle6 = wb.createCellStyle();
        cellStyle6.setAlignment(CellStyle.ALIGN_RIGHT);
        cellStyle6.setBorderTop(CellStyle.BORDER_MEDIUM);
        cellStyle6.setBorderRight(CellStyle.BORDER_MEDIUM);
        cellStyle6.setBorderBottom(CellStyle.BORDER_MEDIUM);
        cellStyle6.setBorderLeft(CellStyle.BORDER_MEDIUM);



        // Same keys, queries and formulas as reportLoad, run again so the sheet does not depend on
        // what is currently displayed.
        final String day = TimeFunc.getDay(mTimestamp);
        final String month = TimeFunc.getMonth(mTimestamp);
        final String year = TimeFunc.getYear(mTimestamp);
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        Transaction sell = transactionDataSource.transactionSellDayMonthYear(day, month, year);
        Transaction rsell = transactionDataSource.transactionRsellDayMonthYear(day, month, year);
        transactionDataSource.close();

        double profit = StringFunc.diTambah(sell.getProfit(), rsell.getProfit());
        double omset = sell.getTotal();

        r += 1;
        row = sheet.createRow(r); // ROW 6
        cell = row.createCell(0);
        cell.setCellValue("LABA");
        cell.setCellStyle(cellJudul);
        // Each label and its value spans a merged pair of columns, 0-1 or 2-3, so the two figures
        // in a block each take half the sheet width.
        CellRangeAddress cellRangeAddress = new CellRangeAddress(r,r,0,1);
        sheet.addMergedRegion(cellRangeAddress);
        cell = row.createCell(2);
        cell.setCellValue("OMSET");
        cell.setCellStyle(cellJudul);
        CellRangeAddress cellRangeAddress3 = new CellRangeAddress(r,r,2,3);
        sheet.addMergedRegion(cellRangeAddress3);

        r += 1;
        row = sheet.createRow(r); // ROW 7
        cell = row.createCell(0);
        // The figures are written as numeric cells, not formatted text, while the screen shows
        // them through StringFunc.toStrUSD.
        cell.setCellValue(profit);
        cell.setCellStyle(cellStyle6);
        CellRangeAddress cellRangeAddress4 = new CellRangeAddress(r,r,0,1);
        sheet.addMergedRegion(cellRangeAddress4);
        cell = row.createCell(2);
        cell.setCellValue(omset);
        cell.setCellStyle(cellStyle6);
        CellRangeAddress cellRangeAddress5 = new CellRangeAddress(r,r,2,3);
        sheet.addMergedRegion(cellRangeAddress5);

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        LinkedList<Cashflow> listCashflow = cashflowDataSource.cashflowGroupByCashboxDayMonthYear(day, month, year);
        LinkedList<Cashflow> listOperatorCashflow = cashflowDataSource.cashflowGroupByOperatorDayMonthYear(day, month, year);
        double cashIn = cashflowDataSource.pemasukanDayMonthYear(day, month, year);
        double cashOut = cashflowDataSource.pengeluaranDayMonthYear(day, month, year);
        cashflowDataSource.close();

        r += 1;
        row = sheet.createRow(r); // ROW 8
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress16 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress16);

        r += 1;
        row = sheet.createRow(r); // ROW 9
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress17 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress17);

        r += 1;
        row = sheet.createRow(r); // ROW 10
        cell = row.createCell(0);
        cell.setCellValue("PEMASUKAN");
        cell.setCellStyle(cellJudul);
        CellRangeAddress cellRangeAddress6 = new CellRangeAddress(r,r,0,1);
        sheet.addMergedRegion(cellRangeAddress6);
        cell = row.createCell(2);
        cell.setCellValue("PENGELUARAN");
        cell.setCellStyle(cellJudul);
        CellRangeAddress cellRangeAddress7 = new CellRangeAddress(r,r,2,3);
        sheet.addMergedRegion(cellRangeAddress7);

        r += 1;
        row = sheet.createRow(r); // ROW 11
        cell = row.createCell(0);
        cell.setCellValue(cashIn);
        cell.setCellStyle(cellStyle6);
        CellRangeAddress cellRangeAddress8 = new CellRangeAddress(r,r,0,1);
        sheet.addMergedRegion(cellRangeAddress8);
        cell = row.createCell(2);
        cell.setCellValue(cashOut);
        cell.setCellStyle(cellStyle6);
        CellRangeAddress cellRangeAddress9 = new CellRangeAddress(r,r,2,3);
        sheet.addMergedRegion(cellRangeAddress9);

        r += 1;
        row = sheet.createRow(r); // ROW 12
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress18 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress18);

        r += 1;
        row = sheet.createRow(r); // ROW 13
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress19 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress19);

        double profitNeto = StringFunc.diKurangi(StringFunc.diTambah(profit, cashIn), cashOut);
        r += 1;
        row = sheet.createRow(r); // ROW 14
        cell = row.createCell(0);
        cell.setCellValue("ESTIMASI LABA BERSIH (LABA + PEMASUKAN - PENGELUARAN)");
        cell.setCellStyle(cellJudul);
        CellRangeAddress cellRangeAddress61 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress61);

        r += 1;
        row = sheet.createRow(r); // ROW 15
        cell = row.createCell(0);
        cell.setCellValue(profitNeto);
        cell.setCellStyle(cellStyle5);
        CellRangeAddress cellRangeAddress81 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress81);

        r += 1;
        row = sheet.createRow(r); // ROW 16
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress20 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress20);

        r += 1;
        row = sheet.createRow(r); // ROW 17
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress21 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress21);

        r += 1;
        row = sheet.createRow(r); // ROW 18
        cell = row.createCell(0);
        cell.setCellValue("KEUANGAN");
        cell.setCellStyle(cellJudul);
        CellRangeAddress cellRangeAddress10 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress10);

        r += 1;
        row = sheet.createRow(r); // ROW 19
        cell = row.createCell(0);
        cell.setCellValue("CASHBOX");
        cell.setCellStyle(cellJudul);
        cell = row.createCell(1);
        cell.setCellValue("MASUK");
        cell.setCellStyle(cellJudul);
        cell = row.createCell(2);
        cell.setCellValue("KELUAR");
        cell.setCellStyle(cellJudul);
        cell = row.createCell(3);
        cell.setCellValue("SALDO");
        cell.setCellStyle(cellJudul);
        // Cashbox rows are not merged; each value has its own column, and running sums feed a
        // JUMLAH row written after them. With no cashboxes only the title and heading rows remain
        // and no JUMLAH row is added, the same rule as on screen.
        if(listCashflow.size() > 0) {
            double tIn = 0, tOut = 0, tVal = 0;
            for (int i=0; i<listCashflow.size(); i++){

                Cashflow sto = listCashflow.get(i);
                tIn += sto.getIn();
                tOut += sto.getOut();
                tVal += sto.getValue();

                r += 1;
                row = sheet.createRow(r);
                cell = row.createCell(0);
                cell.setCellValue(sto.getCashboxName());
                cell.setCellStyle(cellStyle4);
                cell = row.createCell(1);
                cell.setCellValue(sto.getIn());
                cell.setCellStyle(cellStyle6);
                cell = row.createCell(2);
                cell.setCellValue(sto.getOut());
                cell.setCellStyle(cellStyle6);
                cell = row.createCell(3);
                cell.setCellValue(sto.getValue());
                cell.setCellStyle(cellStyle6);

            }
            // JUMLAH
            r += 1;
            row = sheet.createRow(r);
            cell = row.createCell(0);
            cell.setCellValue("JUMLAH");
            cell.setCellStyle(cellStyle6);
            cell = row.createCell(1);
            cell.setCellValue(tIn);
            cell.setCellStyle(cellStyle6);
            cell = row.createCell(2);
            cell.setCellValue(tOut);
            cell.setCellStyle(cellStyle6);
            cell = row.createCell(3);
            cell.setCellValue(tVal);
            cell.setCellStyle(cellStyle6);
        }

        r += 1;
        row = sheet.createRow(r);
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress22 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress22);

        r += 1;
        row = sheet.createRow(r);
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress23 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress23);

        r += 1;
        row = sheet.createRow(r);
        cell = row.createCell(0);
        cell.setCellValue("TRANSAKSI OPERATOR");
        cell.setCellStyle(cellJudul);
        CellRangeAddress cellRangeAddress11 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress11);

        r += 1;
        row = sheet.createRow(r);
        cell = row.createCell(0);
        cell.setCellValue("NAMA");
        cell.setCellStyle(cellJudul);
        cell = row.createCell(1);
        cell.setCellValue("MASUK");
        cell.setCellStyle(cellJudul);
        cell = row.createCell(2);
        cell.setCellValue("KELUAR");
        cell.setCellStyle(cellJudul);
        cell = row.createCell(3);
        cell.setCellValue("SALDO");
        cell.setCellStyle(cellJudul);
        // Operator rows show the operator's real name with in, out and value, and get no total
        // row; with no operators only the headings remain.
        if(listOperatorCashflow.size() > 0) {
            for (int i=0; i<listOperatorCashflow.size(); i++){
                Cashflow sto = listOperatorCashflow.get(i);

                r += 1;
                row = sheet.createRow(r);
                cell = row.createCell(0);
                cell.setCellValue(sto.getOperatorRealname());
                cell.setCellStyle(cellStyle4);
                cell = row.createCell(1);
                cell.setCellValue(sto.getIn());
                cell.setCellStyle(cellStyle6);
                cell = row.createCell(2);
                cell.setCellValue(sto.getOut());
                cell.setCellStyle(cellStyle6);
                cell = row.createCell(3);
                cell.setCellValue(sto.getValue());
                cell.setCellStyle(cellStyle6);
            }
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> listCart = cartDataSource.productSellByDayMonthYear(day, month, year);
        cartDataSource.close();

        r += 1;
        row = sheet.createRow(r);
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress26 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress26);

        r += 1;
        row = sheet.createRow(r);
        cell = row.createCell(0);
        cell.setCellValue(" ");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress24 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress24);

        r += 1;
        row = sheet.createRow(r);
        cell = row.createCell(0);
        cell.setCellValue("PRODUK TERJUAL");
        cell.setCellStyle(cellJudul);
        CellRangeAddress cellRangeAddress25 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress25);

        r += 1;
        row = sheet.createRow(r);
        cell = row.createCell(0);
        cell.setCellValue("PRODUK");
        cell.setCellStyle(cellJudul);
        cell = row.createCell(1);
        cell.setCellValue("JUMLAH");
        cell.setCellStyle(cellJudul);
        cell = row.createCell(2);
        cell.setCellValue("LABA");
        cell.setCellStyle(cellJudul);
        cell = row.createCell(3);
        cell.setCellValue("NILAI");
        cell.setCellStyle(cellJudul);
        // Product names get a 1-based ordinal, so the first row reads "1. " followed by the name;
        // the other columns hold the amount, the profit and the sale value.
        if(listCart.size() > 0) {
            for (int i=0; i<listCart.size(); i++){
                Cart sto = listCart.get(i);

                r += 1;
                row = sheet.createRow(r);
                cell = row.createCell(0);
                cell.setCellValue(StringFunc.toStr(i+1)+". "+sto.getProductName());
                cell.setCellStyle(cellStyle4);
                cell = row.createCell(1);
                cell.setCellValue(sto.getAmount());
                cell.setCellStyle(cellStyle6);
                cell = row.createCell(2);
                cell.setCellValue(sto.getProfit());
                cell.setCellStyle(cellStyle6);
                cell = row.createCell(3);
                cell.setCellValue(sto.getSaleValue());
                cell.setCellStyle(cellStyle6);
            }
        }


        // The footer follows the last product row or, when there are no products, the heading row
        // directly, with no spacer in between.
        r += 1;
        row = sheet.createRow(r);
        cell = row.createCell(0);
        cell.setCellValue("powered by KasirToko Portable");
        cell.setCellStyle(cellStyleHeader);
        CellRangeAddress cellRangeAddress27 = new CellRangeAddress(r,r,0,3);
        sheet.addMergedRegion(cellRangeAddress27);

        // Column widths are in 1/256 of a character width, so 5000 gives each of the four columns
        // about 19.5 characters.
        sheet.setColumnWidth(0, 5000);
        sheet.setColumnWidth(1, 5000);
        sheet.setColumnWidth(2, 5000);
        sheet.setColumnWidth(3, 5000);

        FileOutputStream os = null;
        // success turns true only after wb.write returns; both catch blocks just log and leave it
        // false.
        success = false;

        try {
            // FileOutputStream truncates an existing file of the same name, so a repeated export
            // replaces the earlier one.
            os = new FileOutputStream(newFile);
            wb.write(os);
            Log.w("FileUtils", "Writing file " + newFile.getName());
            success = true;
        } catch (IOException e) {
            Log.w("FileUtils", "Error writing " + newFile.getName(), e);
        } catch (Exception e) {
            Log.w("FileUtils", "Failed to save file", e);
        } finally {
            // The stream is closed in finally on both paths; an exception while closing is ignored
            // and does not change the returned result.
            try {
                if (null != os)
                    os.close();
            } catch (Exception ex) {
            }
        }
        return success;
    }

}
