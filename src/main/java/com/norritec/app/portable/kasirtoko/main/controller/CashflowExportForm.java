/*
 * Lets the user pick a month and year in a dialog, then writes that month's cash flow rows into a
 * spreadsheet, saves it and hands it to a viewer app. open() or open(cashboxUxid) sets the cashbox
 * fields and calls openForm(), whose month and year pickers write into mBulan and mTahun. EXPORT
 * calls createExcel(), which prepares the directory and file name and calls saveExcel() to query
 * the rows, build the workbook and write it. All four fields live on the instance, so a reused
 * form keeps the last chosen month and year, while each open call resets the cashbox.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.Button;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Dialog that exports the cash flow of one month to an Excel file under KasirToko/excel and opens
 * it in a spreadsheet viewer. open() exports every cashbox, open(cashboxUxid) only that one.
 */
public class CashflowExportForm {
    /**
     * Used for the data sources, dialogs, toasts and starting the viewer; its application package
     * name also forms the FileProvider authority.
     */
    Context mContext;

    /**
     * Month as two digits ("01" to "12") and year as four, the way cash flow rows store them.
     * Both start at the current month.
     */
    String mBulan = TimeFunc.getMonth();
    String mTahun = TimeFunc.getYear();

    /**
     * Empty means all cashboxes.
     */
    String mCashboxUxid = "";
    /**
     * Set only by open(cashboxUxid), from the database, and cleared by open(); it fills the dialog
     * label and the sheet's "Kas <name>" row only when mCashboxUxid is non-empty.
     */
    String mCashboxName = "";

    public CashflowExportForm(Context context) {
        mContext = context;
    }

    /**
     * Clearing both cashbox fields keeps a previous single-cashbox open from carrying into an
     * all-cashbox export; month and year are left as they were.
     */
    public void open() {
        mCashboxUxid = "";
        mCashboxName = "";
        openForm();
    }

    /**
     * The name is read once here, with the data source opened and closed around the single lookup,
     * so the dialog and the sheet show the name as it was at opening time.
     */
    public void open(String cashboxUxid) {
        mCashboxUxid = cashboxUxid;
        CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
        cashboxDataSource.open();
        Cashbox cashbox = cashboxDataSource.infoByUxid(cashboxUxid);
        cashboxDataSource.close();
        mCashboxName = cashbox.getName();
        openForm();
    }

    /**
     * onBuildDone looks up txtCashbox, buttonBulan and buttonTahun by id, so the
     * frm_cashflow_export_form layout must contain them; the listeners change the fields, and the
     * export reads whatever is selected when EXPORT is pressed.
     */
    private void openForm() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView txtCashbox = (TextView) dialog.findViewById(R.id.txtCashbox);
                if (TextUtils.isEmpty(mCashboxUxid)) {
                    txtCashbox.setText("Semua Kas");
                } else {
                    txtCashbox.setText(mCashboxName);
                }

                // The button shows the month name while mBulan keeps the two-digit number;
                // numberToBulan and bulanToNumber convert between the two forms.
                final Button buttonBulan = (Button) dialog.findViewById(R.id.buttonBulan);
                buttonBulan.setText(TimeFunc.numberToBulan(mBulan));
                buttonBulan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                        // The value is the two-digit month number, the title its name.
                        List<String> bulans = TimeFunc.bulanList();
                        for (int i = 0; i < bulans.size(); i++) {
                            String bulan = bulans.get(i);
                            listViewAdapter.add(new ListViewItem
                                    .Builder(mContext)
                                    .value(TimeFunc.bulanToNumber(bulan))
                                    .title(bulan)
                                    .build());
                        }

