/*
 * Builds a one-supplier debt statement as a PDF and writes it to a path the caller gives. The
 * constructor loads store details from stored JSON config. exportSave then fills four six-column
 * iText tables in order: a store header with logo, a supplier and date block, the debt rows with a
 * grand total, and a closing block with an optional signature and the owner's name. The debt rows
 * and the total are read from HutangDataSource, which is opened and closed inside the export.
 * Shared helpers build the text and image cells, and the image helpers fall back to an empty cell
 * when a file can't be read.
 */
package com.norritec.app.portable.kasirtoko.pdf;

import android.content.Context;
import android.os.Environment;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.model.Supplier;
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Each instance reads its store config and settings once, in the constructor, and reuses them for
 * every later exportSave call.
 */
public class PdfHutang {
    
    public Context mContext;
    /**
     * Starts as an empty StoreConfig so the header getters still have an object to call when no
     * stored config exists.
     */
    StoreConfig storeConfig = new StoreConfig();
    AppSettings appSettings;
    AppConfigs appConfigs;
    
    public PdfHutang(Context context) {
        mContext = context;
        
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);
        // The string "false" is a sentinel default: any other stored value is parsed as JSON and
        // replaces the empty config.
        String json_string = appConfigs.getString("store_config", "false");
        if (!json_string.equals("false")) {
            storeConfig = new StoreConfig(json_string);
        }        
    }
    
    /**
     * Writes the PDF to filePath. Returns true only after document.close() succeeds; any exception
     * is printed and gives false. The logo and signature are not taken from filePath but from a
     * KasirToko folder at the external storage root, which is created here if it is missing.
     */
    public boolean exportSave(Supplier supplier, String filePath) {
        
        File mDirectory = Environment.getExternalStorageDirectory();
        File myDir = new File(mDirectory, "KasirToko");
        if (!myDir.exists()) {
            myDir.mkdir();
        }
        File mfile= new File(myDir, "logo.png");
        File signatureFile = new File(myDir,"signature.png");
        
        // A Document built with no arguments uses iText's default page size and margins, so every
        // table width below is measured against that page.
        Document document = new Document();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // The writer must be tied to the document before open(), so that everything added
            // afterwards is written to fos.
            PdfWriter.getInstance(document, fos);
            document.open();
            
            document.addTitle(storeConfig.getStoreName());
            document.addSubject(supplier.getCode());
            document.addKeywords("Kasir Toko Portable");
            document.addAuthor("Andi Pratama");
            document.addCreator("Sinar Aplikasi");
            
            Paragraph preface = new Paragraph();
            addEmptyLine(preface, 1);
            
            // Each row's colspans must add up to 6 columns. The first two rows are 1+4+1, which
            // centres the store name and address over the middle four columns.
            PdfPTable table1 = new PdfPTable(6);
            table1.setWidthPercentage(100);
            table1.setSpacingBefore(0f);
            table1.setSpacingAfter(0f);
            
            table1.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));//--> dummy
            table1.addCell(createCell(storeConfig.getStoreName(), 4, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, catFont));
            table1.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table1.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            
            table1.addCell(createCell(storeConfig.getStoreAddress(), 4, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, subFont));
            table1.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            
            // This cell spans four rows in column 1, so the next four rows have only five free
            // columns. Those rows are filled as 4+1 (phone), 5 (blank), 4+1 (title) and 5 (blank),
            // which keeps the grid aligned.
            table1.addCell(createCellLogo(mfile, 1, 4, Element.ALIGN_BASELINE, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table1.addCell(createCell(storeConfig.getStorePhone(), 4, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, smallBold));
            table1.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            // A five-column blank fills the rest of the second row beside the logo, as a spacer
            // between the phone line and the title.
            table1.addCell(createCell(" ", 5, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            
            table1.addCell(createCell("SURAT HUTANG", 4, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, catFont));
            table1.addCell(createCell(" ", 1, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table1.addCell(createCell(" ", 5, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            
            PdfPTable table2 = new PdfPTable(6);
            table2.setWidthPercentage(100);
            table2.setSpacingBefore(0f);
            table2.setSpacingAfter(0f);
            
            // Each row here puts a four-column left block on the left and a label/value pair in
            // columns 5 and 6.
            table2.addCell(createCell("Kepada :", 4, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table2.addCell(createCell("ID :", 1, 1, Element.ALIGN_RIGHT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table2.addCell(createCell(supplier.getUxid(), 1, 1, Element.ALIGN_RIGHT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            
            // Real name and company are joined with one space, so an empty company leaves a
            // trailing space.
            table2.addCell(createCell(supplier.getRealname()+" "+supplier.getCompany(), 4, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table2.addCell(createCell("Tanggal :", 1, 1, Element.ALIGN_RIGHT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table2.addCell(createCell(TimeFunc.getDate(), 1, 1, Element.ALIGN_RIGHT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            
            table2.addCell(createCell(supplier.getAddress1(), 4, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table2.addCell(createCell(" ", 1, 1, Element.ALIGN_RIGHT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table2.addCell(createCell(" ", 1, 1, Element.ALIGN_RIGHT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            
            table2.addCell(createCell(supplier.getAddress2(), 4, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table2.addCell(createCell(" ", 1, 1, Element.ALIGN_RIGHT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table2.addCell(createCell(" ", 1, 1, Element.ALIGN_RIGHT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            
            // The remaining address lines span all six columns, because there is no label/value
            // pair on their right.
            table2.addCell(createCell(supplier.getAddress3(), 6, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table2.addCell(createCell(supplier.getAddress4(), 6, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            table2.addCell(createCell(supplier.getAddress5(), 6, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
            
            // setWidths values are relative. They add up to 80, so the first four columns take
            // 45/80 ≈ 56% of the width and the value column takes 20/80 = 25%.
            table2.setWidths(new float[]{10, 10, 10, 15, 15, 20});
            
            PdfPTable table3 = new PdfPTable(6);
            table3.setWidthPercentage(100);
            table3.setSpacingBefore(0f);
            table3.setSpacingAfter(0f);
            
            table3.addCell(createCell("NO", 1, 1, Element.ALIGN_CENTER, Rectangle.BOX, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table3.addCell(createCell("TANGGAL", 1, 1, Element.ALIGN_CENTER, Rectangle.BOX, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table3.addCell(createCell("KETERANGAN", 1, 1, Element.ALIGN_CENTER, Rectangle.BOX, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table3.addCell(createCell("NILAI", 1, 1, Element.ALIGN_CENTER, Rectangle.BOX, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table3.addCell(createCell("TERBAYAR", 1, 1, Element.ALIGN_CENTER, Rectangle.BOX, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            table3.addCell(createCell("SISA HUTANG", 1, 1, Element.ALIGN_CENTER, Rectangle.BOX, new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
            
            // Marks the NO…SISA HUTANG row as a header, so iText repeats it at the top of each
            // page when the table breaks across pages.
            table3.setHeaderRows(1)
;            HutangDataSource PenjualanUts = new HutangDataSource(mContext);
            PenjualanUts.open();
            LinkedList<Hutang> penjualan = PenjualanUts.listAllBySupplierUxid(supplier.getUxid());
            // The grand total comes from its own query and is not summed from the rows in the
            // loop.
            double total = PenjualanUts.totalHutangSupplierUxid(supplier.getUxid());
            PenjualanUts.close();
            // With an empty list, the table shows only the header row and the total row.
            if (penjualan.size()>0) {
                for (int i = 0; i < penjualan.size(); i++) {
                    Hutang hutang = penjualan.get(i);
                    // Row numbers start at 1 and end with a period, for example "1.", "2.".
                    table3.addCell(createCell(String.valueOf(i+1)+".", 1, 1, Element.ALIGN_CENTER, Rectangle.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    // TimeFunc.getDate formats each entry's start time into the TANGGAL column.
                    table3.addCell(createCell(TimeFunc.getDate(hutang.getTimeStart()), 1, 1, Element.ALIGN_CENTER, Rectangle.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    // The description and the reference id are joined with one space in the
                    // KETERANGAN column.
                    table3.addCell(createCell(hutang.getDetail()+" "+hutang.getReferenceUxid(), 1, 1, Element.ALIGN_LEFT, Rectangle.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    table3.addCell(createCell(StringFunc.toRupiah(hutang.getNilai()), 1, 1, Element.ALIGN_RIGHT, Rectangle.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    table3.addCell(createCell(StringFunc.toRupiah(hutang.getBayar()), 1, 1, Element.ALIGN_RIGHT, Rectangle.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                    table3.addCell(createCell(StringFunc.toRupiah(hutang.getSaldo()), 1, 1, Element.ALIGN_RIGHT, Rectangle.BOX, new Font(Font.FontFamily.HELVETICA, 10)));
                }
            }
            
            // The label spans the first five columns, so the total value lines up under SISA
            // HUTANG.
            table3.addCell(createCell("JUMLAH TOTAL HUTANG", 5, 1, Element.ALIGN_RIGHT, Rectangle.BOX, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            table3.addCell(createCell(StringFunc.toRupiah(total), 1, 1, Element.ALIGN_RIGHT, Rectangle.BOX, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            
            table3.setWidths(new float[]{10, 15, 25, 15, 15, 20});//--> Jumlah total 100 (Prosen)
            
            // Each row is a five-column blank plus one cell in the last column. This stacks
            // "Hormat kami,", the signature or spacing, and the owner name at the right edge of
            // the page.
            PdfPTable table4 = new PdfPTable(6);
            table4.setWidthPercentage(100);
            table4.setSpacingBefore(0f);
            table4.setSpacingAfter(0f);
            
            table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            table4.addCell(createCell("Hormat kami,", 1, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            // Both branches add three rows, so the owner name always lands the same number of rows
            // below the greeting. With a signature file, the signature image takes the first of
            // those rows.
            if (signatureFile.exists()) {
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                // The signature cell has the 25/80 ≈ 31% column set by the widths below.
                // createCellSignature scales the image to 200×200 points, and iText fits that into
                // the cell.
                table4.addCell(createCellSignature(signatureFile, 1, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            } else {
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                table4.addCell(createCell(" ", 1, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            }
            table4.addCell(createCell(" ", 5, 1, Element.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            // The owner name comes from the store config, so it is empty or default when no config
            // was stored.
            table4.addCell(createCell(storeConfig.getStoreOwner(), 1, 1, Element.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
            
            table4.setWidths(new float[]{10, 10, 10, 10, 15, 25});
            
            // A separate two-blank-line spacer is used before the footer.
            Paragraph preface2 = new Paragraph();
            addEmptyLine(preface2, 2);
            
            Paragraph prefacePoweredBy = new Paragraph();
            // The footer is a plain label followed by an Anchor, which becomes a clickable link in
            // the PDF.
            prefacePoweredBy.add(new Paragraph("Powered By : "));
            Anchor anchor= new Anchor("Kasir Toko Portable", smallBold);
            anchor.setReference("https://play.google.com/store/apps/details?id=com.norritec.app.portable.kasirtoko");
            prefacePoweredBy.add(anchor);
            
            // Content is written in the order it is added here. The one-line preface paragraph is
            // added three times as a spacer: before the header, before the debt table and before
            // the closing block.
            document.add(preface);
            document.add(table1);
            document.add(table2);
            document.add(preface);
            document.add(table3);
            
            document.add(preface);
            document.add(table4);
            document.add(preface2);
            
            // The footer is added only while the "iapremovewatermark" setting is false or unset.
            if (!appSettings.getBoolean("iapremovewatermark", false))
                document.add(prefacePoweredBy);
            
            // close() finishes the PDF stream, so it has to run before true is returned. The
            // finally block then passes the document and stream to PdfCreator.close on both the
            // success and the failure path.
            document.close();
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;    
        } finally {
            PdfCreator.close(document, fos);
        }        
    }
    
    /**
     * bwidth goes to setBorder, so it is a Rectangle border flag such as NO_BORDER or BOX, not a
     * width in points.
     */
    private PdfPCell createCell(String content, int colspan, int rowspan, int alignment, int bwidth, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(content,font));
        cell.setColspan(colspan);
        cell.setRowspan(rowspan);
        cell.setBorder(bwidth);
        cell.setHorizontalAlignment(alignment);
        return cell;
    }

    /**
     * Loads the image from its absolute path. If loading fails, the error is printed and a cell
     * with an empty phrase is returned instead, so the caller always gets a cell with the
     * requested spans.
     */
    private PdfPCell createCellLogo(File file, int colspan, int rowspan, int alignment, int bwidth, Font font) {
        Image img= null;
        try {
            img = Image.getInstance(file.getAbsolutePath());
        } catch (BadElementException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (img != null) {
            img.setAlignment(Element.ALIGN_CENTER);
            // scalePercent(100) resets the scale first. The absolute height and width that follow
            // then force a 20×20 point square, whatever the file's own proportions.
            img.scalePercent(100);
            img.scaleAbsoluteHeight(20);
            img.scaleAbsoluteWidth(20);
            // The Chunk offset of -45 points moves the image down from the text baseline, so it
            // sits lower in the four rows it spans.
            Chunk c = new Chunk(img, 0, -45);
            PdfPCell cell = new PdfPCell(new Phrase(c));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(bwidth);
            cell.setHorizontalAlignment(alignment);
            return cell;
        } else {
            // This fallback keeps the colspan and rowspan, which leaves table1's grid intact when
            // logo.png is absent or unreadable.
            PdfPCell cell = new PdfPCell(new Phrase("",font));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(bwidth);
            cell.setHorizontalAlignment(alignment);
            return cell;
        }
    
    }

    /**
     * Follows the same load-and-fallback steps as createCellLogo, but centres the image with
     * ALIGN_MIDDLE and sizes it to 200×200 points.
     */
    private PdfPCell createCellSignature(File file, int colspan, int rowspan, int alignment, int bwidth, Font font) {
        Image img= null;
        try {
            img = Image.getInstance(file.getAbsolutePath());
        } catch (BadElementException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (img != null) {
            img.setAlignment(Element.ALIGN_MIDDLE);
            img.scalePercent(100);
            img.scaleAbsoluteHeight(200);
            // The same -45 point offset is used here as for the logo.
            img.scaleAbsoluteWidth(200);
            Chunk c = new Chunk(img, 0, -45);
            PdfPCell cell = new PdfPCell(new Phrase(c));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(bwidth);
            cell.setHorizontalAlignment(alignment);
            return cell;
        } else {
            // exportSave calls this only after checking that the file exists, so this branch is
            // reached when the file is there but iText can't read it.
            PdfPCell cell = new PdfPCell(new Phrase("",font));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(bwidth);
            cell.setHorizontalAlignment(alignment);
            return cell;
        }
    }
    
    /**
     * Static fonts are shared by all instances: catFont is used for the store name and the title,
     * subFont for the address, and smallBold for the phone and the footer link.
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
     * Appends number paragraphs that each hold one space, giving one blank line per count. A zero
     * or negative number adds nothing.
     */
    private static void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

}
