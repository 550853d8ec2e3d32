/*
 * Shows a payment dialog for one PPOB transaction (PpobTrx). In it the operator picks a cashbox,
 * sets an extra fee, and then either prints a receipt or records the sale. The constructor loads
 * the login detail from AppSettings, and open() builds the dialog. The two button handlers share
 * the dialog's fields and the instance state mCashboxUxid, mCashboxName and mPpobTrx. PRINT
 * formats a text receipt, stores it in settings and sends a message. SIMPAN writes a Transaction,
 * a cart line and an IN cashflow, unless a transaction with this uxid already exists; both
 * handlers first recompute tagihanTotal from the current fee field.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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
import com.norritec.app.portable.kasirtoko.model.PpobTrx;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Transaction;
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

import static com.norritec.app.portable.kasirtoko.rongta.PrintUtils.center;
import static com.norritec.app.portable.kasirtoko.rongta.PrintUtils.doubleLine;
import static com.norritec.app.portable.kasirtoko.rongta.PrintUtils.leftRight;

public class PpobTrxPrintForm {

    /**
     * Supplies operator and store details, used as receipt header fallbacks and stamped onto the
     * saved transaction and cashflow.
     */
    LoginDetail loginDetail;
    Context mContext;
    AppSettings appSettings;
    AppConfigs appConfigs;

    /**
     * Selected cashbox, where empty means none has been chosen yet. Because these are instance
     * fields, a selection survives later open() calls on the same object.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    /**
     * The transaction being paid; open() replaces it and both button handlers change it in place.
     */
    PpobTrx mPpobTrx = new PpobTrx();
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    public PpobTrxPrintForm(Context context){
        loginDetail = new LoginDetail();
        this.mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);
        // "false" marks that no login is stored. In that case loginDetail stays the blank object
        // created above, so its getters supply the header and operator values.
        String appLoginDetail = appSettings.getString("login_detail", "false");
        if (!appLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(appLoginDetail);
        }
    }

    /**
     * Takes the PpobTrx to show; all wiring happens in onBuildDone, once the dialog's content view
     * exists.
     */
    public void open(PpobTrx _ppobTrx){
        mPpobTrx = _ppobTrx;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The cashbox list is reloaded from the database on every open, so newly added
                // cashboxes appear.
                CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
                cashboxDS.open();
                mCashboxList = cashboxDS.listAll();
                cashboxDS.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);
                    // The first cashbox becomes the default only while nothing is selected. If the
                    // list is empty, the uxid and name stay empty and a saved cashflow carries
                    // empty cashbox fields.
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
                // When no cashbox name is known, the button keeps the label from the layout.
                if(!TextUtils.isEmpty(mCashboxName)){
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select selector = new Select(mContext);
                        // The current uxid is passed so the selector can mark it. The choice
                        // updates both fields that the cashflow uses later.
                        selector.open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem selected) {
                                buttonCashbox.setText(selected.getTitle());
                                mCashboxUxid = selected.getValue().toString();
                                mCashboxName = selected.getTitle().toString();
                            }
                        });
                    }
                });

                // These amounts are read-only: tagihanSaldo, and the customer amount tagihan plus
                // admin. For example, 100000 + 2500 shows 102500.
                final EditText edtTagihanSaldo = (EditText) dialog.findViewById(R.id.edtTagihanSaldo);
                edtTagihanSaldo.setText(StringFunc.toStrUSD(mPpobTrx.getTagihanSaldo()));
                edtTagihanSaldo.setEnabled(false);
                int tagihanPelanggan = mPpobTrx.getTagihan() + mPpobTrx.getAdmin();
                final EditText edtTagihanPelanggan = (EditText) dialog.findViewById(R.id.edtTagihanPelanggan);
                edtTagihanPelanggan.setText(StringFunc.toStrUSD(tagihanPelanggan));
                edtTagihanPelanggan.setEnabled(false);
                // The last fee entered is remembered under biaya_tambahan_ppob and is 0 when never
                // set. The watcher is attached before setText, so it also handles this initial
                // value.
                int biayaTambahan = appSettings.getInteger("biaya_tambahan_ppob", 0);
                final EditText edtBiayaTambahan = (EditText) dialog.findViewById(R.id.edtBiayaTambahan);
                edtBiayaTambahan.addTextChangedListener(new NumberUSDTextWatcher(edtBiayaTambahan));
                edtBiayaTambahan.setText(StringFunc.toStrUSD(biayaTambahan));

                // PRINT leaves the dialog open and writes nothing to the database, so the operator
                // can print and then press SIMPAN.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tBiayaTambahan = edtBiayaTambahan.getText().toString().trim();
                        // The fee is stored on the transaction and remembered as the next default.
                        // The total is tagihan + admin + fee, e.g. 100000 + 2500 + 2000 = 104500.
                        int _biayaTambahan = StringFunc.strUSDToInt(tBiayaTambahan);
                        mPpobTrx.setBiayaTambahan(_biayaTambahan);
                        appSettings.saveInteger("biaya_tambahan_ppob", _biayaTambahan);
                        int _tagTotal = mPpobTrx.getTagihan() + mPpobTrx.getAdmin() + _biayaTambahan;
                        mPpobTrx.setTagihanTotal(_tagTotal);

                        int printDigit = appSettings.getInteger("printDigit", 32);
                        StringBuilder sb = new StringBuilder();
                        sb.append(center(appSettings.getString("printHeader1", loginDetail.getStoreName()), printDigit) + "\n");
                        sb.append(center(appSettings.getString("printHeader2", loginDetail.getStoreAddress()), printDigit) + "\n");
                        sb.append(center(appSettings.getString("printHeader3", loginDetail.getStorePhone()), printDigit) + "\n");
                        String header4 = appSettings.getString("printHeader4", "");
                        if(!TextUtils.isEmpty(header4))
                            sb.append(center(header4, printDigit) + "\n");
                        sb.append(doubleLine(printDigit) + "\n");
                        sb.append(leftRight("TANGGAL", TimeFunc.getDateTime(mPpobTrx.getTimestamp()), printDigit) + "\n");
                        sb.append(leftRight("PRODUK", mPpobTrx.getPpobName(), printDigit) + "\n");
                        // ID, NAMA and PERIODE rows are skipped when empty, and the fee row
                        // appears only when the fee is above zero, so receipt length varies.
                        if (!TextUtils.isEmpty(mPpobTrx.getIdpel()))
                            sb.append(leftRight("ID", mPpobTrx.getIdpel(), printDigit) + "\n");
                        if (!TextUtils.isEmpty(mPpobTrx.getNmpel()))
                            sb.append(leftRight("NAMA", mPpobTrx.getNmpel(), printDigit) + "\n");
                        if (!TextUtils.isEmpty(mPpobTrx.getPeriode()))
                            sb.append(leftRight("PERIODE", mPpobTrx.getPeriode(), printDigit) + "\n");
                        sb.append(leftRight("TAGIHAN", StringFunc.toRupiah(mPpobTrx.getTagihan()), printDigit) + "\n");
                        sb.append(leftRight("ADMIN", StringFunc.toRupiah(mPpobTrx.getAdmin()), printDigit) + "\n");
                        if (mPpobTrx.getBiayaTambahan() > 0)
                            sb.append(leftRight("BIAYA TAMBAHAN", StringFunc.toRupiah(mPpobTrx.getBiayaTambahan()), printDigit) + "\n");
                        sb.append(doubleLine(printDigit) + "\n");
                        sb.append(leftRight("TOTAL TAGIHAN", StringFunc.toRupiah(mPpobTrx.getTagihanTotal()), printDigit) + "\n");
                        sb.append(leftRight("STATUS PEMBAYARAN", mPpobTrx.getBayarStatus(), printDigit) + "\n");
                        sb.append(doubleLine(printDigit) + "\n");
                        // Four blank centered lines pad the end of the receipt.
                        sb.append(center(" ", printDigit) + "\n");
                        sb.append(center(" ", printDigit) + "\n");
                        sb.append(center(" ", printDigit) + "\n");
                        sb.append(center(" ", printDigit) + "\n");

                        // The receipt text is saved under PRINT_DATA before the send, because the
                        // message itself carries only the PRINT type and DATA name.
                        AppSettings ss = new AppSettings(mContext);
                        String printData = sb.toString();
                        ss.saveString("PRINT_DATA", printData);

                        AppMessage appMessage = new AppMessage();
                        appMessage.setType("PRINT");
                        appMessage.setName("DATA");
                        AppMessageSender messageSender = new AppMessageSender(mContext);
                        messageSender.send(appMessage);
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Repeats the fee and total computation from PRINT, so the saved total is
                        // right even if PRINT was never pressed.
                        String tBiayaTambahan = edtBiayaTambahan.getText().toString().trim();
                        int _biayaTambahan = StringFunc.strUSDToInt(tBiayaTambahan);
                        mPpobTrx.setBiayaTambahan(_biayaTambahan);
                        appSettings.saveInteger("biaya_tambahan_ppob", _biayaTambahan);
                        int _tagTotal = mPpobTrx.getTagihan() + mPpobTrx.getAdmin() + _biayaTambahan;
                        mPpobTrx.setTagihanTotal(_tagTotal);

                        // Looks up a transaction with this PpobTrx uxid. If one exists, SIMPAN
                        // only shows a toast and keeps the dialog open, so pressing it twice does
                        // not record the sale twice.
                        TransactionDataSource trxDS = new TransactionDataSource(mContext);
                        trxDS.open();
                        boolean pernahDisimpan = trxDS.existsByUxid(mPpobTrx.getUxid());
                        trxDS.close();
                        if (!pernahDisimpan) {
                            // Profit is the result of StringFunc.diKurangi applied to tagihanTotal
                            // and tagihanSaldo.
                            double profit = StringFunc.diKurangi(mPpobTrx.getTagihanTotal(), mPpobTrx.getTagihanSaldo());
                            // A Product is built on the fly from the PPOB code and name. It takes
                            // tagihanSaldo as base price and tagihanTotal as sale price, so the
                            // cart line records both amounts.
                            Product product = new Product();
                            product.setUxid(mPpobTrx.getPpobCode());
                            product.setType("PPOB");
                            product.setCategoryName(mPpobTrx.getPpobName());
                            product.setCode(mPpobTrx.getPpobCode());
                            product.setName(mPpobTrx.getPpobName());
                            product.setUnit("trs");
                            product.setBasePrice(mPpobTrx.getTagihanSaldo());
                            product.setSalePrice(mPpobTrx.getTagihanTotal());

                            // The sale number is drawn from appConfigs using the SELL_cfg_prefix
                            // prefix, INV by default. The transaction reuses the PpobTrx uxid,
                            // which is the key the existence check above looks up.
                            String cfg_prefix = appConfigs.getString("SELL_cfg_prefix", "INV");
                            Transaction transaction = new Transaction();
                            transaction.setUxid(mPpobTrx.getUxid());
                            transaction.setType("SELL");
                            transaction.setNumber(appConfigs.getSellNumber(cfg_prefix));
                            transaction.setOperatorUxid(loginDetail.getOperatorUxid());
                            transaction.setOperatorUsername(loginDetail.getOperatorUsername());
                            transaction.setOperatorRealname(loginDetail.getOperatorRealname());
                            transaction.setProfit(profit);
                            transaction.setValue(mPpobTrx.getTagihanTotal());
                            transaction.setTotal(mPpobTrx.getTagihanTotal());
                            transaction.setStatus("OK");

                            TransactionDataSource tDS = new TransactionDataSource(mContext);
                            tDS.open();
                            // The returned trx, not the local object, feeds the cart and cashflow,
                            // so its type, total, uxid and timestamp are the ones returned by
                            // saveFromPulsa.
                            Transaction trx = tDS.saveFromPulsa(transaction);
                            tDS.close();

                            CartDataSource cartDS = new CartDataSource(mContext);
                            cartDS.open();
                            cartDS.addFromPulsa(trx, product);
                            cartDS.close();

                            // Records the full total as money in to the selected cashbox. Day,
                            // month, year and date are all derived from the saved transaction's
                            // timestamp.
                            Cashflow cashflow = new Cashflow();
                            cashflow.setType(trx.getType());
                            cashflow.setFlow("IN");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail("Transaksi PPOB");
                            cashflow.setReferenceUxid(trx.getUxid());
                            cashflow.setIn(trx.getTotal());
                            cashflow.setOut(0.0);
                            cashflow.setValue(trx.getTotal());
                            cashflow.setDay(TimeFunc.getDay(trx.getTimestamp()));
                            cashflow.setMonth(TimeFunc.getMonth(trx.getTimestamp()));
                            cashflow.setYear(TimeFunc.getYear(trx.getTimestamp()));
                            cashflow.setDate(TimeFunc.getDateTime(trx.getTimestamp()));
                            cashflow.setTimestamp(trx.getTimestamp());

                            CashflowDataSource flowDS = new CashflowDataSource(mContext);
                            flowDS.open();
                            // Skips the write if a cashflow already references this transaction,
                            // so this code adds at most one cashflow per transaction.
                            boolean cashflowExists = flowDS.existsByReferenceUxid(cashflow.getReferenceUxid());
                            if (!cashflowExists) {
                                flowDS.save(cashflow);
                            }
                            flowDS.close();
                            // Success is reported and the dialog closed only after all three
                            // writes have run.
                            Toast.makeText(mContext, "Berhasil menyimpan transaksi", Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        } else {
                            Toast.makeText(mContext, "Transaksi ini sudah pernah disimpan", Toast.LENGTH_LONG).show();
                        }

                    }
                });
                // Focus lands on the fee with its text selected, so typing replaces the remembered
                // value.
                edtBiayaTambahan.setSelectAllOnFocus(true);
                edtBiayaTambahan.requestFocus();
            }

        };

        // SIMPAN is the positive action and PRINT the neutral one; no negative button is set here.
        builder.title("PEMBAYARAN PPOB")
                .positiveAction("SIMPAN")
                .neutralAction("PRINT")
                .contentView(R.layout.otl_frm_ppob_trx_print_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
