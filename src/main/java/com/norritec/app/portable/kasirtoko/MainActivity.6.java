package com.norritec.app.portable.kasirtoko;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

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
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity {
    /**
     * Every value in the export is read from these settings, so this field must be assigned before
     * transactionSaveExcel is called.
     */
    AppSettings appSettings;

    /**
     * Builds a one-sheet .xls workbook named TRANSAKSI from the stored login detail, transaction
     * and carts, and writes it to file. Returns true only when the write succeeds.
     */
    public boolean transactionSaveExcel(File file) {
        try {
            LoginDetail loginDetail = new LoginDetail();
            // The string "false" marks that no login detail is stored. In that case the header
            // rows use a default LoginDetail.
            String loginDetailString = appSettings.getString("login_detail", "false");
            if (!loginDetailString.equals("false")) {
                loginDetail = new LoginDetail(loginDetailString);
            }

            /**
             * VARS OF TRANSACTION
             */
            Transaction transactionDefault = new Transaction();
            // Without a stored transaction, the default Transaction's own string is parsed, so a
            // sheet is still produced.
            String transactionData = appSettings.getString("transaction", transactionDefault.getString());
            Transaction transaction = new Transaction(transactionData);

            Workbook wb = new HSSFWorkbook();
            CellStyle cs1 = wb.createCellStyle();
            cs1.setFillForegroundColor((short) 50);
            cs1.setFillPattern((short) 1);
            cs1.setVerticalAlignment((short) 2);
            cs1.setBorderTop((short) 2);
            cs1.setBorderRight((short) 2);
            cs1.setBorderBottom((short) 2);
            cs1.setBorderLeft((short) 2);
            CellStyle csheader = wb.createCellStyle();
            csheader.setFillForegroundColor((short) 50);
            csheader.setFillPattern((short) 1);
            csheader.setVerticalAlignment((short) 2);
            csheader.setAlignment((short) 2);
            csheader.setBorderTop((short) 2);
            csheader.setBorderRight((short) 2);
            csheader.setBorderBottom((short) 2);
            csheader.setBorderLeft((short) 2);
            CellStyle cscenter = wb.createCellStyle();
            cscenter.setVerticalAlignment((short) 2);
            cscenter.setAlignment((short) 2);
            CellStyle csleft = wb.createCellStyle();
            csleft.setVerticalAlignment((short) 2);
            csleft.setAlignment((short) 1);
            CellStyle csright = wb.createCellStyle();
            csright.setVerticalAlignment((short) 2);
            csright.setAlignment((short) 3);

            Sheet sheet1 = wb.createSheet("TRANSAKSI");

            // row pertama
            Row rowHeadline = sheet1.createRow((short) 0);
            Cell cellHeadline = rowHeadline.createCell((short) 0);
            cellHeadline.setCellValue(loginDetail.getStoreName());
            cellHeadline.setCellStyle(cscenter);
            sheet1.addMergedRegion(new CellRangeAddress(0, 0, 0, 5));

            Row rowAddress = sheet1.createRow((short) 1);
            Cell cellAddress = rowAddress.createCell((short) 0);
            cellAddress.setCellValue(loginDetail.getStoreAddress());
            cellAddress.setCellStyle(cscenter);
            sheet1.addMergedRegion(new CellRangeAddress(1, 1, 0, 5));

            Row rowCp = sheet1.createRow((short) 2);
            Cell cellCp = rowCp.createCell((short) 0);
            cellCp.setCellValue(loginDetail.getStorePhone());
            cellCp.setCellStyle(cscenter);
            sheet1.addMergedRegion(new CellRangeAddress(2, 2, 0, 5));

            Row rowSpace0 = sheet1.createRow((short) 3);
            Cell cellSpace0 = rowSpace0.createCell((short) 0);
            cellSpace0.setCellValue(" ");
            cellSpace0.setCellStyle(cscenter);
            sheet1.addMergedRegion(new CellRangeAddress(3, 3, 0, 5));

            Row rowInvoice = sheet1.createRow((short) 4);
            Cell cellInvoice = rowInvoice.createCell((short) 0);
            // The title follows the transaction type. A type outside these four leaves the title
            // cell empty.
            if (transaction.getType().equals("SELL")) cellInvoice.setCellValue("INVOICE");
            if (transaction.getType().equals("BUY")) cellInvoice.setCellValue("PURCHASE ORDER");
            if (transaction.getType().equals("RSELL") || transaction.getType().equals("RBUY"))
                cellInvoice.setCellValue("SURAT RETUR");
            cellInvoice.setCellStyle(cscenter);
            sheet1.addMergedRegion(new CellRangeAddress(4, 4, 0, 5));

            Row rowSpace = sheet1.createRow((short) 5);
            Cell cellCostumer = rowSpace.createCell((short) 0);
            // RSELL and any unrecognised type get the "Alamat" label instead.
            if (transaction.getType().equals("SELL") || transaction.getType().equals("BUY") || transaction.getType().equals("RBUY"))
                cellCostumer.setCellValue("Kepada :");
            else cellCostumer.setCellValue("Alamat");
            cellCostumer.setCellStyle(csleft);
            Cell cellCostumerId = rowSpace.createCell((short) 4);
            cellCostumerId.setCellValue("ID");
            cellCostumerId.setCellStyle(csright);
            Cell cellCostumerIdVal = rowSpace.createCell((short) 5);
            cellCostumerIdVal.setCellValue(transaction.getUxid());
            cellCostumerIdVal.setCellStyle(csright);
            sheet1.addMergedRegion(new CellRangeAddress(5, 5, 0, 2));

            Row rowCostumer = sheet1.createRow((short) 6);
            Cell cellCostumerName = rowCostumer.createCell((short) 0);
            cellCostumerName.setCellValue(transaction.getShippingRealname() + " " + transaction.getShippingCompany());
            cellCostumerName.setCellStyle(csleft);
            Cell cellNumber = rowCostumer.createCell((short) 4);
            cellNumber.setCellValue("Nomor");
            cellNumber.setCellStyle(csright);
            Cell cellNumberVal = rowCostumer.createCell((short) 5);
            cellNumberVal.setCellValue(transaction.getNumber());
            cellNumberVal.setCellStyle(csright);
            sheet1.addMergedRegion(new CellRangeAddress(6, 6, 0, 2));

            Row rowCostumerPhone = sheet1.createRow((short) 7);
            Cell cellShippingAddress1 = rowCostumerPhone.createCell((short) 0);
            cellShippingAddress1.setCellValue(transaction.getShippingAddress1());
            cellShippingAddress1.setCellStyle(csleft);
            Cell cellDate = rowCostumerPhone.createCell((short) 4);
            cellDate.setCellValue("Tanggal");
            cellDate.setCellStyle(csright);
            Cell cellDateVal = rowCostumerPhone.createCell((short) 5);
            cellDateVal.setCellValue(TimeFunc.getDate(transaction.getTimestamp()));
            cellDateVal.setCellStyle(csright);
            sheet1.addMergedRegion(new CellRangeAddress(7, 7, 0, 2));

            Row rowShippingAddress2 = sheet1.createRow((short) 8);
            Cell cellShippingAddress2 = rowShippingAddress2.createCell((short) 0);
            cellShippingAddress2.setCellValue(transaction.getShippingAddress2());
            cellShippingAddress2.setCellStyle(csleft);
            Cell cellTerm = rowShippingAddress2.createCell((short) 4);
            cellTerm.setCellValue("Terms");
            cellTerm.setCellStyle(csright);
            Cell cellTermVal = rowShippingAddress2.createCell((short) 5);
            cellTermVal.setCellValue(transaction.getTerms());
            cellTermVal.setCellStyle(csright);
            sheet1.addMergedRegion(new CellRangeAddress(8, 8, 0, 2));

            Row rowShippingAddress3 = sheet1.createRow((short) 9);
            Cell cellShippingAddress3 = rowShippingAddress3.createCell((short) 0);
            cellShippingAddress3.setCellValue(transaction.getShippingAddress3());
            cellShippingAddress3.setCellStyle(csleft);
            sheet1.addMergedRegion(new CellRangeAddress(9, 9, 0, 2));

            Row rowHeader = sheet1.createRow((short) 10);
            Cell cellItemNumber = rowHeader.createCell((short) 0);
            cellItemNumber.setCellValue("NO");
            cellItemNumber.setCellStyle(csheader);
            Cell cellItemCode = rowHeader.createCell((short) 1);
            cellItemCode.setCellValue("KODE");
            cellItemCode.setCellStyle(csheader);
            Cell cellItemName = rowHeader.createCell((short) 2);
            cellItemName.setCellValue("KETERANGAN");
            // The KETERANGAN header uses cs1, which has the same fill and borders as csheader but
            // no horizontal alignment set.
            cellItemName.setCellStyle(cs1);
            Cell cellItemAmount = rowHeader.createCell((short) 3);
            cellItemAmount.setCellValue("JML");
            cellItemAmount.setCellStyle(csheader);
            Cell cellItemPrice = rowHeader.createCell((short) 4);
            cellItemPrice.setCellValue("HARGA");
            cellItemPrice.setCellStyle(csheader);
            Cell cellItemValue = rowHeader.createCell((short) 5);
            cellItemValue.setCellValue("TOTAL");
            cellItemValue.setCellStyle(csheader);

            CellStyle cselemen = wb.createCellStyle();
            cselemen.setBorderTop((short) 2);
            cselemen.setBorderRight((short) 2);
            cselemen.setBorderBottom((short) 2);
            cselemen.setBorderLeft((short) 2);
            CellStyle cselemenright = wb.createCellStyle();
            cselemenright.setAlignment((short) 2);
            cselemenright.setBorderTop((short) 2);
            cselemenright.setBorderRight((short) 2);
            cselemenright.setBorderBottom((short) 2);
            cselemenright.setBorderLeft((short) 2);
            CellStyle cselemenright2 = wb.createCellStyle();
            cselemenright2.setAlignment((short) 3);
            cselemenright2.setBorderTop((short) 2);
            cselemenright2.setBorderRight((short) 2);
            cselemenright2.setBorderBottom((short) 2);
            cselemenright2.setBorderLeft((short) 2);

            // ITEM
            int iteration = 1;
            // Items start at row 11, right below the column header in row 10, and the footer
            // starts at total_rows + paging. With 3 carts the items fill rows 11–13 and the first
            // footer row is 14.
            int total_rows = 11;
            // paging is the zero-based row offset of the next item and ends equal to the number of
            // carts. iteration is the one-based number shown in the NO column, so the two always
            // differ by one.
            int paging = 0;
            double total = 0;
            LinkedList<Cart> carts = new LinkedList<>();

            // A malformed "carts" string is only logged. The export goes on with the carts added
            // before the failure, or with none when the array itself cannot be parsed.
            try {
                String cart = appSettings.getString("carts", "[]");
                JSONArray jsonArray = new JSONArray(cart);
                carts.clear();
                if (jsonArray.length() > 0) {
                    for (int jArr = 0; jArr < jsonArray.length(); jArr++) {
                        String model = jsonArray.getString(jArr);
                        carts.add(new Cart(model));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Items come from the separate "carts" setting, not from the transaction, so the table
            // shows whatever that list holds when the export runs.
            if (carts.size() > 0) {
                for (int jj = 0; jj < carts.size(); jj++) {
                    Cart cart = carts.get(jj);

                    Row rowItem = sheet1.createRow((short) 11 + paging);
                    Cell cellItemNumberVal = rowItem.createCell((short) 0);
                    cellItemNumberVal.setCellValue(iteration);
                    cellItemNumberVal.setCellStyle(cselemenright);
                    Cell cellItemCodeVal = rowItem.createCell((short) 1);
                    cellItemCodeVal.setCellValue(cart.getProductCode());
                    cellItemCodeVal.setCellStyle(cselemenright);
                    String countVolume = "";
                    // Note and discount info are each appended with a leading space, and only when
                    // non-empty. So "Gula" with note "1kg" and no discount info becomes "Gula
                    // 1kg".
                    if (!TextUtils.isEmpty(cart.getNote())) countVolume += " " + cart.getNote();
                    String countDisc = "";
                    if (!TextUtils.isEmpty(cart.getDiscountInfo())) countDisc += " " + cart.getDiscountInfo();

                    Cell cellItemNameVal = rowItem.createCell((short) 2);
                    cellItemNameVal.setCellValue(cart.getProductName() + countVolume + countDisc);
                    cellItemNameVal.setCellStyle(cselemen);
                    Cell cellItemAmountVal = rowItem.createCell((short) 3);
                    // The amount cell is text made of the formatted amount plus the unit, not a
                    // number, so it will not add up in a spreadsheet formula.
                    cellItemAmountVal.setCellValue(StringFunc.toStrIND(cart.getAmount(), 2) + " " + cart.getProductUnit());
                    cellItemAmountVal.setCellStyle(cselemenright);
                    Cell cellItemPriceVal = rowItem.createCell((short) 4);
                    // Price and line value follow each cart's own type, not the transaction's.
                    // SELL and RSELL use sale figures, and BUY and RBUY use base figures. Any
                    // other type leaves both cells created but empty.
                    if (cart.getType().equals("SELL") || cart.getType().equals("RSELL"))
                        cellItemPriceVal.setCellValue(cart.getProductSalePrice());
                    if (cart.getType().equals("BUY") || cart.getType().equals("RBUY"))
                        cellItemPriceVal.setCellValue(cart.getProductBasePrice());
                    cellItemPriceVal.setCellStyle(cselemenright2);
                    Cell cellItemValueVal = rowItem.createCell((short) 5);
                    if (cart.getType().equals("SELL") || cart.getType().equals("RSELL"))
                        cellItemValueVal.setCellValue(cart.getSaleValue());
                    if (cart.getType().equals("BUY") || cart.getType().equals("RBUY"))
                        cellItemValueVal.setCellValue(cart.getBaseValue());
                    cellItemValueVal.setCellStyle(cselemenright2);

                    paging++;
                    iteration++;

                    total = StringFunc.diTambah(total, cart.getAmount());
                }
            }

            // Counts the footer rows already written, so each later footer row lands at total_rows
            // + paging + this count. It is always 1 after the first footer row, whichever branch
            // runs.
            int no_footer_row_after1 = 0;
            // With no discount, tax or shipping, this single row is the grand total from getTotal.
            // Otherwise it shows the subtotal from getValue, and a separate JUMLAH TOTAL row
            // follows the adjustment rows.
            if (!(transaction.getTaxPercent() > 0) && !(transaction.getShippingCost() > 0) && !(transaction.getDiscountValue() > 0)) {
                Row rowFooter1 = sheet1.createRow((short) total_rows + paging);
                Cell cellFooter1Desc = rowFooter1.createCell((short) 0);
                cellFooter1Desc.setCellValue("JUMLAH TOTAL");
                cellFooter1Desc.setCellStyle(cselemenright2);
                // Columns 1–4 get empty cells with the bordered style so that the merged span 0–4
                // keeps its borders all round the label.
                Cell cellFooter1Volume = rowFooter1.createCell((short) 1);
                cellFooter1Volume.setCellValue("");
                cellFooter1Volume.setCellStyle(cselemenright2);
                Cell cellFooter1Nama = rowFooter1.createCell((short) 2);
                cellFooter1Nama.setCellValue("");
                cellFooter1Nama.setCellStyle(cselemenright2);
                Cell cellFooter1Jumlah = rowFooter1.createCell((short) 3);
                cellFooter1Jumlah.setCellValue("");
                cellFooter1Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter1Harga = rowFooter1.createCell((short) 4);
                cellFooter1Harga.setCellValue("");
                cellFooter1Harga.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging, total_rows + paging, 0, 4));
                Cell cellFooter1Value = rowFooter1.createCell((short) 5);
                cellFooter1Value.setCellValue(transaction.getTotal());
                cellFooter1Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = 1;
            } else {
                Row rowFooter1 = sheet1.createRow((short) total_rows + paging);
                Cell cellFooter1Desc = rowFooter1.createCell((short) 0);
                cellFooter1Desc.setCellValue("JUMLAH");
                cellFooter1Desc.setCellStyle(cselemenright2);
                Cell cellFooter1Volume = rowFooter1.createCell((short) 1);
                cellFooter1Volume.setCellValue("");
                cellFooter1Volume.setCellStyle(cselemenright2);
                Cell cellFooter1Nama = rowFooter1.createCell((short) 2);
                cellFooter1Nama.setCellValue("");
                cellFooter1Nama.setCellStyle(cselemenright2);
                Cell cellFooter1Jumlah = rowFooter1.createCell((short) 3);
                cellFooter1Jumlah.setCellValue("");
                cellFooter1Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter1Harga = rowFooter1.createCell((short) 4);
                cellFooter1Harga.setCellValue("");
                cellFooter1Harga.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging, total_rows + paging, 0, 4));
                Cell cellFooter1Value = rowFooter1.createCell((short) 5);
                cellFooter1Value.setCellValue(transaction.getValue());
                cellFooter1Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = 1;
            }

            // Adjustment rows come in a fixed order: discount, then tax, then shipping. Each one
            // takes the next free row and moves the counter on by one.
            if (transaction.getDiscountValue() > 0) {
                Row rowFooter2 = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                Cell cellFooter2Desc = rowFooter2.createCell((short) 0);
                cellFooter2Desc.setCellValue("");
                cellFooter2Desc.setCellStyle(cselemenright2);
                Cell cellFooter2Volume = rowFooter2.createCell((short) 1);
                // A discount value below 100 is labelled as a percentage, while 100 or more gets
                // the bare label. The amount in column 5 is always getDiscountPrice, whichever
                // label is shown.
                if (transaction.getDiscountValue() < 100)
                    cellFooter2Volume.setCellValue("Diskon " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%");
                else cellFooter2Volume.setCellValue("Diskon ");
                cellFooter2Volume.setCellStyle(cselemenright2);
                Cell cellFooter2Nama = rowFooter2.createCell((short) 2);
                cellFooter2Nama.setCellValue("");
                cellFooter2Nama.setCellStyle(cselemenright2);
                Cell cellFooter2Jumlah = rowFooter2.createCell((short) 3);
                cellFooter2Jumlah.setCellValue("");
                cellFooter2Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter2Harga = rowFooter2.createCell((short) 4);
                cellFooter2Harga.setCellValue("");
                cellFooter2Harga.setCellStyle(cselemenright2);
                // Adjustment rows merge only columns 1–4. The label sits in column 1, and column 0
                // stays a separate empty bordered cell.
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 1, 4));
                Cell cellFooter2Value = rowFooter2.createCell((short) 5);
                cellFooter2Value.setCellValue(transaction.getDiscountPrice());
                cellFooter2Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = no_footer_row_after1 + 1;
            }

            if (transaction.getTaxPercent() > 0) {
                Row rowFooter2 = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                Cell cellFooter2Desc = rowFooter2.createCell((short) 0);
                cellFooter2Desc.setCellValue("");
                cellFooter2Desc.setCellStyle(cselemenright2);
                Cell cellFooter2Volume = rowFooter2.createCell((short) 1);
                cellFooter2Volume.setCellValue("Pajak " + StringFunc.toStrIND(transaction.getTaxPercent()) + "%");
                cellFooter2Volume.setCellStyle(cselemenright2);
                Cell cellFooter2Nama = rowFooter2.createCell((short) 2);
                cellFooter2Nama.setCellValue("");
                cellFooter2Nama.setCellStyle(cselemenright2);
                Cell cellFooter2Jumlah = rowFooter2.createCell((short) 3);
                cellFooter2Jumlah.setCellValue("");
                cellFooter2Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter2Harga = rowFooter2.createCell((short) 4);
                cellFooter2Harga.setCellValue("");
                cellFooter2Harga.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 1, 4));
                Cell cellFooter2Value = rowFooter2.createCell((short) 5);
                cellFooter2Value.setCellValue(transaction.getTaxValue());
                cellFooter2Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = no_footer_row_after1 + 1;
            }

            if (transaction.getShippingCost() > 0) {
                Row rowFooter2 = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                Cell cellFooter2Desc = rowFooter2.createCell((short) 0);
                cellFooter2Desc.setCellValue("");
                cellFooter2Desc.setCellStyle(cselemenright2);
                Cell cellFooter2Volume = rowFooter2.createCell((short) 1);
                cellFooter2Volume.setCellValue("Biaya Pengiriman");
                cellFooter2Volume.setCellStyle(cselemenright2);
                Cell cellFooter2Nama = rowFooter2.createCell((short) 2);
                cellFooter2Nama.setCellValue("");
                cellFooter2Nama.setCellStyle(cselemenright2);
                Cell cellFooter2Jumlah = rowFooter2.createCell((short) 3);
                cellFooter2Jumlah.setCellValue("");
                cellFooter2Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter2Harga = rowFooter2.createCell((short) 4);
                cellFooter2Harga.setCellValue("");
                cellFooter2Harga.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 1, 4));
                Cell cellFooter2Value = rowFooter2.createCell((short) 5);
                cellFooter2Value.setCellValue(transaction.getShippingCost());
                cellFooter2Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = no_footer_row_after1 + 1;
            }


            // This is the negation of the condition guarding the first footer row, so JUMLAH TOTAL
            // appears exactly once on every sheet.
            if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                Row rowFooter2 = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                Cell cellFooter2Desc = rowFooter2.createCell((short) 0);
                cellFooter2Desc.setCellValue("JUMLAH TOTAL");
                cellFooter2Desc.setCellStyle(cselemenright2);
                Cell cellFooter2Volume = rowFooter2.createCell((short) 1);
                cellFooter2Volume.setCellValue("");
                cellFooter2Volume.setCellStyle(cselemenright2);
                Cell cellFooter2Nama = rowFooter2.createCell((short) 2);
                cellFooter2Nama.setCellValue("");
                cellFooter2Nama.setCellStyle(cselemenright2);
                Cell cellFooter2Jumlah = rowFooter2.createCell((short) 3);
                cellFooter2Jumlah.setCellValue("");
                cellFooter2Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter2Harga = rowFooter2.createCell((short) 4);
                cellFooter2Harga.setCellValue("");
                cellFooter2Harga.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 0, 4));
                Cell cellFooter2Value = rowFooter2.createCell((short) 5);
                cellFooter2Value.setCellValue(transaction.getTotal());
                cellFooter2Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = no_footer_row_after1 + 1;
            }

            if (transaction.getCashPay() > 0) {
                Row rowFooter2pay = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                Cell cellFooter2Descpay = rowFooter2pay.createCell((short) 0);
                cellFooter2Descpay.setCellValue("Pembayaran");
                cellFooter2Descpay.setCellStyle(cselemenright2);
                Cell cellFooter2Volumepay = rowFooter2pay.createCell((short) 1);
                cellFooter2Volumepay.setCellValue("");
                cellFooter2Volumepay.setCellStyle(cselemenright2);
                Cell cellFooter2Namapay = rowFooter2pay.createCell((short) 2);
                cellFooter2Namapay.setCellValue("");
                cellFooter2Namapay.setCellStyle(cselemenright2);
                Cell cellFooter2Jumlahpay = rowFooter2pay.createCell((short) 3);
                cellFooter2Jumlahpay.setCellValue("");
                cellFooter2Jumlahpay.setCellStyle(cselemenright2);
                Cell cellFooter2Hargapay = rowFooter2pay.createCell((short) 4);
                cellFooter2Hargapay.setCellValue("");
                cellFooter2Hargapay.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 0, 4));
                Cell cellFooter2Valuepay = rowFooter2pay.createCell((short) 5);
                cellFooter2Valuepay.setCellValue(transaction.getCashPay());
                cellFooter2Valuepay.setCellStyle(cselemenright2);
                no_footer_row_after1 = no_footer_row_after1 + 1;

                if (transaction.getCashPay() > 0) {
                    // A non-negative cashBack is change due and is shown as is. A negative one is
                    // an unpaid remainder, written negated so the sheet shows a positive figure.
                    // For example, cashBack -5000 prints 5000 under Kekurangan Pembayaran.
                    if (transaction.getCashBack() >= 0) {
                        Row rowFooter2Rem = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                        Cell cellFooter2DescRem = rowFooter2Rem.createCell((short) 0);
                        cellFooter2DescRem.setCellValue("Kembali");
                        cellFooter2DescRem.setCellStyle(cselemenright2);
                        Cell cellFooter2VolumeRem = rowFooter2Rem.createCell((short) 1);
                        cellFooter2VolumeRem.setCellValue("");
                        cellFooter2VolumeRem.setCellStyle(cselemenright2);
                        Cell cellFooter2NamaRem = rowFooter2Rem.createCell((short) 2);
                        cellFooter2NamaRem.setCellValue("");
                        cellFooter2NamaRem.setCellStyle(cselemenright2);
                        Cell cellFooter2JumlahRem = rowFooter2Rem.createCell((short) 3);
                        cellFooter2JumlahRem.setCellValue("");
                        cellFooter2JumlahRem.setCellStyle(cselemenright2);
                        Cell cellFooter2HargaRem = rowFooter2Rem.createCell((short) 4);
                        cellFooter2HargaRem.setCellValue("");
                        cellFooter2HargaRem.setCellStyle(cselemenright2);
                        sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 0, 4));
                        Cell cellFooter2ValueRem = rowFooter2Rem.createCell((short) 5);
                        cellFooter2ValueRem.setCellValue(transaction.getCashBack());
                        cellFooter2ValueRem.setCellStyle(cselemenright2);
                        no_footer_row_after1 = no_footer_row_after1 + 1;
                    } else {
                        Row rowFooter2Rem = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                        Cell cellFooter2DescRem = rowFooter2Rem.createCell((short) 0);
                        cellFooter2DescRem.setCellValue("Kekurangan Pembayaran");
                        cellFooter2DescRem.setCellStyle(cselemenright2);
                        Cell cellFooter2VolumeRem = rowFooter2Rem.createCell((short) 1);
                        cellFooter2VolumeRem.setCellValue("");
                        cellFooter2VolumeRem.setCellStyle(cselemenright2);
                        Cell cellFooter2NamaRem = rowFooter2Rem.createCell((short) 2);
                        cellFooter2NamaRem.setCellValue("");
                        cellFooter2NamaRem.setCellStyle(cselemenright2);
                        Cell cellFooter2JumlahRem = rowFooter2Rem.createCell((short) 3);
                        cellFooter2JumlahRem.setCellValue("");
                        cellFooter2JumlahRem.setCellStyle(cselemenright2);
                        Cell cellFooter2HargaRem = rowFooter2Rem.createCell((short) 4);
                        cellFooter2HargaRem.setCellValue("");
                        cellFooter2HargaRem.setCellStyle(cselemenright2);
                        sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 0, 4));
                        Cell cellFooter2ValueRem = rowFooter2Rem.createCell((short) 5);
                        cellFooter2ValueRem.setCellValue(transaction.getCashBack() * -1);
                        cellFooter2ValueRem.setCellStyle(cselemenright2);
                        no_footer_row_after1 = no_footer_row_after1 + 1;
                    }
                }
            }

            // The +1 leaves one blank row after the last footer row. Example: 3 items, no
            // adjustments and no cash payment put the only footer row at 14, so last_rows is 16
            // and row 15 stays empty.
            int last_rows = total_rows + paging + no_footer_row_after1 + 1;
            int last_rows_remove_wm = last_rows;

            // The signature block is written only for SELL, BUY and RBUY. The greeting goes at
            // last_rows and the owner name five rows lower, leaving four blank rows for signing,
            // followed by an empty row. In the example above these are rows 16, 21 and 22.
            if (transaction.getType().equals("SELL") || transaction.getType().equals("BUY") || transaction.getType().equals("RBUY")) {
                Row rowRegard = sheet1.createRow((short) last_rows);
                Cell cellRegard = rowRegard.createCell((short) 5);
                cellRegard.setCellValue("Hormat kami,");
                cellRegard.setCellStyle(cscenter);
                sheet1.addMergedRegion(new CellRangeAddress(last_rows, last_rows, 4, 5));

                Row rowOwner = sheet1.createRow((short) last_rows + 5);
                Cell cellOwner = rowOwner.createCell((short) 5);
                cellOwner.setCellValue(loginDetail.getStoreOwner());
                cellOwner.setCellStyle(cscenter);
                sheet1.addMergedRegion(new CellRangeAddress(last_rows + 5, last_rows + 5, 4, 5));

                Row rowAdmin = sheet1.createRow((short) last_rows + 6);
                Cell cellAdmin = rowAdmin.createCell((short) 5);
                cellAdmin.setCellValue("");
                cellAdmin.setCellStyle(cscenter);
                sheet1.addMergedRegion(new CellRangeAddress(last_rows + 6, last_rows + 6, 4, 5));
                last_rows_remove_wm = last_rows + 6;
            }

            // The credit line is written unless the iapremovewatermark setting is true. It goes
            // one row after the signature block, or two rows after the last footer row when no
            // signature block was written.
            if (!appSettings.getBoolean("iapremovewatermark", false)) {
                Row rowCopyright = sheet1.createRow((short) last_rows_remove_wm + 1);
                Cell cellCopyright = rowCopyright.createCell((short) 0);
                cellCopyright.setCellValue("powered by Kasir Toko Portable");
                cellCopyright.setCellStyle(cscenter);
                sheet1.addMergedRegion(new CellRangeAddress(last_rows_remove_wm + 1, last_rows_remove_wm + 1, 0, 5));
            }

            // Widths are in 1/256ths of a character, so 2500 is about 9.8 characters and 7500
            // about 29.
            sheet1.setColumnWidth(0, 2500);
            sheet1.setColumnWidth(1, 5000);
            sheet1.setColumnWidth(2, 7500);
            sheet1.setColumnWidth(3, 2500);
            sheet1.setColumnWidth(4, 5000);
            sheet1.setColumnWidth(5, 5000);

            FileOutputStream fos = null;
            try {
                // Returns true only after the whole workbook has been written. Any failure in this
                // block is logged, and the method then returns false.
                fos = new FileOutputStream(file);
                wb.write(fos);
                Log.w("FileUtils", "Writing file " + file.getName());
                return true;
            } catch (IOException e) {
                Log.w("FileUtils", "Error writing " + file.getName(), e);
            } catch (Exception e) {
                Log.w("FileUtils", "Failed to save file", e);
            } finally {
                // The stream is closed on every path. An error while closing is ignored and does
                // not change the result.
                try {
                    if (null != fos) fos.close();
                } catch (Exception e) {
                }
            }
            return false;
        } catch (Throwable thrown) {
            // Anything thrown outside the write block, for example while reading settings or
            // building a Cart, never becomes a false return.
            throw rethrow$(thrown);
        }
    }
}
