package com.norritec.app.portable.kasirtoko.pdf;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class PdfCreator {
    /**
     * catFont, subFont and smallBold are shared by both save methods (store name and title,
     * address, phone and footer link); most other cells build a new Helvetica or Times font on
     * each call.
     */
    private static Font catFont = new Font(Font.FontFamily.TIMES_ROMAN, 18,
            Font.BOLD);
    private static Font redFont = new Font(Font.FontFamily.TIMES_ROMAN, 12,
            Font.NORMAL, BaseColor.RED);
    private static Font subFont = new Font(Font.FontFamily.TIMES_ROMAN, 16,
            Font.BOLD);
    private static Font smallBold = new Font(Font.FontFamily.TIMES_ROMAN, 12,
            Font.BOLD);
    /**
     * Used only in the constructor to build the AppSettings and AppConfigs readers.
     */
    public Context mContext;
    AppSettings appSettings;
    AppConfigs appConfigs;
    /**
     * Starts as a default StoreConfig, so the store getters used in both save methods have an
     * object to read even when no configuration was ever stored.
     */
    StoreConfig storeConfig = new StoreConfig();

    public PdfCreator(Context ctx){
        this.mContext = ctx;
        this.appSettings = new AppSettings(mContext);
        this.appConfigs = new AppConfigs(mContext);
        // The default "false" marks a missing entry; any other stored string is parsed by the
        // StoreConfig string constructor and replaces the default object.
        String getStoreConfigString = appConfigs.getString("store_config", "false");

        if(!getStoreConfigString.equals("false")){
            storeConfig = new StoreConfig(getStoreConfigString);
        }

    }

    /**
     * Writes the PDF for transactionx and its cart lines to pdfFilePath, returning true after a
     * complete write and false when any exception was thrown, with the stack trace printed. The
     * heading word follows the type: SELL gives INVOICE, BUY gives PURCHASE ORDER, and RSELL or
     * RBUY give SURAT RETUR. Party, payment and summary rows read transactionx, and item rows read
     * the cart.
     */
    public boolean transactionSave(Transaction transactionx, LinkedList<Cart> cart, String pdfFilePath)  {
        boolean done=false;
        // The KasirToko folder under the external storage root holds the optional logo.png and
        // signature.png; it is created only when missing, and the mkdir result is not checked.
        File sdcard = Environment.getExternalStorageDirectory();
        File fileDir = new File(sdcard, "KasirToko");
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        // These are only paths. The logo is read even if the file is absent, and createCellLogo
        // then yields an empty cell. The signature is only used after an exists() check further
        // down.
        File logoFile = new File(fileDir, "logo.png");
        File signatureFile = new File(fileDir, "signature.png");

        Document document = new Document();
        FileOutputStream fos = null;
        try {
            // Opening the stream can throw, for example when the folder of pdfFilePath does not
            // exist; fos then stays null, control goes to the catch, and the method returns false.
            // The writer must be bound to the document before document.open so the content added
            // later is written to fos.
            fos = new FileOutputStream(pdfFilePath);
            PdfWriter.getInstance(document, fos);
            document.open();
            // The PDF metadata use the store name as title and the transaction number as subject.
            document.addTitle(storeConfig.getStoreName());
            document.addSubject(transactionx.getNumber());
            document.addKeywords("Kasir Toko Portable");
            document.addAuthor("Example Author");
            document.addCreator("Example Studio");

            Paragraph paragraph;
            // This paragraph holds one blank line and is added to the document several times as a
            // spacer between tables.
            paragraph = new Paragraph();
            addEmptyLine(paragraph, 1);

            // jenis stays empty for any type other than the four handled below, leaving a blank
            // title cell.
            String jenis="";
            if(transactionx.getType().equals("SELL")){
                jenis = "INVOICE";
            }
            if(transactionx.getType().equals("BUY")){
                jenis = "PURCHASE ORDER";
            }

            if(transactionx.getType().equals("RSELL") || transactionx.getType().equals("RBUY")){
                jenis = "SURAT RETUR";
            }

            // Header layout: row 1 is blank(1) + store name(4) + blank(1), and row 2 is the same
            // with the address. Row 3 is the logo (colspan 1, rowspan 4) + phone(4) + blank(1). In
            // rows 4 to 6 the logo holds column 1, so their cells fill only five columns:
            // blank(5), then title(4) + blank(1), then blank(5).
            PdfPTable table = new PdfPTable(6);
            table.setWidthPercentage(100.0f);
            table.setSpacingBefore(0f);
            table.setSpacingAfter(0f);

            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCell(storeConfig.getStoreName(), 4, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, catFont));
            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCell(storeConfig.getStoreAddress(), 4, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, subFont));
            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            // The logo cell's rowspan of 4 covers the phone, blank, title and final blank rows.
            // Because of this, the next three rows add cells for five columns only, and an empty
            // fallback cell must keep the same span.
            table.addCell(createCellLogo(logoFile, 1, 4, 7, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA,10,Font.BOLD)));
            table.addCell(createCell(storeConfig.getStorePhone(), 4, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, smallBold));
            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCell(" ", 5, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            table.addCell(createCell(jenis, 4, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, catFont));

            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCell(" ", 5, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            // Details table: three rows put a four-column text block beside a label and a value,
            // and the last three address lines take the full width.
            PdfPTable table1 = new PdfPTable(6);
            table1.setWidthPercentage(100.0f);
            table1.setSpacingBefore(0f);
            table1.setSpacingAfter(0f);

            // SELL, BUY and RBUY use the "Kepada :" heading; RSELL and any other type use "Alamat
            // :".
            if (transactionx.getType().equals("SELL") || transactionx.getType().equals("BUY") || transactionx.getType().equals("RBUY")) {
                table1.addCell(createCell("Kepada :", 4, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA,10,Font.BOLD)));
            }else{
                table1.addCell(createCell("Alamat :", 4, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA,10,Font.BOLD)));
            }
            table1.addCell(createCell("ID :", 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA,10,Font.BOLD)));
            table1.addCell(createCell(transactionx.getUxid(), 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));


            // Real name and company are joined with one space in a single bold cell.
            table1.addCell(createCell(transactionx.getShippingRealname() + " " + transactionx.getShippingCompany(), 4, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA,10,Font.BOLD)));
            table1.addCell(createCell("Nomor :", 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA,10,Font.BOLD)));
            table1.addCell(createCell(transactionx.getNumber(), 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            table1.addCell(createCell(transactionx.getShippingAddress1(), 4, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table1.addCell(createCell("Tanggal :", 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA,10,Font.BOLD)));
            // The date text comes from TimeFunc.getDate applied to the transaction timestamp.
            table1.addCell(createCell(TimeFunc.getDate(transactionx.getTimestamp()), 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            table1.addCell(createCell(transactionx.getShippingAddress2(), 4, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table1.addCell(createCell("Terms :", 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA,10,Font.BOLD)));
            table1.addCell(createCell(transactionx.getTerms(), 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            table1.addCell(createCell(transactionx.getShippingAddress3(), 6, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table1.addCell(createCell(transactionx.getShippingAddress4(), 6, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table1.addCell(createCell(transactionx.getShippingAddress5(), 6, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));


            // Widths are relative, with a sum of 80: the four-column text block gets 45/80, about
            // 56%, the label column 15/80, about 19%, and the value column 20/80, 25%.
            table1.setWidths(new float[]{10,10,10,15,15,20});


            // Item table. Its cells pass 15 as the border argument, where the header, details,
            // note and signature tables pass NO_BORDER.
            PdfPTable table2 = new PdfPTable(6);
            table2.setWidthPercentage(100.0f);
            table2.setSpacingBefore(0f);
            table2.setSpacingAfter(0f);

            table2.addCell(createCell("NO", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table2.addCell(createCell("KODE", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table2.addCell(createCell("KETERANGAN", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table2.addCell(createCell("JML", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table2.addCell(createCell("HARGA", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table2.addCell(createCell("TOTAL", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));

            // The first row is marked as a header, which iText repeats at the top of each page
            // when the item list runs over a page.
            table2.setHeaderRows(1);

            double qty = 0;

            // With an empty cart, no item rows are added, and the table goes from its header
            // straight to the summary rows.
            if(cart.size()>0) {
                for (int i = 0; i < cart.size(); i++) {
                    Cart _cart = cart.get(i);

                    // Numbering is 1-based with a trailing period: i = 0 prints "1.".
                    table2.addCell(createCell(String.valueOf(i+1) + ".", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell(_cart.getProductCode(), 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    // The description is the product name, followed by " " + note and " " +
                    // discount info, each only when non-empty. For example, name "A", note "B" and
                    // no discount info give "A B".
                    String note="";
                    String discount="";
                    if(!TextUtils.isEmpty(_cart.getNote())){
                        note=" "+_cart.getNote();
                    }
                    if(!TextUtils.isEmpty(_cart.getDiscountInfo())){
                        discount=" "+_cart.getDiscountInfo();
                    }
                    table2.addCell(createCell(_cart.getProductName()+note+discount, 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    // The quantity is formatted by StringFunc.toStrIND with the argument 2, and
                    // the product unit follows after a space.
                    table2.addCell(createCell(StringFunc.toStrIND(_cart.getAmount(), 2) + " " + _cart.getProductUnit(), 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    // The cart line's own type, not the transaction's, decides the price columns:
                    // sale price and sale value for SELL and RSELL lines, base price and base
                    // value for BUY and RBUY lines.
                    if(_cart.getType().equals("SELL") || _cart.getType().equals("RSELL")) {
                        table2.addCell(createCell(StringFunc.toRupiah(_cart.getProductSalePrice()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    }
                    if(_cart.getType().equals("BUY") || _cart.getType().equals("RBUY")) {
                        table2.addCell(createCell(StringFunc.toRupiah(_cart.getProductBasePrice()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    }
                    if(_cart.getType().equals("SELL") || _cart.getType().equals("RSELL")) {
                        table2.addCell(createCell(StringFunc.toRupiah(_cart.getSaleValue()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    }
                    if(_cart.getType().equals("BUY") || _cart.getType().equals("RBUY")) {
                        table2.addCell(createCell(StringFunc.toRupiah(_cart.getBaseValue()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    }

                    qty = StringFunc.diTambah(qty, _cart.getAmount());
                }
            }
            // Summary rows use 5+1 columns. When tax percent, shipping cost or discount is above
            // zero, the first row is JUMLAH with getValue, the adjustment rows follow, and JUMLAH
            // TOTAL with getTotal closes the block. Otherwise only JUMLAH TOTAL with getTotal is
            // shown. For example, tax 10 with no shipping or discount gives JUMLAH, Pajak 10%, and
            // JUMLAH TOTAL.
            if(transactionx.getTaxPercent()>0 || transactionx.getShippingCost()>0 || transactionx.getDiscountValue()>0){
                table2.addCell(createCell("JUMLAH", 5, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getValue()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            }else {
                table2.addCell(createCell("JUMLAH TOTAL", 5, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getTotal()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            }

            // A discount value under 100 is labelled as a percentage, so 15 prints "Diskon 15%" as
            // formatted by toStrIND. A value of 100 or more prints only "Diskon ". Both branches
            // show getDiscountPrice as the amount, in a 1+4+1 row.
            if(transactionx.getDiscountValue()>0){
                if(transactionx.getDiscountValue()<100) {
                    table2.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell("Diskon " + StringFunc.toStrIND(transactionx.getDiscountValue()) + "%", 4, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell(StringFunc.toRupiah(transactionx.getDiscountPrice()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                }else{
                    table2.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell("Diskon ", 4, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell(StringFunc.toRupiah(transactionx.getDiscountPrice()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                }
            }


            // The tax row shows the percent in its label and getTaxValue as the amount.
            if(transactionx.getTaxPercent()>0) {
                table2.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                table2.addCell(createCell("Pajak " + StringFunc.toStrIND(transactionx.getTaxPercent()) + "%", 4, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getTaxValue()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
            }

            // The shipping row appears only for a positive shipping cost and shows that cost as
            // the amount.
            if(transactionx.getShippingCost()>0){
                table2.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                table2.addCell(createCell("Biaya Pengiriman", 4, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getShippingCost()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
            }

            // This is the same condition as the first summary row, so the closing JUMLAH TOTAL
            // appears exactly when the block opened with JUMLAH.
            if(transactionx.getTaxPercent()>0 || transactionx.getShippingCost()>0 || transactionx.getDiscountValue()>0){
                table2.addCell(createCell("JUMLAH TOTAL", 5, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getTotal()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            }

            // Payment rows appear only when the cash paid is above zero. A cash-back of zero or
            // more is printed under "Kembali". A negative cash-back is negated and printed under
            // "Kekurangan Pembayaran": -5000 prints as 5000.
            if(transactionx.getCashPay()>0){
                table2.addCell(createCell("Pembayaran", 5, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getCashPay()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));

                if(transactionx.getCashBack()>=0){
                    table2.addCell(createCell("Kembali", 5, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell(StringFunc.toRupiah(transactionx.getCashBack()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                }else{
                    table2.addCell(createCell("Kekurangan Pembayaran", 5, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell(StringFunc.toRupiah((-1) * transactionx.getCashBack()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                }
            }


            // These widths sum to 100, so they are percentages of the table width, with the
            // description at 30% and the code at 20%.
            table2.setWidths(new float[]{10,20,30,10,15,15});


            // Note table: one full-width cell that prefixes the note. It is added to the document
            // only when the note is non-empty.
            PdfPTable table3 = new PdfPTable(6);
            table3.setWidthPercentage(100.0f);
            table3.setSpacingBefore(0f);
            table3.setSpacingAfter(0f);

            table3.addCell(createCell("Catatan : " + transactionx.getNote(), 6, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10)));


            table3.setWidths(new float[]{20,10,10,10,10,10});


            // Signature table. Cells are added only for SELL, BUY and RBUY, so for RSELL it stays
            // without cells.
            PdfPTable table4 = new PdfPTable(6);
            table4.setWidthPercentage(100.0f);
            table4.setSpacingBefore(0f);
            table4.setSpacingAfter(0f);

            if (transactionx.getType().equals("SELL") || transactionx.getType().equals("BUY") || transactionx.getType().equals("RBUY")) {
                // There are four free-text bank lines from AppSettings, and each defaults to an
                // empty string.
                String infoBank1 = appSettings.getString("infoBank1","");
                String infoBank2 = appSettings.getString("infoBank2","");
                String infoBank3 = appSettings.getString("infoBank3","");
                String infoBank4 = appSettings.getString("infoBank4","");

                // The first row holds a heading in the left five columns and "Hormat kami," on the
                // right. Only SELL with at least one bank line set shows "Rekening Pembayaran";
                // otherwise the heading cell is blank.
                if (transactionx.getType().equals("SELL")) {
                    if (TextUtils.isEmpty(infoBank1) && TextUtils.isEmpty(infoBank2) && TextUtils.isEmpty(infoBank3) && TextUtils.isEmpty(infoBank4)) {
                        table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    } else {
                        table4.addCell(createCell("Rekening Pembayaran", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    }
                } else {
                    table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                }

                table4.addCell(createCell("Hormat kami,", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));

                // Unset bank lines become a single space, the same text used by the other blank
                // cells in these tables.
                if(TextUtils.isEmpty(infoBank1)){
                    infoBank1=" ";
                }

                if(TextUtils.isEmpty(infoBank2)){
                    infoBank2=" ";
                }

                if(TextUtils.isEmpty(infoBank3)){
                    infoBank3=" ";
                }

                if(TextUtils.isEmpty(infoBank4)){
                    infoBank4=" ";
                }

                if (transactionx.getType().equals("SELL")) {
                    if(signatureFile.exists()) {
                        table4.addCell(createCell(infoBank1, 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCellSignature(signatureFile, 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(infoBank2, 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(infoBank3, 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        if(!TextUtils.isEmpty(infoBank4)) {
                            table4.addCell(createCell(infoBank4, 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                            table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        }
                    }else{
                        table4.addCell(createCell(infoBank1, 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(infoBank2, 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(infoBank3, 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        if(!TextUtils.isEmpty(infoBank4)) {
                            table4.addCell(createCell(infoBank4, 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                            table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        }
                    }
                }else{
                    // For BUY and RBUY, three rows of blank 5+1 cells follow, and the first right
                    // cell holds the signature when the file exists.
                    if(signatureFile.exists()) {
                        table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCellSignature(signatureFile, 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    }else{
                        table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    }
                }
                // The last row puts the store owner under the signature column.
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(storeConfig.getStoreOwner(), 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            }
            // The widths sum to 80, so the right signature column gets 25/80, about 31%, and the
            // five left columns share the rest.
            table4.setWidths(new float[]{10,10,10,10,15,25});


            // paragraph1 adds two blank lines between the signature block and the footer.
            Paragraph paragraph1 = new Paragraph();
            addEmptyLine(paragraph1, 2);

            // The footer is a text label followed by an Anchor in smallBold that carries a link
            // reference.
            Paragraph p2 = new Paragraph();
            p2.add(new Paragraph("Powered By : "));
            Anchor anchor = new Anchor("Kasir Toko Portable", smallBold);
            anchor.setReference("https://play.google.com/store/apps/details?id=com.norritec.app.portable.kasirtoko");
            p2.add(anchor);

            // Order in the document: blank line, header, details, blank line, items, then the note
            // with a blank line before it when present, then a blank line, the signature block,
            // two blank lines, and the footer.
            document.add(paragraph);
            document.add(table);
            document.add(table1);
            document.add(paragraph);
            document.add(table2);
            if(!TextUtils.isEmpty(transactionx.getNote())) {
                document.add(paragraph);
                document.add(table3);
            }
            document.add(paragraph);
            document.add(table4);
            document.add(paragraph1);

            // The footer is left out only when the boolean setting iapremovewatermark is true;
            // with its default of false the footer is added.
            if(!appSettings.getBoolean("iapremovewatermark", false)) {
                document.add(p2);
            }

            // done becomes true only after this close returns. The finally block then finds the
            // document no longer open and only closes fos.
            document.close();
            done=true;

        } catch (Exception e) {
            e.printStackTrace();
            done=false;
        } finally {
            // This runs on both the success and failure paths, so the stream is released even when
            // building the PDF throws.
            close(document, fos);
        }

        return done;
    }


    /**
     * Writes a quotation PDF to pdfFilePath with the same header, item, note and signature
     * structure as transactionSave. The title is fixed, ID and number carry a "P" prefix, every
     * item is priced from its sale fields whatever its type, there are no payment rows, and the
     * signature block has no bank lines. Returns true after a complete write and false when an
     * exception was thrown.
     */
    public boolean transactionPenawaranSave(Transaction transactionx, LinkedList<Cart> cart, String pdfFilePath)  {
        boolean done=false;
        File sdcard = Environment.getExternalStorageDirectory();
        File fileDir = new File(sdcard, "KasirToko");
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        File logoFile = new File(fileDir, "logo.png");
        File signatureFile = new File(fileDir, "signature.png");

        Document document = new Document();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pdfFilePath);
            PdfWriter.getInstance(document, fos);
            document.open();
            document.addTitle(storeConfig.getStoreName());
            document.addSubject(transactionx.getNumber());
            document.addKeywords("Kasir Toko Portable");
            document.addAuthor("Example Author");
            document.addCreator("Example Studio");

            Paragraph paragraph;
            paragraph = new Paragraph();
            addEmptyLine(paragraph, 1);

            PdfPTable table = new PdfPTable(6);
            table.setWidthPercentage(100.0f);
            table.setSpacingBefore(0f);
            table.setSpacingAfter(0f);

            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCell(storeConfig.getStoreName(), 4, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, catFont));
            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCell(storeConfig.getStoreAddress(), 4, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, subFont));
            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCellLogo(logoFile, 1, 4, 7, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA,10,Font.BOLD)));
            table.addCell(createCell(storeConfig.getStorePhone(), 4, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, smallBold));
            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCell(" ", 5, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            // The title cell is fixed here instead of being chosen from the transaction type.
            table.addCell(createCell("PENAWARAN", 4, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, catFont));

            table.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table.addCell(createCell(" ", 5, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            PdfPTable table1 = new PdfPTable(6);
            table1.setWidthPercentage(100.0f);
            table1.setSpacingBefore(0f);
            table1.setSpacingAfter(0f);

            // The party heading is "Kepada :" for every transaction type in this variant.
            table1.addCell(createCell("Kepada :", 4, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table1.addCell(createCell("ID :", 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            // The ID and number both get a "P" prefix: an ID "123" prints as "P123".
            table1.addCell(createCell("P" + transactionx.getUxid(), 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));


            table1.addCell(createCell(transactionx.getShippingRealname() + " " + transactionx.getShippingCompany(), 4, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table1.addCell(createCell("Nomor :", 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table1.addCell(createCell("P" + transactionx.getNumber(), 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            table1.addCell(createCell(transactionx.getShippingAddress1(), 4, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table1.addCell(createCell("Tanggal :", 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table1.addCell(createCell(TimeFunc.getDate(transactionx.getTimestamp()), 1, 1, Element.ALIGN_RIGHT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

            table1.addCell(createCell(transactionx.getShippingAddress2(), 6, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table1.addCell(createCell(transactionx.getShippingAddress3(), 6, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table1.addCell(createCell(transactionx.getShippingAddress4(), 6, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table1.addCell(createCell(transactionx.getShippingAddress5(), 6, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));


            table1.setWidths(new float[]{10,10,10,15,15,20});


            PdfPTable table2 = new PdfPTable(6);
            table2.setWidthPercentage(100.0f);
            table2.setSpacingBefore(0f);
            table2.setSpacingAfter(0f);

            table2.addCell(createCell("NO", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table2.addCell(createCell("KODE", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table2.addCell(createCell("KETERANGAN", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table2.addCell(createCell("JML", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table2.addCell(createCell("HARGA", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table2.addCell(createCell("TOTAL", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));

            table2.setHeaderRows(1);

            double qty = 0;

            if(cart.size()>0) {
                for (int i = 0; i < cart.size(); i++) {
                    Cart _cart = cart.get(i);

                    table2.addCell(createCell(String.valueOf(i+1) + ".", 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell(_cart.getProductCode(), 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    String note="";
                    String discount="";
                    if(!TextUtils.isEmpty(_cart.getNote())){
                        note=" "+_cart.getNote();
                    }
                    if(!TextUtils.isEmpty(_cart.getDiscountInfo())){
                        discount=" "+_cart.getDiscountInfo();
                    }
                    table2.addCell(createCell(_cart.getProductName()+note+discount, 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell(StringFunc.toStrIND(_cart.getAmount(), 2) + " " + _cart.getProductUnit(), 1, 1, Element.ALIGN_CENTER, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    // Unlike transactionSave, the price and total always come from the sale
                    // fields, so a BUY or RBUY line still shows sale price and sale value.
                    table2.addCell(createCell(StringFunc.toRupiah(_cart.getProductSalePrice()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell(StringFunc.toRupiah(_cart.getSaleValue()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));

                    qty = StringFunc.diTambah(qty, _cart.getAmount());
                }
            }

            // Same summary rule as transactionSave: JUMLAH with getValue, then adjustment rows and
            // JUMLAH TOTAL when tax, shipping or discount is positive; otherwise a single JUMLAH
            // TOTAL row.
            if(transactionx.getTaxPercent()>0 || transactionx.getShippingCost()>0 || transactionx.getDiscountValue()>0){
                table2.addCell(createCell("JUMLAH", 5, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getValue()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            }else {
                table2.addCell(createCell("JUMLAH TOTAL", 5, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getTotal()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            }

            if(transactionx.getDiscountValue()>0){
                if(transactionx.getDiscountValue()<100) {
                    table2.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell("Diskon " + StringFunc.toStrIND(transactionx.getDiscountValue()) + "%", 4, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell(StringFunc.toRupiah(transactionx.getDiscountPrice()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                }else{
                    table2.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell("Diskon ", 4, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                    table2.addCell(createCell(StringFunc.toRupiah(transactionx.getDiscountPrice()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                }
            }

            if(transactionx.getTaxPercent()>0) {
                table2.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                table2.addCell(createCell("Pajak " + StringFunc.toStrIND(transactionx.getTaxPercent()) + "%", 4, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getTaxValue()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
            }

            if(transactionx.getShippingCost()>0){
                table2.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                table2.addCell(createCell("Biaya Pengiriman", 4, 1, Element.ALIGN_LEFT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getShippingCost()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10)));
            }

            if(transactionx.getTaxPercent()>0 || transactionx.getShippingCost()>0 || transactionx.getDiscountValue()>0){
                table2.addCell(createCell("JUMLAH TOTAL", 5, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                table2.addCell(createCell(StringFunc.toRupiah(transactionx.getTotal()), 1, 1, Element.ALIGN_RIGHT, 15, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            }


            table2.setWidths(new float[]{10,20,30,10,15,15});


            PdfPTable table3 = new PdfPTable(6);
            table3.setWidthPercentage(100.0f);
            table3.setSpacingBefore(0f);
            table3.setSpacingAfter(0f);

            table3.addCell(createCell("Catatan : "+transactionx.getNote(), 6, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10)));


            table3.setWidths(new float[]{20,10,10,10,10,10});


            PdfPTable table4 = new PdfPTable(6);
            table4.setWidthPercentage(100.0f);
            table4.setSpacingBefore(0f);
            table4.setSpacingAfter(0f);

            // Every quotation gets the signature block: a greeting row, three 5+1 rows with the
            // signature image in the first right cell when signature.png exists, and the store
            // owner in the last row.
            table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            table4.addCell(createCell("Hormat kami,", 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            if(signatureFile.exists()) {
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCellSignature(signatureFile, 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            }else{
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            }
            table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            table4.addCell(createCell(storeConfig.getStoreOwner(), 1, 1, Element.ALIGN_CENTER, PdfPCell.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            table4.setWidths(new float[]{10,10,10,10,15,25});


            Paragraph paragraph1 = new Paragraph();
            addEmptyLine(paragraph1, 2);

            Paragraph p2 = new Paragraph();
            p2.add(new Paragraph("Powered By : "));
            Anchor anchor = new Anchor("Kasir Toko Portable", smallBold);
            anchor.setReference("https://play.google.com/store/apps/details?id=com.norritec.app.portable.kasirtoko");
            p2.add(anchor);

            document.add(paragraph);
            document.add(table);
            document.add(table1);
            document.add(paragraph);

            document.add(table2);
            if(!TextUtils.isEmpty(transactionx.getNote())) {
                document.add(paragraph);
                document.add(table3);
            }

            document.add(paragraph);
            document.add(table4);
            document.add(paragraph1);

            // The footer follows the same iapremovewatermark rule as in transactionSave.
            if(!appSettings.getBoolean("iapremovewatermark", false)) {
                document.add(p2);
            }

            document.close();
            done=true;

        } catch (Exception e) {
            e.printStackTrace();
            done=false;
        } finally {
            close(document, fos);
        }

        return done;
    }


    /**
     * Wraps content in a Phrase with the given font and applies colspan, rowspan, border and
     * horizontal alignment. Callers pass either NO_BORDER or 15 as the border argument.
     */
    private PdfPCell createCell(String content, int colspan, int rowspan, int alignment, int borders, Font font){
        PdfPCell c1 = new PdfPCell(new Phrase(content, font));
        c1.setColspan(colspan);
        c1.setRowspan(rowspan);
        c1.setBorder(borders);
        c1.setHorizontalAlignment(alignment);
        return c1;
    }

    /**
     * Loads the image at the file's absolute path. If loading throws BadElementException or
     * IOException, the error is printed, bg stays null, and an empty cell with the same spans,
     * border and alignment is returned instead. This keeps the header rows that the rowspan covers
     * from shifting.
     */
    private PdfPCell createCellLogo(File image, int colspan, int rowspan, int alignment, int borders, Font font){
        Image bg = null;
        try {
            bg = Image.getInstance(image.getAbsolutePath());
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(bg!=null) {
            bg.setAlignment(Image.ALIGN_CENTER);
            // The absolute height and width set afterwards decide the final size, so any source
            // image is drawn at 20 by 20 units.
            bg.scalePercent(100.0f);
            bg.scaleAbsoluteHeight(20f);
            bg.scaleAbsoluteWidth(20f);
            // The chunk's vertical offset of -45 moves the image 45 units below the baseline of
            // the line it sits on.
            Chunk chunk = new Chunk(bg, 0, -45);
            PdfPCell c1 = new PdfPCell(new Phrase(chunk));
            c1.setColspan(colspan);
            c1.setRowspan(rowspan);
            c1.setBorder(borders);
            c1.setHorizontalAlignment(alignment);
            return c1;
        }else{
            PdfPCell c1 = new PdfPCell(new Phrase("", font));
            c1.setColspan(colspan);
            c1.setRowspan(rowspan);
            c1.setBorder(borders);
            c1.setHorizontalAlignment(alignment);
            return c1;
        }

    }

    /**
     * Works like createCellLogo, but sets the image to 200 by 200. An unreadable file again gives
     * an empty cell with the same span.
     */
    private PdfPCell createCellSignature(File image, int colspan, int rowspan, int alignment, int borders, Font font){
        Image bg = null;
        try {
            bg = Image.getInstance(image.getAbsolutePath());
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(bg!=null) {
            bg.setAlignment(5);
            bg.scalePercent(100.0f);
            bg.scaleAbsoluteHeight(200f);
            bg.scaleAbsoluteWidth(200f);
            Chunk chunk = new Chunk(bg, 0, -45);
            PdfPCell c1 = new PdfPCell(new Phrase(chunk));
            c1.setColspan(colspan);
            c1.setRowspan(rowspan);
            c1.setBorder(borders);
            c1.setHorizontalAlignment(alignment);
            return c1;
        }else{
            PdfPCell c1 = new PdfPCell(new Phrase("", font));
            c1.setColspan(colspan);
            c1.setRowspan(rowspan);
            c1.setBorder(borders);
            c1.setHorizontalAlignment(alignment);
            return c1;
        }

    }

    /**
     * Appends number paragraphs that each contain one space, so 2 gives two blank lines and 0 or
     * less adds nothing.
     */
    private static void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

    /**
     * Closes the document, then the file it was written to. Errors while closing are ignored.
     */
    static void close(Document document, FileOutputStream fos) {
        try {
            // After a successful save the document is already closed, so this check skips a second
            // close. After a failure part-way through, it closes the still-open document, and any
            // exception is swallowed so the stream is still closed below.
            if (document.isOpen()) {
                document.close();
            }
        } catch (Exception ignored) {
        }
        // fos is null when the FileOutputStream constructor itself threw, because nothing was
        // opened.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException ignored) {
            }
        }
    }
}
