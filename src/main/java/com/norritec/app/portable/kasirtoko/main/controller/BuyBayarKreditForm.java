/*
 * Completes a credit purchase through a dialog where the operator picks a cashbox, a term in days,
 * optionally the transaction date, and a down payment that must be below the total. On SIMPAN, a
 * transaction whose status is not yet "OK" is marked "OK". The handler then records an outgoing
 * cashflow for any down payment, records a payable for the remaining balance due after the term,
 * saves the transaction, and loads its cart lines. Both are passed to `OnPay` before the dialog is
 * dismissed. A transaction already marked "OK" is only reported back with its cart lines. `open`
 * reloads the login details and resets the save guard each time.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.MyDatePicker;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class BuyBayarKreditForm {

    Context mContext;


    /**
     * Settings store from which `open` reads the serialized login details under the key
     * "login_detail".
     */
    AppSettings appSettings;
    /**
     * These start at today's date but are overwritten from the transaction timestamp just before
     * the date picker opens. They only set the picker's starting date.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();
    /**
     * Set as soon as a save path starts and cleared when the form is opened again. Repeated SIMPAN
     * taps therefore cannot save or call onPay twice.
     */
    boolean onProcess = false;
    /**
     * Empty until a cashbox list loads, when the first cashbox becomes the default. `open` never
     * clears it, so a later `open` keeps the cashbox chosen earlier.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    /**
     * Supplies the operator fields copied onto the cashflow, the payable and the transaction, and
     * the date-edit right. If no login is stored, the previous or default instance stays in use.
     */
    LoginDetail loginDetail = new LoginDetail();
    LinkedList<Cashbox> mCashboxList = new LinkedList<Cashbox>();
    Transaction mTransaction = new Transaction();

    public BuyBayarKreditForm(Context context) {
        this.mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(Transaction transaction, final OnPay onPay) {
        // The default "false" marks that nothing is stored; in that case `loginDetail` is left
        // unchanged.
        String ijoLoginDetail = appSettings.getString("login_detail", "false");
        if (!ijoLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(ijoLoginDetail);
        }

        this.mTransaction = transaction;
        // Re-arms the save guard, so each opened dialog can save once.
        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // The cashbox list is read fresh every time the dialog is built. The data source
                // is closed right after listing.
                CashboxDataSource cashboxSource = new CashboxDataSource(mContext);
                cashboxSource.open();
                mCashboxList = cashboxSource.listAll();
                cashboxSource.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);

                    // Only the first cashbox becomes the default, and only when none is selected
                    // yet.
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }

                    ListViewItem listViewItem = new ListViewItem
                            .Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build();
                    listViewAdapter.add(listViewItem);
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // If no cashbox exists, the button keeps the text from the layout.
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current uxid is passed so the list shows the current choice.
                        // `onSelect` updates both the uxid and the name that the cashflow later
                        // stores.
                        new Select(mContext).open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox.setText(listViewItem.getTitle());
                                mCashboxUxid = listViewItem.getValue().toString();
                                mCashboxName = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtTransactionTempo = (EditText) dialog.findViewById(R.id.edtTransactionTempo);
                // The default term is 30 days; it is read back as an integer only when SIMPAN is
                // pressed.
                edtTransactionTempo.setText("30"); // default nya 30 hari

                final EditText edtTransactionDate = (EditText) dialog.findViewById(R.id.edtTransactionDate);
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                // The date field is read-only; the date changes only through the calendar button.
                edtTransactionDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker starts at the transaction's own date rather than today.
                        mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());

                        new MyDatePicker(mContext).open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int d, int m, int y) {
                                // do nothing
                            }

                            @Override
                            public void onTimestamp(int ts) {
                                // The picked timestamp is written into the transaction itself. The
                                // cashflow date, the payable's start and expiry, and the saved
                                // transaction all follow it. BATAL does not undo this change on
                                // the caller's object.
                                mTransaction.setTimestamp(ts);
                                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                            }
                        });
                    }
                });
                // A date-edit right of "0" hides the calendar, leaving the transaction's original
                // date.
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtTransactionTotal = (EditText) dialog.findViewById(R.id.edtTransactionTotal);
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);

                final EditText edtTransactionCashPay = (EditText) dialog.findViewById(R.id.edtTransactionCashPay);
                // The watcher is attached before `setText`, so the initial "0" also goes through
                // it.
                edtTransactionCashPay.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionCashPay));
                edtTransactionCashPay.setText("0");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ignores repeated taps once a save or report path has started.
                        if (onProcess) {
                            return;
                        }

                        // The parsed down payment is stored on the transaction before validation,
                        // so a rejected value stays set until the next tap.
                        mTransaction.setCashPay(StringFunc.strUSDToDbl(edtTransactionCashPay.getText().toString().trim()));

                        // The down payment must be strictly less than the total. With a total of
                        // 100000, a payment of 100000 is rejected, while 40000 goes on to the save
                        // path.
                        if (mTransaction.getCashPay() < mTransaction.getTotal()) {
                            if (!mTransaction.getStatus().equals("OK")) {
                                // The guard is set before any database write, so a second tap
                                // during the save returns early.
                                onProcess = true;

                                mTransaction.setStatus("OK");
                                mTransaction.setDateFixed("1");

                                mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                                mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                                mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());

                                // bayar tunai
                                if (mTransaction.getCashPay() > 0) {
                                    Cashflow cFlow = new Cashflow();
                                    cFlow.setType(mTransaction.getType());
                                    cFlow.setFlow("OUT");
                                    cFlow.setCashboxUxid(mCashboxUxid);
                                    cFlow.setCashboxName(mCashboxName);
                                    cFlow.setOperatorUxid(loginDetail.getOperatorUxid());
                                    cFlow.setOperatorUsername(loginDetail.getOperatorUsername());
                                    cFlow.setOperatorRealname(loginDetail.getOperatorRealname());
                                    cFlow.setDetail("Pembelian kredit");
                                    cFlow.setReferenceUxid(mTransaction.getUxid());
                                    cFlow.setIn(0d);
                                    cFlow.setOut(mTransaction.getCashPay());
                                    cFlow.setValue(mTransaction.getCashPay());
                                    cFlow.setDay(TimeFunc.getDay(mTransaction.getTimestamp()));
                                    cFlow.setMonth(TimeFunc.getMonth(mTransaction.getTimestamp()));
                                    cFlow.setYear(TimeFunc.getYear(mTransaction.getTimestamp()));
                                    cFlow.setDate(TimeFunc.getDateTime(mTransaction.getTimestamp()));
                                    cFlow.setTimestamp(mTransaction.getTimestamp());

                                    CashflowDataSource cFlowSource = new CashflowDataSource(mContext);
                                    cFlowSource.open();
                                    // The transaction uxid is the reference, so a cashflow already
                                    // recorded for this transaction is not saved a second time.
                                    if (!cFlowSource.existsByReferenceUxid(cFlow.getReferenceUxid())) {
                                        cFlowSource.save(cFlow);
                                    }
                                    cFlowSource.close();
                                }

                                // bayar dengan uang muka
                                // buat hutang
                                double mutasiHutang = StringFunc.diKurangi(mTransaction.getTotal(), mTransaction.getCashPay());
                                int transactionTempo = StringFunc.toInt(edtTransactionTempo.getText().toString().trim());
                                // The due time adds 86400 per day of term to the transaction
                                // timestamp. For example, 30 days adds 2592000.
                                int dTime = mTransaction.getTimestamp() + (86400 * transactionTempo);

                                Hutang hutang = new Hutang();
                                hutang.setOperatorUxid(loginDetail.getOperatorUxid());
                                hutang.setOperatorUsername(loginDetail.getOperatorUsername());
                                hutang.setOperatorRealname(loginDetail.getOperatorRealname());
                                hutang.setSupplierUxid(mTransaction.getSupplierUxid());
                                hutang.setSupplierRealname(mTransaction.getSupplierRealname());
                                hutang.setDetail("Hutang ke " + mTransaction.getSupplierRealname());
                                hutang.setType(mTransaction.getType());
                                hutang.setReferenceUxid(mTransaction.getUxid());
                                hutang.setNilai(mutasiHutang);
                                // Nothing has been paid on the new payable yet, so its balance
                                // equals its full value.
                                hutang.setBayar(0d);
                                hutang.setSaldo(mutasiHutang);
                                hutang.setDay(TimeFunc.getDay(mTransaction.getTimestamp()));
                                hutang.setMonth(TimeFunc.getMonth(mTransaction.getTimestamp()));
                                hutang.setYear(TimeFunc.getYear(mTransaction.getTimestamp()));
                                hutang.setDateStart(TimeFunc.getDateTime(mTransaction.getTimestamp()));
                                hutang.setTimeStart(mTransaction.getTimestamp());
                                hutang.setDateExpired(TimeFunc.getDateTime(dTime));
                                hutang.setTimeExpired(dTime);

                                HutangDataSource hutangSource = new HutangDataSource(mContext);
                                hutangSource.open();
                                // As with the cashflow, a payable already referencing this
                                // transaction is not duplicated.
                                if (!hutangSource.existsByReferenceUxid(hutang.getReferenceUxid())) {
                                    hutangSource.save(hutang);
                                }
                                hutangSource.close();

                                // The term is stored as text; for example, a term of 30 becomes
                                // "30 hari".
                                mTransaction.setTerms(String.valueOf(transactionTempo) + " hari");
                                TransactionDataSource transactionSource = new TransactionDataSource(mContext);
                                transactionSource.open();
                                // The transaction returned by `save` is the one used for the cart
                                // lookup and handed to `OnPay`.
                                final Transaction Transaction_result = transactionSource.save(mTransaction);
                                transactionSource.close();

                                CartDataSource cartSource = new CartDataSource(mContext);
                                cartSource.open();
                                LinkedList<Cart> cartResult = cartSource.listAllByTransactionUxid(Transaction_result.getUxid());
                                cartSource.close();

                                onPay.onResponse(Transaction_result, cartResult);
                                // Dismissal comes after the callback, so the caller receives the
                                // saved data before the dialog closes.
                                dialog.dismiss();
                            } else {
                                // An already-finalized transaction writes nothing. It only reloads
                                // the cart lines by its own uxid and passes the transaction on
                                // unchanged.
                                onProcess = true;

                                CartDataSource cartSource = new CartDataSource(mContext);
                                cartSource.open();
                                LinkedList<Cart> cartResult = cartSource.listAllByTransactionUxid(mTransaction.getUxid());
                                cartSource.close();

                                onPay.onResponse(mTransaction, cartResult);
                                dialog.dismiss();
                            }
                        } else {
                            // The guard is not set here, so the operator can correct the amount
                            // and press SIMPAN again.
                            Toast.makeText(mContext, "Nilai uang muka harus lebih kecil dari total transaksi", Toast.LENGTH_LONG).show();
                        }

                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel only dismisses; `OnPay` is not called and nothing is saved.
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets the first keystroke replace the default "0".
                edtTransactionCashPay.setSelectAllOnFocus(true);
                edtTransactionCashPay.requestFocus();
            }
        };

        // `onBuildDone` wires SIMPAN and BATAL to the handlers above.
        builder.title("Bayar Kredit")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_buy_bayar_kredit_form);

        builder.build(mContext).show();
    }

    /**
     * Receives the transaction, saved or already finalized, with its cart lines. Thanks to
     * `onProcess`, it is called at most once per `open`.
     */
    public interface OnPay {
        void onResponse(Transaction Transaction, LinkedList<Cart> cartItems);
    }
}