                        Select select = new Select(mContext);
                        // The current mBulan is passed in the same two-digit form as the item
                        // values, not as a title.
                        select.open(mBulan, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                // The value goes into mBulan, because the query and the file name
                                // need the number, and the title goes on the button; swapping them
                                // would break both.
                                mBulan = listViewItem.getValue().toString();
                                buttonBulan.setText(listViewItem.getTitle());
                            }
                        });
                    }
                });

                final Button buttonTahun = (Button) dialog.findViewById(R.id.buttonTahun);
                buttonTahun.setText(mTahun);
                buttonTahun.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                        // Each year item uses the same string as value and title, so mTahun stays
                        // the plain year text that the query and file name use.
                        List<String> tahuns = TimeFunc.tahunList(10);
                        for (int i = 0; i < tahuns.size(); i++) {
                            String tahun = tahuns.get(i);
                            listViewAdapter.add(new ListViewItem
                                    .Builder(mContext)
                                    .value(tahun)
                                    .title(tahun)
                                    .build());
                        }

                        Select select = new Select(mContext);
                        select.open(mTahun, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                mTahun = listViewItem.getValue().toString();
                                buttonTahun.setText(listViewItem.getTitle());
                            }
                        });
                    }
                });

                // createExcel runs on the click thread before dismiss, so the dialog stays up
                // while the workbook is built and written, and the toasts appear from there.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createExcel();
                        dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        // These builder calls run before build(); onBuildDone runs afterwards, once the content
        // view's widgets exist to be looked up.
        builder.title("Export Excel Arus Kas")
                .positiveAction("EXPORT")
                .neutralAction("BATAL")
                .contentView(R.layout.frm_cashflow_export_form);

        builder.build(mContext).show();
    }

    /**
     * Saves ARUS_KAS_<month>_<year>.xls and tries to open it in a spreadsheet viewer. A later
     * export of the same month replaces the file.
     */
    private void createExcel() {
        // The month is the stored number, so mBulan "03" gives ARUS_KAS_03_<year>.xls; the cashbox
        // is not part of the name, so an all-cashbox export and a single-cashbox export of the
        // same month write the same file.
        String fileName = "ARUS_KAS_" + mBulan + "_" + mTahun + ".xls";
        AppDir appDir = new AppDir("KasirToko");

        // mkdir creates only one level, so the root directory must exist before the excel
        // subdirectory is created.
        if (!appDir.rootDir().exists()) {
            appDir.rootDir().mkdir();
        }

        if (!appDir.dir("excel").exists()) {
            appDir.dir("excel").mkdir();
        }
        File path = appDir.dir("excel");
        final File file = new File(path, fileName);

        // saveExcel returns true only when the whole workbook was written without an exception.
        boolean save = saveExcel(file);
        if (save) {
            Toast.makeText(mContext, "File excel telah disimpan ke " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

            Uri outputFileUri;
            // From API 26 a content URI from FileProvider with authority "<package>.provider" is
            // used, and getUriForFile throws if no provider with that authority covers the file's
            // directory; older versions pass a plain file URI.
            if (Build.VERSION.SDK_INT >= 26) {
                outputFileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
            } else {
                outputFileUri = Uri.fromFile(file);
            }
            Intent excel = new Intent(Intent.ACTION_VIEW);
            excel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Without the read grant the receiving app could not open the content URI.
            excel.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is the one for the binary .xls format that HSSFWorkbook writes,
            // matching the file extension.
            excel.setDataAndType(outputFileUri, "application/vnd.ms-excel");
            try {
                // With no app able to view .xls, the file stays saved and the toast has shown its
                // path.
                mContext.startActivity(excel);
            } catch (ActivityNotFoundException e) {
            }
        } else {
            Toast.makeText(mContext, "Gagal menyimpan file excel", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rows: 0 title, 1 cashbox, 2 period, 3 header, cash flows from 4 in the order they were
     * recorded, then the totals of MASUK and KELUAR and the SALDO (MASUK - KELUAR) of the month.
     */
    private boolean saveExcel(File file) {
        // HSSFWorkbook produces the legacy binary .xls format, which is why the file name ends in
        // .xls.
        Workbook wb = new HSSFWorkbook();
        CellStyle headStyle = wb.createCellStyle();
        headStyle.setFillForegroundColor((short) 50);
        headStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        headStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

        CellStyle captionStyle = wb.createCellStyle();
        captionStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        captionStyle.setAlignment(CellStyle.ALIGN_CENTER);

        // Same fill as headStyle, with horizontal centring added; only the NO header cell uses it.
        CellStyle detailStyle = wb.createCellStyle();
        detailStyle.setFillForegroundColor((short) 50);
        detailStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        detailStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        detailStyle.setAlignment(CellStyle.ALIGN_CENTER);

        // Left at defaults; it is used for every text and money cell in the detail rows.
        CellStyle textStyle = wb.createCellStyle();

        CellStyle numStyle = wb.createCellStyle();
        numStyle.setAlignment(CellStyle.ALIGN_CENTER);

        Sheet sheet = wb.createSheet("ARUS KAS");

        Row captionRows = sheet.createRow(0);
        Cell captionCols = captionRows.createCell(0);
        captionCols.setCellValue("ARUS KAS");
        captionCols.setCellStyle(captionStyle);
        // The merges span columns 0 to 6, the seven header columns.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 6));

        Row cashboxRows = sheet.createRow(1);
        Cell cashboxCols = cashboxRows.createCell(0);
        if (TextUtils.isEmpty(mCashboxUxid)) {
            cashboxCols.setCellValue("Semua Kas");
        } else {
            cashboxCols.setCellValue("Kas " + mCashboxName);
        }
        cashboxCols.setCellStyle(captionStyle);
        sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 6));

        Row dateRows = sheet.createRow(2);
        Cell dateCols = dateRows.createCell(0);
        dateCols.setCellValue("Bulan " + TimeFunc.numberToBulan(mBulan) + " " + mTahun);
        dateCols.setCellStyle(captionStyle);
        sheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 6));

        Row headRows = sheet.createRow(3);
        // This order fixes the column indices the detail rows use: 0 NO up to 4 KETERANGAN, 5
        // MASUK, 6 KELUAR.
        String[] heads = {"NO", "TANGGAL", "KAS", "OPERATOR", "KETERANGAN", "MASUK", "KELUAR"};
        for (int i = 0; i < heads.length; i++) {
            Cell headCols = headRows.createCell(i);
            headCols.setCellValue(heads[i]);
            if (i == 0) {
                headCols.setCellStyle(detailStyle);
            } else {
                headCols.setCellStyle(headStyle);
            }
        }

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        // The data source is closed only after the list has been returned, so the rows below are
        // written from data already in memory.
        LinkedList<Cashflow> listCashflow;
        if (TextUtils.isEmpty(mCashboxUxid)) {
            listCashflow = cashflowDataSource.listAllByMonthYear(mBulan, mTahun);
        } else {
            listCashflow = cashflowDataSource.listAllByCashboxUxidMonthYear(mCashboxUxid, mBulan, mTahun);
        }
        cashflowDataSource.close();

        double totalIn = 0;
        double totalOut = 0;
        // initRows is the next free row index; it starts at 4, after the title, cashbox, period
        // and header rows. With three cash flows the details fill rows 4 to 6, TOTAL lands on row
        // 7 and SALDO on row 8.
        int initRows = 4;
        for (int i = 0; i < listCashflow.size(); i++) {
            Cashflow cashflow = listCashflow.get(i);

            Row detailRows = sheet.createRow(initRows);

            Cell rnumCols = detailRows.createCell(0);
            // The NO column counts from 1 by list position, independent of the sheet row index.
            rnumCols.setCellValue((i + 1));
            rnumCols.setCellStyle(numStyle);

            Cell rdateCols = detailRows.createCell(1);
            rdateCols.setCellValue(cashflow.getDate());
            rdateCols.setCellStyle(textStyle);

            Cell rcashboxCols = detailRows.createCell(2);
            rcashboxCols.setCellValue(cashflow.getCashboxName());
            rcashboxCols.setCellStyle(textStyle);

            Cell roperatorCols = detailRows.createCell(3);
            roperatorCols.setCellValue(cashflow.getOperatorRealname());
            roperatorCols.setCellStyle(textStyle);

            Cell rdetailCols = detailRows.createCell(4);
            rdetailCols.setCellValue(cashflow.getDetail());
            rdetailCols.setCellStyle(textStyle);

            // As in the cash flow list, only flow "IN" counts as income; every other flow is an
            // outflow.
            Cell rinCols = detailRows.createCell(5);
            // Both money cells are created for every row, so the column a flow does not use is
            // left as an empty styled cell rather than missing.
            Cell routCols = detailRows.createCell(6);
            if (cashflow.getFlow().equals("IN")) {
                rinCols.setCellValue(cashflow.getValue());
                // Example: IN 50000, OUT 20000, IN 10000 gives totalIn 60000 and totalOut 20000,
                // and the SALDO row then shows 40000.
                totalIn = StringFunc.diTambah(totalIn, cashflow.getValue());
            } else {
                routCols.setCellValue(cashflow.getValue());
                totalOut = StringFunc.diTambah(totalOut, cashflow.getValue());
            }
            rinCols.setCellStyle(textStyle);
            routCols.setCellStyle(textStyle);

            initRows++;
        }

        Row totalRows = sheet.createRow(initRows);
        Cell totalCols = totalRows.createCell(0);
        totalCols.setCellValue("TOTAL");
        totalCols.setCellStyle(headStyle);
        // The TOTAL label spans NO through KETERANGAN, leaving columns 5 and 6 for the two sums.
        sheet.addMergedRegion(new CellRangeAddress(initRows, initRows, 0, 4));
        Cell totalInCols = totalRows.createCell(5);
        totalInCols.setCellValue(totalIn);
        totalInCols.setCellStyle(headStyle);
        Cell totalOutCols = totalRows.createCell(6);
        totalOutCols.setCellValue(totalOut);
        totalOutCols.setCellStyle(headStyle);
        initRows++;

        Row saldoRows = sheet.createRow(initRows);
        Cell saldoCols = saldoRows.createCell(0);
        saldoCols.setCellValue("SALDO");
        saldoCols.setCellStyle(headStyle);
        sheet.addMergedRegion(new CellRangeAddress(initRows, initRows, 0, 4));
        Cell saldoValueCols = saldoRows.createCell(5);
        saldoValueCols.setCellValue(StringFunc.diKurangi(totalIn, totalOut));
        saldoValueCols.setCellStyle(headStyle);
        // The label is merged over columns 0 to 4 like TOTAL's, and the single balance spans both
        // money columns.
        sheet.addMergedRegion(new CellRangeAddress(initRows, initRows, 5, 6));

        // POI widths are in 1/256 of a character.
        sheet.setColumnWidth(0, 2500);
        sheet.setColumnWidth(1, 6000);
        sheet.setColumnWidth(2, 5000);
        sheet.setColumnWidth(3, 5000);
        sheet.setColumnWidth(4, 10000);
        sheet.setColumnWidth(5, 5000);
        sheet.setColumnWidth(6, 5000);

        // Declared outside the try so that finally can close it whether or not the write
        // succeeded.
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(file);
            wb.write(os);
            Log.w("FileUtils", "Writing file" + file.getName());
            // The finally block still runs and closes the stream before this true reaches
            // createExcel.
            return true;
        } catch (IOException e) {
            Log.w("FileUtils", "Error writing " + file.getName(), e);
        } catch (Exception e) {
            // Any other exception also ends in false instead of propagating into the EXPORT click
            // handler.
            Log.w("FileUtils", "Failed to save file", e);
        } finally {
            try {
                // A failure while closing is ignored, since the return value has already been
                // decided.
                if (null != os)
                    os.close();
            } catch (Exception ex) {
            }
        }
        // Reached only after a failed write; if the stream had been opened, a partial file may
        // remain at that path.
        return false;
    }
}
