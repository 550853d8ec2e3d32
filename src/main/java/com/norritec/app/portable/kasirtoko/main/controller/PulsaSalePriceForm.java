/*
 * Shows a dialog that sets the sale price of a voucher item identified by kode and remembers that
 * price per kode in app settings. The caller either receives the price for printing or has it
 * recorded as a finished sale. The constructor reads the stored login; open builds the dialog,
 * whose build callback loads the cashboxes into a selector, prefills the base and sale prices, and
 * wires PRINT and SIMPAN. SIMPAN writes a transaction first, then a cart row built from a Product,
 * then an incoming cashflow, and writes nothing when the transaction uxid is already stored. The
 * chosen cashbox is kept in instance fields, so a second open of the same form starts from the
 * previous choice.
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

public class PulsaSalePriceForm {

    Context mContext;

    /**
     * Starts as an empty LoginDetail so the operator getters used on SIMPAN always have an object
     * to read, even when no login has been stored.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Selected cashbox; an empty uxid means nothing is chosen yet. It is filled from the first
     * listed cashbox on the first build and is never reset by open.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    /**
     * Replaced with a fresh query result each time the dialog is built.
     */
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    public PulsaSalePriceForm(Context ctx) {
        mContext = ctx;

        // Both are created here because the dialog callbacks in open read prices, login and
        // invoice settings through them.
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);

        // "false" serves as the default that marks a missing login, so loginDetail keeps its empty
        // default in that case.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }
    }

    /**
     * trsUxid is the id under which SIMPAN records the sale, and it also drives the duplicate
     * check. kode keys the remembered price and becomes the product's uxid and code. onPrice is
     * called only by PRINT.
     */
    public void open(final String trsUxid, final String kode, final String name, final String category, final double basePrice, final OnPrice onPrice) {

        // Views are looked up inside this callback, which runs on the dialog built from the
        // contentView layout set below.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);

                CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
                cashboxDS.open();
                mCashboxList = cashboxDS.listAll();
                cashboxDS.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i=0; i<mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);

                    // Only the first cashbox reached while the selection is empty becomes the
                    // default. For example, with cashboxes [A, B] and no earlier choice, A is
                    // selected; a choice of B from an earlier open is kept.
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }

                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build());
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // When no cashbox exists, the button keeps the label from its layout.
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Select select = new Select(mContext);
                        // The current uxid is passed in as the selected value of the picker list.
                        select.open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {

                                // Both fields are updated together, so the cashflow written by
                                // SIMPAN uses the picked box's uxid and name.
                                buttonCashbox.setText(listViewItem.getTitle());
                                mCashboxUxid = listViewItem.getValue().toString();
                                mCashboxName = listViewItem.getTitle().toString();

                            }
                        });

                    }
                });


                final EditText edtBasePrice = (EditText) dialog.findViewById(R.id.edtBasePrice);
                edtBasePrice.setText(StringFunc.toStrUSD(basePrice));
                edtBasePrice.setEnabled(false);

                // The sale price is prefilled from the last value saved under kode + "_sale_price"
                // and falls back to the base price. For example, kode "X5" with nothing saved and
                // a base of 5100 shows 5100.
                double sale = appSettings.getDouble(kode + "_sale_price", basePrice);

                final EditText edtSalePrice = (EditText) dialog.findViewById(R.id.edtSalePrice);
                // The watcher is attached before the initial setText, so the prefilled value also
                // passes through it.
                edtSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtSalePrice));
                edtSalePrice.setText(StringFunc.toStrUSD(sale));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String salePriceStr = edtSalePrice.getText().toString().trim();
                        double salePrice = StringFunc.strUSDToDbl(salePriceStr);

                        // PRINT remembers the price and passes it to the caller, but it stores no
                        // transaction.
                        appSettings.saveDouble(kode + "_sale_price", salePrice);

                        onPrice.onPrint(kode, basePrice, salePrice);

                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String salePriceStr = edtSalePrice.getText().toString().trim();
                        double salePrice = StringFunc.strUSDToDbl(salePriceStr);

                        // The price is remembered even when the duplicate check below then stops
                        // the save.
                        appSettings.saveDouble(kode + "_sale_price", salePrice);


                        // If trsUxid is already stored, SIMPAN shows a message and writes nothing
                        // more. Pressing SIMPAN twice therefore records the sale once.
                        TransactionDataSource transDS = new TransactionDataSource(mContext);
                        transDS.open();
                        boolean existsByUxid = transDS.existsByUxid(trsUxid);
                        transDS.close();
                        if (!existsByUxid) {

                            double profit = StringFunc.diKurangi(salePrice, basePrice);

                            // The product exists only to feed the cart row. It is typed VOUCHER
                            // with unit "trs", and kode serves as both its uxid and its code.
                            Product product = new Product();
                            product.setUxid(kode);
                            product.setType("VOUCHER");
                            product.setCategoryName(category);
                            product.setCode(kode);
                            product.setName(name);
                            product.setUnit("trs");
                            product.setBasePrice(basePrice);
                            product.setSalePrice(salePrice);

                            String invPrefixDef = "INV";
                            // The invoice prefix comes from config and defaults to "INV".
                            // getSellNumber derives the transaction number from it.
                            String invPrefix = appConfigs.getString("SELL_cfg_prefix", invPrefixDef);

                            Transaction transaction = new Transaction();
                            transaction.setUxid(trsUxid);
                            transaction.setType("SELL");
                            transaction.setNumber(appConfigs.getSellNumber(invPrefix));
                            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                            transaction.setOperatorRealname(loginDetail.getOperatorRealname());
                            transaction.setProfit(profit);
                            // A single voucher is sold, so value and total both equal the sale
                            // price.
                            transaction.setValue(salePrice);
                            transaction.setTotal(salePrice);
                            transaction.setStatus("OK");

                            TransactionDataSource transactionDS = new TransactionDataSource(mContext);
                            transactionDS.open();
                            // The saved transaction replaces the local object. Its uxid and
                            // timestamp feed the cart and the cashflow, so it must be saved before
                            // either is written.
                            transaction = transactionDS.saveFromPulsa(transaction);
                            transactionDS.close();


                            CartDataSource cartDS = new CartDataSource(mContext);
                            cartDS.open();
                            cartDS.addFromPulsa(transaction, product);
                            cartDS.close();


                            // The cashflow records the sale total as money in for the selected
                            // cashbox. Its day, month, year and date all come from the saved
                            // transaction's timestamp.
                            Cashflow cashflow = new Cashflow();
                            cashflow.setType(transaction.getType());
                            cashflow.setFlow("IN");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail("Penjualan Voucher");
                            cashflow.setReferenceUxid(transaction.getUxid());
                            cashflow.setIn(transaction.getTotal());
                            cashflow.setOut(0);
                            cashflow.setValue(transaction.getTotal());
                            cashflow.setDay(TimeFunc.getDay(transaction.getTimestamp()));
                            cashflow.setMonth(TimeFunc.getMonth(transaction.getTimestamp()));
                            cashflow.setYear(TimeFunc.getYear(transaction.getTimestamp()));
                            cashflow.setDate(TimeFunc.getDateTime(transaction.getTimestamp()));
                            cashflow.setTimestamp(transaction.getTimestamp());

                            CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
                            cashflowDS.open();
                            // A second guard keeps at most one cashflow per referenced
                            // transaction.
                            if (!cashflowDS.existsByReferenceUxid(cashflow.getReferenceUxid())) {
                                cashflowDS.save(cashflow);
                            }
                            cashflowDS.close();


                            Toast.makeText(mContext, "Berhasil menyimpan transaksi", Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(mContext, "Transaksi ini sudah pernah disimpan", Toast.LENGTH_LONG).show();
                        }

                    }
                });


                // Selecting all text on focus lets typing replace the prefilled price at once.
                edtSalePrice.setSelectAllOnFocus(true);
                edtSalePrice.requestFocus();

            }
        };

        // The dialog has PRINT as its positive action, SIMPAN as its neutral action, and no
        // negative button.
        builder.title("PENJUALAN")
                .positiveAction("PRINT")
                .neutralAction("SIMPAN")
                .contentView(R.layout.frm_pulsa_sale_price_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();

    }

    /**
     * appSettings holds the login and the remembered prices; appConfigs holds the invoice prefix
     * and number.
     */
    AppSettings appSettings;
    AppConfigs appConfigs;

    /**
     * Implemented by the caller to receive PRINT results after the sale price has been saved under
     * kode.
     */
    public interface OnPrice {
        void onPrint(String kode, double basePrice, double salePrice);
    }

}
