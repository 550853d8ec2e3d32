package com.norritec.app.portable.kasirtoko;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.otg.ESC_POS_EPSON_ANDROID;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import java.util.LinkedList;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds receipt text line by line and sends it to an ESC/POS printer over OTG. The invoice and
 * the delivery note read the same stored settings, login, transaction and cart.
 */
public class MainActivity extends Activity{
    AppSettings appSettings;
    private ESC_POS_EPSON_ANDROID mEscPos;

    /**
     * Print Invoice OTG
     */

    public void printInvoiceOtg(){
        // digit is the line width in characters passed to every formatter. 86 is used when no
        // setting exists.
        int digit = appSettings.getInteger("printDigitInvoice", 86);
        LoginDetail loginDetail = new LoginDetail();
        String LoginJson = appSettings.getString("login_detail", "false");
        // "false" marks a missing login. The blank LoginDetail then supplies the header fallbacks,
        // and any stored printHeader setting always takes priority over the login values.
        if( !LoginJson.equals("false")){
            loginDetail = new LoginDetail(LoginJson);
        }

        Transaction blank = new Transaction();
        // With no stored transaction, a blank one's own serialization is parsed, so transaction is
        // never absent.
        String transStr = appSettings.getString("transaction",blank.getString());
        Transaction transaction = new Transaction(transStr);

        LinkedList<String> printInvoice = new LinkedList<String>();
        // A margin of zero or less adds no blank lines. The top default is 1 and the bottom
        // default is 14, which feeds paper past the tear-off point.
        int mAddPrintInvoice = appSettings.getInteger("printInvoiceTopMargin", 1);
        if(mAddPrintInvoice > 0){
            for (int loop = 0; loop < mAddPrintInvoice; loop++){
                printInvoice.add(" ");
            }
        }
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader1", loginDetail.getStoreName()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader2", loginDetail.getStoreAddress()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader3", loginDetail.getStorePhone()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader4", ""),digit));
        printInvoice.add(" ");
        printInvoice.add(PrintUtils.center("INVOICE",digit));
        printInvoice.add(" ");

        printInvoice.add(PrintUtils.lineInfo("Kepada :" , " " , " ", digit));
        // If both name and company are empty, this cell holds a single space.
        printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerRealname() + " " + transaction.getCustomerCompany() , "ID :" , transaction.getUxid(), digit));
        // Without a phone number, address 1 takes the first right-hand row. With one, the phone
        // takes it and each address moves down a row. Nomor, Tanggal and Terms always fill the
        // first three rows.
        if(TextUtils.isEmpty(transaction.getCustomerPhone())){
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress1(), "Nomor :" , transaction.getNumber(), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress2() , "Tanggal :" , TimeFunc.getDateTime(transaction.getTimestamp()), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress3() , "Terms :" , transaction.getTerms(), digit));
            if(!TextUtils.isEmpty(transaction.getCustomerAddress4())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress4() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress5())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress5() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerEmail())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerEmail(), " " , " ", digit));
            }
        }else{
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerPhone() , "Nomor :" , transaction.getNumber(), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress1() , "Tanggal :" , TimeFunc.getDateTime(transaction.getTimestamp()), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress2() , "Terms :" , transaction.getTerms(), digit));
            if(!TextUtils.isEmpty(transaction.getCustomerAddress3())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress3() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress4())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress4() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress5())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress5() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerEmail())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerEmail(), " " , " ", digit));
            }
        }

        printInvoice.add(PrintUtils.doubleLine(digit));

        printInvoice.add(PrintUtils.lineItem("NO", "NAMA PRODUK", "JML", "UNIT", "HARGA", "TOTAL" , digit));

        printInvoice.add(PrintUtils.doubleLine(digit));
        LinkedList<Cart> carts = new LinkedList<>();

        // A malformed entry throws partway through, and the items already added stay in carts. The
        // invoice then prints only the items parsed before the failure. An unparsable array string
        // leaves carts empty.
        try {
            String cartJson = appSettings.getString("carts", "[]");
            JSONArray json = new JSONArray(cartJson);

            carts.clear();
            if(json.length() > 0){
                for(int a=0;a<json.length();a++){
                    String itemStr = json.getString(a);
                    carts.add(new Cart(itemStr));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With an empty cart, the item rows, totals and payment rows are all skipped, leaving
        // header, notes and footer.
        if(carts.size() > 0){
            double grandTot=0;
            String itemName;
            for(int a=0;a<carts.size();a++){
                Cart item = carts.get(a);
                String note = "";
                if(!TextUtils.isEmpty(item.getNote())){
                    note = " ["+item.getNote()+"]";
                }
                String diskon = "";
                if(!TextUtils.isEmpty(item.getDiscountInfo())){
                    diskon = " "+item.getDiscountInfo();
                }
                itemName = item.getProductName() + note + diskon;


                printInvoice.add(PrintUtils.lineItem(String.valueOf(a+1),
                        itemName,
                        StringFunc.toStrIND(item.getAmount(),2),
                        item.getProductUnit(),
                        StringFunc.toRupiah(item.getProductSalePrice()),
                        StringFunc.toRupiah(item.getSaleValue()), digit));
                // grandTot adds up item quantities (getAmount), not prices. It fills the JML
                // column of the total rows, while the money column comes from the transaction.
                grandTot = StringFunc.diTambah(grandTot, item.getAmount());

                // Unless the feature is bought, the sample marker is printed under every item row,
                // not once per invoice.
                boolean isBought = appSettings.getBoolean("iapinvoiceprint",false);
                if(!isBought){
                    printInvoice.add(PrintUtils.lineItem(" ",
                            "--Contoh Invoice--",
                            " ",
                            " ",
                            " ",
                            " ", digit));
                }
            }

            // SUB TOTAL is printed only when tax, shipping or discount applies. The same condition
            // is checked again below, so the adjustment rows sit between SUB TOTAL and JUMLAH
            // TOTAL. Otherwise a single JUMLAH TOTAL row appears here.
            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0){
                printInvoice.add(PrintUtils.singleLine(digit));
                printInvoice.add(PrintUtils.lineItem(" ",
                        "SUB TOTAL",
                        StringFunc.toStrIND(grandTot, 2),
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getValue()), digit));

            }else{
                printInvoice.add(PrintUtils.doubleLine(digit));
                printInvoice.add(PrintUtils.lineItem(" ",
                        "JUMLAH TOTAL",
                        StringFunc.toStrIND(grandTot, 2),
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getTotal()), digit));
            }

            if(transaction.getTaxPercent() > 0){
                printInvoice.add(PrintUtils.lineItem(" ",
                        "Pajak "+StringFunc.toStrIND(transaction.getTaxPercent())+"%",
                        " ",
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getTaxValue()), digit));
            }

            if(transaction.getDiscountValue() > 0){
                // A discount below 100 is read as a percentage and labelled with it; 100 or more
                // is shown as a plain amount. For example, 10 prints "Diskon 10%" and 5000 prints
                // "Diskon". Both cases print getDiscountPrice in the money column.
                if(transaction.getDiscountValue() < 100) {
                    printInvoice.add(PrintUtils.lineItem(" ",
                            "Diskon " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%",
                            " ",
                            " ",
                            " ",
                            StringFunc.toRupiah(transaction.getDiscountPrice()), digit));
                }else{
                    printInvoice.add(PrintUtils.lineItem(" ",
                            "Diskon ",
                            " ",
                            " ",
                            " ",
                            StringFunc.toRupiah(transaction.getDiscountPrice()), digit));
                }
            }

            if(transaction.getShippingCost() > 0){
                printInvoice.add(PrintUtils.lineItem(" ",
                        "Biaya Pengiriman",
                        " ",
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getShippingCost()), digit));
            }

            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0){
                printInvoice.add(PrintUtils.doubleLine(digit));
                printInvoice.add(PrintUtils.lineItem(" ",
                        "JUMLAH TOTAL",
                        StringFunc.toStrIND(grandTot, 2),
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getTotal()), digit));
            }

            if(transaction.getCashPay() > 0){
                printInvoice.add(PrintUtils.lineItem(" ",
                        "PEMBAYARAN",
                        " ",
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getCashPay()), digit));

                // A negative cashBack means the payment fell short, and it is negated for display:
                // -5000 prints 5000 under KEKURANGAN PEMBAYARAN. A cashBack of exactly zero prints
                // neither row.
                if(transaction.getCashBack() < 0){
                    printInvoice.add(PrintUtils.lineItem(" ",
                            "KEKURANGAN PEMBAYARAN",
                            " ",
                            " ",
                            " ",
                            StringFunc.toRupiah(transaction.getCashBack()*-1), digit));
                }
                if(transaction.getCashBack() > 0){
                    printInvoice.add(PrintUtils.lineItem(" ",
                            "KEMBALI",
                            " ",
                            " ",
                            " ",
                            StringFunc.toRupiah(transaction.getCashBack()), digit));
                }
            }
        }
        printInvoice.add(PrintUtils.doubleLine(digit));
        //Catatan
        boolean isBoughtBtn = appSettings.getBoolean("iapinvoiceprint",false);
        if(!isBoughtBtn){
            printInvoice.add(PrintUtils.paragraph("Silahkan membeli Fitur Tambahan Print Invoice untuk menghilangkan teks ini", digit));
        }
        printInvoice.add(PrintUtils.paragraph("Catatan : "+transaction.getNote(),digit));
        printInvoice.add(" ");
        //Catatan

        String bank1 = appSettings.getString("infoBank1","BCA 123456 a/n KASIR");
        String bank2 = appSettings.getString("infoBank2","");
        String bank3 = appSettings.getString("infoBank3","");
        String bank4 = appSettings.getString("infoBank4","");

        // The payment-account heading appears only if at least one bank line is non-empty. bank1
        // falls back to a non-empty default, so only an explicitly stored empty value removes it.
        if(TextUtils.isEmpty(bank1) && TextUtils.isEmpty(bank2) && TextUtils.isEmpty(bank3) && TextUtils.isEmpty(bank4)){
            printInvoice.add(PrintUtils.lineFooter2Column(" ", "Hormat Kami", digit));
        }else{
            printInvoice.add(PrintUtils.lineFooter2Column("Rekening Pembayaran", "Hormat Kami", digit));
        }
        // All four bank rows are printed even when empty, so the footer always has the same height
        // and the signature line keeps its place.
        printInvoice.add(PrintUtils.lineFooter2Column(bank1, " ", digit));
        printInvoice.add(PrintUtils.lineFooter2Column(bank2, " ", digit));
        printInvoice.add(PrintUtils.lineFooter2Column(bank3, " ", digit));
        printInvoice.add(PrintUtils.lineFooter2Column(bank4, " ", digit));
        printInvoice.add(PrintUtils.lineFooter2Column(" ", "(________________)", digit));

        int mAddPrintInvoiceBottom = appSettings.getInteger("printInvoiceBottomMargin", 14);
        if(mAddPrintInvoiceBottom > 0){
            for (int loop1 = 0; loop1 < mAddPrintInvoiceBottom; loop1++){
                printInvoice.add(" ");
            }
        }

        // speedPrint is the gap in milliseconds between consecutive lines.
        int speedPrint = appSettings.getInteger("speedPrintOtg", 50);
        // Initialize the ESC/POS printer
        mEscPos.init_printer();
        mEscPos.select_fontA();
        mEscPos.justification_center();

        final Handler handler = new Handler();

        // Each line is posted with a delay of its index times speedPrint, so lines go out one per
        // interval in list order. With 40 lines at 50 ms, the last runs about 1950 ms after this
        // loop. The method returns long before printing ends, and a second call inside that window
        // posts lines that interleave with these.
        for(int x=0; x<printInvoice.size(); x++){
            //delay loop adalah matematika, loop pertama harus 0
            final String lineText = printInvoice.get(x);
            // lineText is fixed per iteration, so each runnable prints its own line.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEscPos.print_line(lineText);
                }
            }, x * speedPrint);
        }
    }

    /**
     * Delivery note: it uses the same header and customer block as the invoice, with items listed
     * without prices, an empty KETERANGAN column, no tax or payment rows, and a three-signature
     * footer.
     */
    public void printSuratJalanOtg(){
        int digit = appSettings.getInteger("printDigitInvoice", 86);
        LoginDetail loginDetail = new LoginDetail();
        String LoginJson = appSettings.getString("login_detail", "false");
        if( !LoginJson.equals("false")){
            loginDetail = new LoginDetail(LoginJson);
        }

        Transaction blank = new Transaction();
        String transStr = appSettings.getString("transaction",blank.getString());
        Transaction transaction = new Transaction(transStr);

        LinkedList<String> printInvoice = new LinkedList<String>();
        int mAddPrintInvoice = appSettings.getInteger("printInvoiceTopMargin", 1);
        if(mAddPrintInvoice > 0){
            for (int loop = 0; loop < mAddPrintInvoice; loop++){
                printInvoice.add(" ");
            }
        }
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader1", loginDetail.getStoreName()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader2", loginDetail.getStoreAddress()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader3", loginDetail.getStorePhone()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader4", ""),digit));
        printInvoice.add(" ");
        printInvoice.add(PrintUtils.center("SURAT JALAN",digit));
        printInvoice.add(" ");

        printInvoice.add(PrintUtils.lineInfo("Kepada :" , " " , " ", digit));
        printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerRealname() + " " + transaction.getCustomerCompany() , "ID :" , transaction.getUxid(), digit));
        if(TextUtils.isEmpty(transaction.getCustomerPhone())){
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress1(), "Nomor :" , transaction.getNumber(), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress2() , "Tanggal :" , TimeFunc.getDateTime(transaction.getTimestamp()), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress3() , "Terms :" , transaction.getTerms(), digit));
            if(!TextUtils.isEmpty(transaction.getCustomerAddress4())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress4() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress5())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress5() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerEmail())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerEmail(), " " , " ", digit));
            }
        }else{
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerPhone() , "Nomor :" , transaction.getNumber(), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress1() , "Tanggal :" , TimeFunc.getDateTime(transaction.getTimestamp()), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress2() , "Terms :" , transaction.getTerms(), digit));
            if(!TextUtils.isEmpty(transaction.getCustomerAddress3())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress3() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress4())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress4() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress5())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress5() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerEmail())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerEmail(), " " , " ", digit));
            }
        }

        printInvoice.add(PrintUtils.doubleLine(digit));

        printInvoice.add(PrintUtils.lineItemSj("NO", "NAMA PRODUK", "JML", "UNIT", "KETERANGAN", digit));

        printInvoice.add(PrintUtils.doubleLine(digit));
        LinkedList<Cart> carts = new LinkedList<>();

        try {
            String cartJson = appSettings.getString("carts", "[]");
            JSONArray json = new JSONArray(cartJson);

            carts.clear();
            if(json.length() > 0){
                for(int a=0;a<json.length();a++){
                    String itemStr = json.getString(a);
                    carts.add(new Cart(itemStr));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(carts.size() > 0){
            double grandTot=0;
            String itemName;
            for(int a=0;a<carts.size();a++){
                Cart item = carts.get(a);
                String note = "";
                if(!TextUtils.isEmpty(item.getNote())){
                    note = " ["+item.getNote()+"]";
                }

                itemName = item.getProductName() + note;

                printInvoice.add(PrintUtils.lineItemSj(String.valueOf(a+1),
                        itemName,
                        StringFunc.toStrIND(item.getAmount(),2),
                        item.getProductUnit(),
                        " ", digit));
                grandTot = StringFunc.diTambah(grandTot, item.getAmount());
            }

            printInvoice.add(PrintUtils.doubleLine(digit));
            // This total row uses the six-column lineItem layout, unlike the lineItemSj item rows
            // above, and carries only the quantity total.
            printInvoice.add(PrintUtils.lineItem(" ",
                    "JUMLAH TOTAL",
                    StringFunc.toStrIND(grandTot, 2),
                    " ",
                    " ",
                    " ", digit));
        }
        printInvoice.add(PrintUtils.doubleLine(digit));
        //Catatan
        boolean isBought = appSettings.getBoolean("iapinvoiceprint",false);
        // Here the sample notice appears once in the notes, with no per-item marker.
        if(!isBought){
            printInvoice.add(PrintUtils.paragraph("Silahkan membeli Fitur Tambahan Print Invoice untuk menghilangkan teks ini", digit));
        }
        printInvoice.add(PrintUtils.paragraph("Catatan : "+transaction.getNote(),digit));
        printInvoice.add(" ");
        //Catatan
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter("Diterima Oleh", "Dikirim Oleh", "Hormat Kami", digit));
        // Four blank rows leave room for the three signatures above the name lines.
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter(" ", " ", " ", digit));
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter(" ", " ", " ", digit));
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter(" ", " ", " ", digit));
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter(" ", " ", " ", digit));
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter("(________________)", "(________________)", "(________________)", digit));

        int mAddPrintInvoiceBottom = appSettings.getInteger("printInvoiceBottomMargin", 14);
        if(mAddPrintInvoiceBottom > 0){
            for (int loop1 = 0; loop1 < mAddPrintInvoiceBottom; loop1++){
                printInvoice.add(" ");
            }
        }

        int speedPrint = appSettings.getInteger("speedPrintOtg", 50);
        // Initialize the ESC/POS printer
        mEscPos.init_printer();
        mEscPos.select_fontA();
        mEscPos.justification_center();

        final Handler handler = new Handler();

        for(int x=0; x<printInvoice.size(); x++){
            //delay loop adalah matematika, loop pertama harus 0
            final String lineText = printInvoice.get(x);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEscPos.print_line(lineText);
                }
            }, x * speedPrint);
        }
    }
}
