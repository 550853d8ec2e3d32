/*
 * Builds a PDF statement of one customer's Piutang records and writes it to a caller-given path.
 * The constructor loads the store identity from AppConfigs. exportSave fills four six-column
 * tables in turn: a store header with the logo, a customer block, one detail row per Piutang
 * record plus a total, and a footer with bank lines and a signature. It then adds them to the
 * document in that fixed order. The private cell helpers build every cell, and the image helpers
 * fall back to an empty cell when an image cannot be loaded.
 */
package com.norritec.app.portable.kasirtoko.pdf;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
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

public class PdfPiutang {

    /**
     * Static fonts are shared by every instance and reused across exports; the store name, title,
     * address, phone and footer link take their style from these.
     */
    private static Font catFont = new Font(Font.FontFamily.TIMES_ROMAN, 18, Font.BOLD);
    private static Font redFont = new Font(Font.FontFamily.TIMES_ROMAN, 12,Font.NORMAL, BaseColor.RED);
    private static Font subFont = new Font(Font.FontFamily.TIMES_ROMAN, 16, Font.BOLD);
    private static Font smallBold = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD);

    public Context mContext;
    AppSettings appSettings;
    /**
     * Starts as a default StoreConfig so the getters used in exportSave have an object to call
     * even when no stored config exists.
     */
    StoreConfig storeConfig = new StoreConfig();
    AppConfigs appConfigs;

    public PdfPiutang(Context context){
        this.mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);

        // "false" is the fallback returned when the key is absent, so comparing against it tells
        // whether a stored JSON config exists before parsing it.
        String storeConfigJson = appConfigs.getString("store_config","false");
        if(!storeConfigJson.equals("false")){
            storeConfig  = new StoreConfig(storeConfigJson);
        }
    }


    /**
     * Writes the statement for the customer to path and returns true once the document is closed;
     * any exception during building is printed and the method returns false instead. The KasirToko
     * folder is only used to look up the logo and signature images, not as the output location.
     */
    public boolean exportSave(Customer customer, String path) {

        // mkdir's result is ignored and creates only this one directory level; a missing folder
        // later just means the image files are not found.
        File folder = new File(Environment.getExternalStorageDirectory(),"KasirToko");
        if(!folder.exists()){
            folder.mkdir();
        }

        // Both images are looked up by fixed file names; a missing logo becomes an empty cell, and
        // a missing signature takes the else branch in the footer.
        File logoImage = new File(folder.getAbsolutePath(), "logo.png");
        File sign = new File(folder.getAbsolutePath(), "signature.png");

        Document document = new Document();
        FileOutputStream fos = null;
        try {
            // The writer must be bound to the document before open(), and content can only be
            // added after open(), so this order is required.
            fos = new FileOutputStream(path);
            PdfWriter.getInstance(document, fos);
            document.open();
            document.addTitle(storeConfig.getStoreName());
            document.addSubject(customer.getCode());
            document.addKeywords("Kasir Toko Portable");
            document.addAuthor("Alex Example");
            document.addCreator("Example Studio");

            // This one spacer paragraph is added three times below, giving one blank line between
            // the header, detail and footer blocks.
            Paragraph spacer = new Paragraph();
            addEmptyLine(spacer,1);

            // Each row must fill six columns. Rows 1 and 2 are 1+4+1. In row 3 the logo spans 1
            // column and 4 rows, so rows 4 to 6 have only columns 2 to 6 free. That is why the
            // cells after the phone row total 5 (5, 4+1, 5) rather than 6.
            PdfPTable headerTable = new PdfPTable(6);
                headerTable.setWidthPercentage(100);
                headerTable.setSpacingBefore(0f);
                headerTable.setSpacingAfter(0f);

                headerTable.addCell(createCell(" ",1,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                headerTable.addCell(createCell(storeConfig.getStoreName(),4,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, catFont));
                headerTable.addCell(createCell(" ",1,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

                headerTable.addCell(createCell(" ",1,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                headerTable.addCell(createCell(storeConfig.getStoreAddress(),4,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, subFont));
                headerTable.addCell(createCell(" ",1,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

                headerTable.addCell(createCellLogo(logoImage,1,4,Rectangle.ALIGN_BASELINE, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                headerTable.addCell(createCell(storeConfig.getStorePhone(),4,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, smallBold));
                headerTable.addCell(createCell(" ",1,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

                headerTable.addCell(createCell(" ",5,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));


                headerTable.addCell(createCell("SURAT TAGIHAN",4,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, catFont));
                headerTable.addCell(createCell(" ",1,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                headerTable.addCell(createCell(" ",5,1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

            PdfPTable mainTable = new PdfPTable(6);
                mainTable.setWidthPercentage(100);
                mainTable.setSpacingBefore(0f);
                mainTable.setSpacingAfter(0f);

                mainTable.addCell(createCell("Kepada :",4,1, Rectangle.ALIGN_LEFT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                mainTable.addCell(createCell("ID :",1,1, Rectangle.ALIGN_RIGHT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                mainTable.addCell(createCell(customer.getUxid(),1,1, Rectangle.ALIGN_RIGHT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

                mainTable.addCell(createCell(customer.getRealname() + " " + customer.getCompany(),4,1, Rectangle.ALIGN_LEFT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                mainTable.addCell(createCell("Tanggal :",1,1, Rectangle.ALIGN_RIGHT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                mainTable.addCell(createCell(TimeFunc.getDate(),1,1, Rectangle.ALIGN_RIGHT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

                mainTable.addCell(createCell(customer.getAddress1(),4,1, Rectangle.ALIGN_LEFT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
                mainTable.addCell(createCell(" ",1,1, Rectangle.ALIGN_RIGHT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                mainTable.addCell(createCell(" ",1,1, Rectangle.ALIGN_RIGHT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

                mainTable.addCell(createCell(customer.getAddress2(),4,1, Rectangle.ALIGN_LEFT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));
                mainTable.addCell(createCell(" ",1,1, Rectangle.ALIGN_RIGHT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                mainTable.addCell(createCell(" ",1,1, Rectangle.ALIGN_RIGHT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

                mainTable.addCell(createCell(customer.getAddress3(),6,1, Rectangle.ALIGN_LEFT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

                mainTable.addCell(createCell(customer.getAddress4(),6,1, Rectangle.ALIGN_LEFT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));

                mainTable.addCell(createCell(customer.getAddress5(),6,1, Rectangle.ALIGN_LEFT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL)));


                // Widths are relative (sum 80). The 4-column name and address span gets
                // 10+10+10+15 = 45/80, about 56% of the page width. The ID and date value column
                // gets 20/80 = 25%.
                float[] columnWidthsMain = new float[]{10f, 10f, 10f, 15f, 15f, 20f};
                mainTable.setWidths(columnWidthsMain);

            PdfPTable detailTable = new PdfPTable(6);
                detailTable.setWidthPercentage(100);
                detailTable.setSpacingBefore(0f);
                detailTable.setSpacingAfter(0f);

                // Border 15 is the sum of iText's Rectangle TOP(1), BOTTOM(2), LEFT(4) and
                // RIGHT(8) flags, so every detail cell is drawn boxed on all four sides.
                detailTable.addCell(createCell("NO",1,1, Rectangle.ALIGN_CENTER,15,new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
                detailTable.addCell(createCell("TANGGAL",1,1, Rectangle.ALIGN_CENTER,15,new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
                detailTable.addCell(createCell("KETERANGAN",1,1, Rectangle.ALIGN_CENTER,15,new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
                detailTable.addCell(createCell("NILAI",1,1, Rectangle.ALIGN_CENTER,15,new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
                detailTable.addCell(createCell("TERBAYAR",1,1, Rectangle.ALIGN_CENTER,15,new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
                detailTable.addCell(createCell("SISA TAGIHAN",1,1, Rectangle.ALIGN_CENTER,15,new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD)));
                // Marks the first row as a header so iText repeats the column titles on each page
                // when the detail table runs over a page break.
                detailTable.setHeaderRows(1);

            // The data source is opened only for these two queries and closed before any rows are
            // rendered.
            PiutangDataSource piutangDS = new PiutangDataSource(mContext);
            piutangDS.open();
            LinkedList<Piutang> listTransaksi = piutangDS.listAllByCustomerUxid(customer.getUxid());
            double totalCustomer = piutangDS.totalPiutangCustomerUxid(customer.getUxid());
            piutangDS.close();

            // Records come out in the order listAllByCustomerUxid returns them. The row number is
            // the list index plus one with a dot, so the first record shows "1.".
            if(listTransaksi.size()>0){
                for (int i=0;i<listTransaksi.size();i++){
                    Piutang piutang = listTransaksi.get(i);
                    detailTable.addCell(createCell(String.valueOf((i+1))+".",1,1, Rectangle.ALIGN_CENTER,15,new Font(Font.FontFamily.HELVETICA, 10)));
                    detailTable.addCell(createCell(TimeFunc.getDate(piutang.getTimeStart()),1,1, Rectangle.ALIGN_CENTER,15,new Font(Font.FontFamily.HELVETICA, 10)));
                    // Description and reference ID share one cell separated by a space; the
                    // amounts in the three value columns are formatted by StringFunc.toRupiah.
                    detailTable.addCell(createCell(piutang.getDetail() + " " + piutang.getReferenceUxid(),1,1, Rectangle.ALIGN_LEFT,15,new Font(Font.FontFamily.HELVETICA, 10)));
                    detailTable.addCell(createCell(StringFunc.toRupiah(piutang.getNilai()),1,1, Rectangle.ALIGN_RIGHT,15,new Font(Font.FontFamily.HELVETICA, 10)));
                    detailTable.addCell(createCell(StringFunc.toRupiah(piutang.getBayar()),1,1, Rectangle.ALIGN_RIGHT,15,new Font(Font.FontFamily.HELVETICA, 10)));
                    detailTable.addCell(createCell(StringFunc.toRupiah(piutang.getSaldo()),1,1, Rectangle.ALIGN_RIGHT,15,new Font(Font.FontFamily.HELVETICA, 10)));
                }
            }

                // The total comes from its own query, totalPiutangCustomerUxid, not from summing
                // the rows above. The label spans five columns so the total lands in the remaining
                // balance column.
                detailTable.addCell(createCell("JUMLAH TOTAL TAGIHAN",5,1, Rectangle.ALIGN_RIGHT,15,new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
                detailTable.addCell(createCell(StringFunc.toRupiah(totalCustomer),1,1, Rectangle.ALIGN_RIGHT,15,new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));

                // Relative widths summing to 80 give the description column the widest share,
                // 25/80, about 31%.
                float[] columnWidthsDetail = new float[]{10f, 15f, 25f, 15f, 15f, 20f};
                detailTable.setWidths(columnWidthsDetail);

            PdfPTable footerTable = new PdfPTable(6);
                footerTable.setWidthPercentage(100);
                footerTable.setSpacingBefore(0f);
                footerTable.setSpacingAfter(0f);

                // Up to four bank lines come from AppSettings, each defaulting to an empty string
                // when not set.
                String bank1 = appSettings.getString("infoBank1","");
                String bank2 = appSettings.getString("infoBank2","");
                String bank3 = appSettings.getString("infoBank3","");
                String bank4 = appSettings.getString("infoBank4","");

                // The heading appears only if at least one bank line is non-empty. Otherwise a
                // blank five-column cell still takes its place, so the closing greeting always
                // lands in column six.
                if(!TextUtils.isEmpty(bank1) || !TextUtils.isEmpty(bank2) || !TextUtils.isEmpty(bank3) || !TextUtils.isEmpty(bank4) ){
                    footerTable.addCell(createCell("Rekening Pembayaran",5,1, Rectangle.ALIGN_LEFT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                }else{
                    footerTable.addCell(createCell(" ",5,1, Rectangle.ALIGN_LEFT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                }

                footerTable.addCell(createCell("Hormat kami,",1,1, Rectangle.ALIGN_CENTER,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));

                if(sign.exists()) {
                    footerTable.addCell(createCell(bank1, 5, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    footerTable.addCell(createCellSignature(sign, 1, 1, Rectangle.ALIGN_CENTER, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    footerTable.addCell(createCell(bank2, 5, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    footerTable.addCell(createCell(" ", 1, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    footerTable.addCell(createCell(bank3, 5, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    footerTable.addCell(createCell(" ", 1, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    if (!TextUtils.isEmpty(bank4)) {
                        footerTable.addCell(createCell(bank4, 5, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        footerTable.addCell(createCell(" ", 1, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    }
                }else{
                    footerTable.addCell(createCell(bank1, 5, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    footerTable.addCell(createCell(" ", 1, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    footerTable.addCell(createCell(bank2, 5, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    footerTable.addCell(createCell(" ", 1, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    footerTable.addCell(createCell(bank3, 5, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    footerTable.addCell(createCell(" ", 1, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    if (!TextUtils.isEmpty(bank4)) {
                        footerTable.addCell(createCell(bank4, 5, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                        footerTable.addCell(createCell(" ", 1, 1, Rectangle.ALIGN_LEFT, Rectangle.NO_BORDER, new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                    }
                }

                // The blank five-column cell keeps the owner's name in column six, directly under
                // the greeting and signature.
                footerTable.addCell(createCell(" ",5,1, Rectangle.ALIGN_LEFT,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));
                footerTable.addCell(createCell(storeConfig.getStoreOwner(),1,1, Rectangle.ALIGN_CENTER,Rectangle.NO_BORDER,new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD)));

                // The last column gets 25/80 of the width, about 31%, which is the space available
                // to the signature and owner name.
                float[] columnWidthsFooter = new float[]{10f, 10f, 10f, 10f, 15f, 25f};
                footerTable.setWidths(columnWidthsFooter);

            // Two blank lines separate the footer from the optional credit note.
            Paragraph bottom = new Paragraph();
            addEmptyLine(bottom, 2);

            // The note is a plain text paragraph followed by a clickable anchor in smallBold.
            Paragraph note = new Paragraph();
            note.add(new Paragraph("Powered By : "));
            Anchor anchor = new Anchor("Kasir Toko Portable", smallBold);
            anchor.setReference("https://play.google.com/store/apps/details?id=com.norritec.app.portable.kasirtoko");
            note.add(anchor);

            // The add order sets the page layout: spacer, header, customer block, spacer, details,
            // spacer, footer, bottom gap.
            document.add(spacer);
            document.add(headerTable);
            document.add(mainTable);
            document.add(spacer);
            document.add(detailTable);
            document.add(spacer);
            document.add(footerTable);
            document.add(bottom);

            // The credit note is added only while the "iapremovewatermark" setting is false or
            // absent.
            if(!appSettings.getBoolean("iapremovewatermark",false)){
                document.add(note);
            }

            document.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // PdfCreator.close receives the document and stream on both the success and the
            // failure path, since finally runs before either return.
            PdfCreator.close(document, fos);
        }
        return false;
    }

    /**
     * Wraps the text in a Phrase with the given font and applies span, border and horizontal
     * alignment. The border argument is a Rectangle bit mask, as in NO_BORDER or 15.
     */
    private PdfPCell createCell(String content, int colspan, int rowspan, int align, int border, Font style)
    {
        PdfPCell cell = new PdfPCell(new Phrase(content,style));
        cell.setColspan(colspan);
        cell.setRowspan(rowspan);
        cell.setBorder(border);
        cell.setHorizontalAlignment(align);
        return cell;
    }

    /**
     * Loads the image from the file's absolute path. If loading throws BadElementException or
     * IOException, the error is printed and img stays null, which selects the empty-text fallback
     * cell with the same span, border and alignment.
     */
    private PdfPCell createCellLogo(File urlImage, int colspan, int rowspan, int align, int border, Font style)
    {
        Image img = null;
        try {
            img = Image.getInstance(urlImage.getAbsolutePath());
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(img!=null)
        {
            img.setAlignment(Element.ALIGN_CENTER);
            // scalePercent(100) is overridden by the two absolute calls that follow, so the logo
            // always ends up 20 by 20 points whatever its source size.
            img.scalePercent(100);
            img.scaleAbsoluteHeight(20f);
            img.scaleAbsoluteWidth(20f);

            // Wrapping the image in a Chunk with offset (0, -45) places it inline and shifts it 45
            // points down from the text baseline, into the rows below that its rowspan of 4
            // covers.
            Chunk imgChunk = new Chunk(img,0,-45);

            PdfPCell cell = new PdfPCell(new Phrase(imgChunk));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(border);
            cell.setHorizontalAlignment(align);
            return cell;
        }
        else
        {
            PdfPCell cell = new PdfPCell(new Phrase("", style));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(border);
            cell.setHorizontalAlignment(align);
            return cell;
        }
    }

    /**
     * Works like createCellLogo but centres vertically and scales the signature to 200 by 200
     * points. The same -45 offset lowers it beside the bank lines.
     */
    private PdfPCell createCellSignature(File urlImage, int colspan, int rowspan, int align, int border, Font style)
    {

        Image img = null;
        try {
            img = Image.getInstance(urlImage.getAbsolutePath());
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(img!=null)
        {
            img.setAlignment(Element.ALIGN_MIDDLE);
            img.scalePercent(100);
            img.scaleAbsoluteHeight(200f);
            img.scaleAbsoluteWidth(200f);

            Chunk imgChunk = new Chunk(img,0,-45);

            PdfPCell cell = new PdfPCell(new Phrase(imgChunk));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(border);
            cell.setHorizontalAlignment(align);
            return cell;
        }
        else
        {
            // An unreadable signature file still yields a cell, so the footer row keeps its six
            // columns.
            PdfPCell cell = new PdfPCell(new Phrase("", style));
            cell.setColspan(colspan);
            cell.setRowspan(rowspan);
            cell.setBorder(border);
            cell.setHorizontalAlignment(align);
            return cell;
        }
    }


    /**
     * Appends number paragraphs that each hold a single space, one visible blank line apiece. A
     * number of zero or less adds nothing.
     */
    private static void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

}
