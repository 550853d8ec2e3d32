/*
 * Runs the sale dialog for one voucher transaction (Trx). The user picks a cashbox, adjusts the
 * sale price, and then either prints a receipt or saves the sale. The constructor loads settings,
 * configs and the stored login detail. open() builds the dialog, and its onBuildDone fills the
 * fields and wires the PRINT and SIMPAN actions. PRINT stores receipt text under "PRINT_DATA" and
 * broadcasts a PRINT/DATA message. SIMPAN writes a transaction, a cart line and a cashflow entry
 * unless the transaction uxid already exists, and both actions remember the entered price per
 * voucher code.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.model.Trx;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class TrxPrintForm {
    Context mContext;
    AppSettings appSettings;
    /**
     * Stays the default-constructed LoginDetail when no login is stored, and the receipt headers
     * and the operator fields are then read from it.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppConfigs appConfigs;

    public TrxPrintForm(Context context){
        this.mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);
        // The stored value is a JSON string, and the default "false" marks its absence, so only a
        // real stored string is parsed.
        String loginDataJsonString = appSettings.getString("login_detail", "false");
        if (!loginDataJsonString.equals("false")) {
            loginDetail = new LoginDetail(loginDataJsonString);
        }
    }

    /**
     * The chosen cashbox is shared between the Select callback and the save handler. These fields
     * are not reset by open(), so a later open() on the same instance keeps the earlier choice
     * instead of defaulting to the first cashbox.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    Trx mTrx = new Trx();
    /**
     * Replaced by listAll() each time the dialog is built.
     */
    LinkedList<Cashbox> mCashboxList = new LinkedList<Cashbox>();
    public void open(Trx trx){
        // Stored before the dialog is built because every listener reads mTrx at click time.
        this.mTrx = trx;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                cashboxDataSource.open();
                mCashboxList = cashboxDataSource.listAll();
                cashboxDataSource.close();
                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);
                    // The first cashbox in the list becomes the default only while no cashbox is
                    // selected. For example, with list [A, B] and an empty id, A is chosen and B
                    // is only added to the adapter.
                    if(TextUtils.isEmpty(mCashboxUxid)){
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    ListViewItem lvi = new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build();
                    listViewAdapter.add(lvi);
                }
                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // With no cashboxes, the button keeps its layout text and mCashboxUxid stays
                // empty, so a saved cashflow then carries an empty cashbox.
                if(!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Select select = new Select(mContext);
                        // The callback updates both the button text and the shared fields, so the
                        // save handler uses the latest choice.
                        select.open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox.setText(listViewItem.getTitle());
                                mCashboxUxid = listViewItem.getValue().toString();
                                mCashboxName = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });

                EditText edtBasePrice = (EditText) dialog.findViewById(R.id.edtBasePrice);
                edtBasePrice.setText(StringFunc.toStrUSD(mTrx.getPrice()));
                // The base price is shown for reference only and is never read back.
                edtBasePrice.setEnabled(false);

                double sale_price = mTrx.getSalePrice();
                // A sale price equal to the base price is replaced by the last price remembered
                // for this voucher code. If nothing is stored, the default keeps it. Example:
                // price 10000, salePrice 10000 and a stored "<vcrCode>_sale_price" of 11500 make
                // the field show 11500, while a salePrice of 12000 is shown as is.
                if(sale_price == mTrx.getPrice()){
                    sale_price = appSettings.getDouble(mTrx.getVcrCode()+"_sale_price",sale_price);
                }

                final EditText edtSalePrice = (EditText) dialog.findViewById(R.id.edtSalePrice);
                // The watcher is attached before setText, so the initial value passes through it
                // as well.
                edtSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtSalePrice));
                edtSalePrice.setText(StringFunc.toStrUSD(sale_price));

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        double price = StringFunc.strUSDToDbl(edtSalePrice.getText().toString().trim());

                        // The price is remembered even when only printing, so the next open() for
                        // the same voucher code starts from it.
                        appSettings.saveDouble(mTrx.getVcrCode()+"_sale_price", price);

                        // printDigit is the receipt width in characters, with a default of 32.
                        // Every centred and left-right line is laid out to this width.
                        int digit = appSettings.getInteger("printDigit",32);
                        StringBuilder data = new StringBuilder();
                        // A stored header setting overrides the store name, address and phone from
                        // the login. The fourth header line is printed only when it is non-empty.
                        data.append(PrintUtils.center(appSettings.getString("printHeader1", loginDetail.getStoreName()),digit)+"\n");
                        data.append(PrintUtils.center(appSettings.getString("printHeader2", loginDetail.getStoreAddress()),digit)+"\n");
                        data.append(PrintUtils.center(appSettings.getString("printHeader3", loginDetail.getStorePhone()),digit)+"\n");
                        String header4 = appSettings.getString("printHeader4","");
                        if(!TextUtils.isEmpty(header4)) data.append(PrintUtils.center(header4,digit)+"\n");
                        data.append(PrintUtils.doubleLine(digit)+"\n");
                        data.append(PrintUtils.leftRight("TANGGAL",TimeFunc.getDateTime(mTrx.getTimestamp()), digit)+"\n");
                        data.append(PrintUtils.leftRight("PRODUK",mTrx.getDetail(), digit)+"\n");
                        // With a customer id, the phone is printed only when it is non-empty and
                        // differs from 081200000000. Without an id, any non-empty phone is
                        // printed.
                        if(!TextUtils.isEmpty(mTrx.getIdcust())){
                            data.append(PrintUtils.leftRight("ID PELANGGAN",mTrx.getIdcust(), digit)+"\n");

                            if(!TextUtils.isEmpty(mTrx.getPhone()) && !mTrx.getPhone().equals("081200000000")){
                                data.append(PrintUtils.leftRight("NOMOR HP",mTrx.getPhone(), digit)+"\n");
                            }

                        } else if(!TextUtils.isEmpty(mTrx.getPhone())){
                            data.append(PrintUtils.leftRight("NOMOR HP",mTrx.getPhone(), digit)+"\n");
                        }
                        // HARGA shows the entered sale price, not the base price of the trx.
                        data.append(PrintUtils.leftRight("HARGA",StringFunc.toRupiah(price), digit)+"\n");
                        data.append(PrintUtils.leftRight("STATUS",mTrx.getStatusInfo(), digit)+"\n");

                        // SN dipisah dari info tambahan setelah '/'
                        String sn = mTrx.getCallbackSn();
                        // Text before the first '/' prints as SN and the rest as INFO, e.g.
                        // "123/ABC" gives SN "123" and INFO "ABC". Only the leading "123/" is
                        // removed; later occurrences stay. A value with a trailing '/' only,
                        // such as "123/", splits to one part and prints whole as SN.
                        String[] parts = sn.split("/");
                        if(parts.length > 1){
                            String token = parts[0];
                            data.append(PrintUtils.leftRight("SN",token, digit)+"\n");

                            // Skipping token length plus one drops the token and its separator.
                            // For example, "/ABC" splits into ["", "ABC"], so SN prints empty and
                            // INFO prints "ABC".
                            sn = sn.substring(token.length() + 1);
                            data.append(PrintUtils.leftRight("INFO",sn, digit)+"\n");
                        } else {
                            data.append(PrintUtils.leftRight("SN",mTrx.getCallbackSn(), digit)+"\n");
                        }

                        // Blank lines are added after the closing rule.
                        data.append(PrintUtils.doubleLine(digit)+"\n")
                                .append(PrintUtils.center(" ", digit)+"\n")
                                .append(PrintUtils.center(" ", digit)+"\n")
                                .append(PrintUtils.center(" ", digit)+"\n")
                                .append(PrintUtils.center(" ", digit)+"\n");

                        AppSettings appSettings = new AppSettings(mContext);
                        // The message carries only a type and a name, so the receipt text travels
                        // through the "PRINT_DATA" setting written just before it.
                        appSettings.saveString("PRINT_DATA", data.toString());

                        AppMessage msg = new AppMessage();
                        msg.setType("PRINT");
                    msg.setName("DATA");

                        // The dialog stays open after printing, so the user can still print again
                        // or save.
                        new AppMessageSender(mContext).send(msg);
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        double price = StringFunc.strUSDToDbl(edtSalePrice.getText().toString().trim());

                        appSettings.saveDouble(mTrx.getVcrCode()+"_sale_price", price);

                        // 1. Pastikan transaksi ini belum di simpan
                        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                        transactionDataSource.open();
                        // Checking by the trx uxid makes a second SIMPAN with the same Trx show
                        // the "already saved" toast and write nothing.
                        boolean isExist = transactionDataSource.existsByUxid(mTrx.getUxid());
                        transactionDataSource.close();

                        if(!isExist){
                            // 2. proses SIMPAN TRANSAKSI
                            // simpan produk
                            double profit = StringFunc.diKurangi(price, mTrx.getPrice());
                            Product product = new Product();
                            // Both the uxid and the code are the voucher code, so every sale of
                            // one voucher code refers to the same product id.
                            product.setUxid(mTrx.getVcrCode());
                            product.setType("VOUCHER");
                            product.setCategoryName(mTrx.getName());
                            product.setCode(mTrx.getVcrCode());
                            product.setName(mTrx.getDetail());
                            product.setUnit("trs");
                            product.setBasePrice(mTrx.getPrice());
                            product.setSalePrice(price);

                            // The number prefix comes from the config and defaults to "INV", and
                            // getSellNumber builds the transaction number from it.
                            String prefix = appConfigs.getString("SELL_cfg_prefix", "INV");

                            Transaction transaction = new Transaction();
                            transaction.setUxid(mTrx.getUxid());
                            transaction.setType("SELL");
                            transaction.setNumber(appConfigs.getSellNumber(prefix));
                            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                            transaction.setOperatorRealname(loginDetail.getOperatorRealname());

                            transaction.setProfit(profit);
                            transaction.setValue(price);
                            transaction.setTotal(price);
                            transaction.setStatus("OK");

                            transactionDataSource = new TransactionDataSource(mContext);
                            transactionDataSource.open();
                            // The record returned here, not the input object, supplies the type,
                            // uxid, total and timestamp to the cart line and the cashflow below.
                            Transaction trx = transactionDataSource.saveFromPulsa(transaction);
                            transactionDataSource.close();

                            CartDataSource cartDataSource = new CartDataSource(mContext);
                            cartDataSource.open();
                            cartDataSource.addFromPulsa(trx, product);
                            cartDataSource.close();

                            // 3. proses TULIS ARUS KAS
                            Cashflow cashflow = new Cashflow();
                            // The cashflow mirrors the saved transaction. In and value both equal
                            // the total, out is zero, and the day, month, year and date are all
                            // derived from the same timestamp.
                            cashflow.setType(trx.getType());
                            cashflow.setFlow("IN");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail("Penjualan Voucher");
                            cashflow.setReferenceUxid(trx.getUxid());
                            cashflow.setIn(trx.getTotal());
                            cashflow.setOut(0.0);
                            cashflow.setValue(trx.getTotal());
                            cashflow.setDay(TimeFunc.getDay(trx.getTimestamp()));
                            cashflow.setMonth(TimeFunc.getMonth(trx.getTimestamp()));
                            cashflow.setYear(TimeFunc.getYear(trx.getTimestamp()));
                            cashflow.setDate(TimeFunc.getDateTime(trx.getTimestamp()));
                            cashflow.setTimestamp(trx.getTimestamp());

                            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                            cashflowDataSource.open();
                            // A second guard on the reference uxid keeps one cashflow per
                            // transaction even when the transaction check has passed.
                            boolean cashflowExists = cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid());
                            if(!cashflowExists){
                                cashflowDataSource.save(cashflow);
                            }
                            cashflowDataSource.close();

                            Toast.makeText(mContext,"Berhasil menyimpan transaksi", Toast.LENGTH_LONG).show();
                            // The dialog closes only after a successful save. On a duplicate it
                            // stays open with the toast.
                            dialog.dismiss();
                        } else {
                            Toast.makeText(mContext,"Transaksi ini sudah pernah disimpan", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Selecting all on focus lets typing replace the pre-filled price.
                edtSalePrice.setSelectAllOnFocus(true);
                edtSalePrice.requestFocus();

            }
        };
        // SIMPAN maps to the save handler and PRINT to the receipt handler. The layout must hold
        // the buttonCashbox, edtBasePrice and edtSalePrice views that onBuildDone looks up.
        builder.title("PENJUALAN VOUCHER")
                .positiveAction("SIMPAN")
                .neutralAction("PRINT")
                .contentView(R.layout.otl_frm_trx_print_form);
        builder.build(mContext).show();
    }
}
