/*
 * Shows a cash-payment dialog for a purchase transaction and, when the amount is accepted,
 * finalizes and stores the payment. open reads the operator's login detail from settings, then
 * builds the dialog; its onBuildDone callback loads the cashboxes, fills the date, total and cash
 * fields and wires the buttons. On the positive action, a cash amount at least equal to the total
 * marks the transaction OK, records an outgoing cashflow entry, saves the transaction, loads its
 * cart lines and hands both to the OnPay callback. The cashbox choice and the onProcess guard are
 * instance fields shared between open and the listeners.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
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

/**
 * One instance can be opened many times, and its fields carry over between calls to open, so the
 * last chosen cashbox stays selected in later dialogs from the same instance.
 */
public class BuyBayarTunaiForm {

    Context mContext;
    /**
     * The three date fields start at today but are overwritten from the transaction timestamp each
     * time the calendar button is tapped, so the picker always starts at the transaction's date.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();
    /**
     * An empty uxid means no cashbox is chosen yet; onBuildDone then takes the first cashbox in
     * the loaded list.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    AppSettings appSettings;
    Transaction mTransaction = new Transaction();
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Reset to false by open and set to true once a valid payment starts, which blocks repeated
     * taps on the positive action within one dialog.
     */
    boolean onProcess = false;

    public BuyBayarTunaiForm(Context ctx) {
        this.mContext = ctx;

        // app settings
        appSettings = new AppSettings(mContext);
    }

    /**
     * The given transaction is held and mutated in place, so the caller's object reflects the new
     * status, operator and cash value even before onPay runs.
     */
    public void open(Transaction transaction, final OnPay onPay) {
        // load login detail
        String loginDetailIntent = appSettings.getString("login_detail", "false");
        if(!loginDetailIntent.equals("false")) {
            loginDetail = new LoginDetail(loginDetailIntent);
        }
        mTransaction = transaction;
        onProcess = false;

        // list cashbox
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The cashbox list is reloaded from the database on every build, so cashboxes
                // added since the last open appear in the list.
                CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                cashboxDataSource.open();
                mCashboxList = cashboxDataSource.listAll();
                cashboxDataSource.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for(int i=0; i<mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);
                    // Only the first cashbox gets picked, and only while nothing is selected. A
                    // selection from an earlier open is kept even if that cashbox is no longer in
                    // the list.
                    if(TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build()
                    );
                }

                final Button buttonCashbox = (Button)dialog.findViewById(R.id.buttonCashbox);
                // With an empty cashbox list the name stays empty and the button keeps its layout
                // text. mCashboxUxid then stays empty too, and that empty value goes into the
                // cashflow.
                if(!TextUtils.isEmpty(mCashboxName))
                    buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing the current uxid lets the selector mark the cashbox that is
                        // already chosen.
                        new Select(mContext).open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem lvi) {
                                buttonCashbox.setText(lvi.getTitle());
                                mCashboxUxid = lvi.getValue().toString();
                                mCashboxName = lvi.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtTransactionDate = (EditText)dialog.findViewById(R.id.edtTransactionDate);
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                edtTransactionDate.setEnabled(false);

                final ImageButton buttonCalendar = (ImageButton)dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());
                        new MyDatePicker(mContext).open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {

                            }
                            @Override
                            public void onTimestamp(int timestamp) {
                                mTransaction.setTimestamp(timestamp);
                                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                            }
                        });
                    }
                });
                // A right of "0" hides the calendar. Because the date field itself is disabled,
                // such an operator cannot change the transaction date at all.
                if(loginDetail.getRightsDateEdit().equals("0"))
                    buttonCalendar.setVisibility(View.GONE);

                final EditText edtTransactionTotal = (EditText)dialog.findViewById(R.id.edtTransactionTotal);
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);

                final EditText edtTransactionCashPay = (EditText)dialog.findViewById(R.id.edtTransactionCashPay);
                final double total = mTransaction.getTotal();
                // The cash field is prefilled with any earlier cash value, or else the total. For
                // example, total 150000 and cashPay 0 show 150000, so an exact payment needs no
                // typing.
                final double cash = mTransaction.getCashPay() > 0 ? mTransaction.getCashPay() : total;
                // The watcher is attached before setText, so the prefilled value also passes
                // through it.
                edtTransactionCashPay.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionCashPay));
                edtTransactionCashPay.setText(StringFunc.toStrUSD(cash));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Once a payment is accepted this stays true until the form is opened
                        // again, so further taps on SIMPAN are ignored and the save and onPay
                        // callback run at most once. A rejected amount leaves it false so the user can correct
                        // the value and retry.
                        if(onProcess) return;
                        // The parsed amount is written to the transaction before validation, so a
                        // rejected value still stays in cashPay.
                        mTransaction.setCashPay(StringFunc.strUSDToDbl(edtTransactionCashPay.getText().toString().trim()));
                        // Example: total 100 with cash 99.5 fails, a toast is shown and onProcess
                        // stays false, so the user can retry. Cash 120 passes.
                        if(mTransaction.getCashPay() >= mTransaction.getTotal()) {
                            // A transaction that is not yet OK takes the full save path. One that
                            // is already OK skips the cashflow entry and the database save, and
                            // only reloads its cart for the callback.
                            if(!mTransaction.getStatus().equals("OK")) {
                                // The flag is set before any database work, so taps that arrive
                                // during the save return at the top of the listener.
                                onProcess = true;
                                mTransaction.setStatus("OK");
                                mTransaction.setDateFixed("1");
                                mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                                mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                                mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());

                                // cashflow
                                Cashflow cashflow = new Cashflow();
                                cashflow.setType(mTransaction.getType());
                                // The cashflow records the transaction total as money out, not the
                                // cash handed over. With total 100 and cash 120 the out and value
                                // fields are 100, and the 20 of change is not recorded here.
                                cashflow.setFlow("OUT");
                                cashflow.setCashboxUxid(mCashboxUxid);
                                cashflow.setCashboxName(mCashboxName);
                                cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                                cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                                cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                                cashflow.setDetail("Pembelian");
                                cashflow.setReferenceUxid(mTransaction.getUxid());
                                cashflow.setIn(0);
                                cashflow.setOut(mTransaction.getTotal());
                                cashflow.setValue(mTransaction.getTotal());
                                // Day, month, year, date and timestamp all come from the
                                // transaction timestamp, which may be the date picked in the
                                // calendar rather than the current time.
                                cashflow.setDay(TimeFunc.getDay(mTransaction.getTimestamp()));
                                cashflow.setMonth(TimeFunc.getMonth(mTransaction.getTimestamp()));
                                cashflow.setYear(TimeFunc.getYear(mTransaction.getTimestamp()));
                                cashflow.setDate(TimeFunc.getDateTime(mTransaction.getTimestamp()));
                                cashflow.setTimestamp(mTransaction.getTimestamp());
                                CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                                cashflowDataSource.open();
                                // Checking the reference uxid keeps a single cashflow entry per
                                // transaction, even if a payment for the same transaction is run
                                // again.
                                if(!cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid()))
                                    cashflowDataSource.save(cashflow);
                                cashflowDataSource.close();

                                // save
                                TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                                transactionDataSource.open();
                                // The object returned by save is what gets passed on and used for
                                // the cart lookup, rather than mTransaction.
                                Transaction transaction = transactionDataSource.save(mTransaction);
                                transactionDataSource.close();

                                // get cart
                                CartDataSource cartDataSource = new CartDataSource(mContext);
                                cartDataSource.open();
                                LinkedList<Cart> cart = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
                                cartDataSource.close();

                                // on done
                                onPay.onResponse(transaction, cart);

                                // close dialog
                                dialog.dismiss();
                            } else {
                                // The flag is set here too, so the callback for an already-paid
                                // transaction also fires at most once per open.
                                onProcess = true;
                                // get cart
                                CartDataSource cartDataSource = new CartDataSource(mContext);
                                cartDataSource.open();
                                LinkedList<Cart> cart = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
                                cartDataSource.close();

                                // on done
                                onPay.onResponse(mTransaction, cart);

                                // close dialog
                                dialog.dismiss();
                            }
                        } else Toast.makeText(mContext, "Nilai uang tunai harus lebih besar atau sama dengan total transaksi", Toast.LENGTH_LONG).show();
                    }
                });
                // Cancelling saves nothing, but a cash amount set by an earlier rejected tap stays
                // on the transaction object.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The cash field gets focus with its prefilled text selected, so typing replaces
                // the default amount instead of appending to it.
                edtTransactionCashPay.setSelectAllOnFocus(true);
                edtTransactionCashPay.requestFocus();
            }
        }.title("Bayar Tunai").positiveAction("SIMPAN").negativeAction("BATAL").contentView(R.layout.frm_buy_bayar_tunai_form);

        // build triggers onBuildDone, which wires up every listener before the dialog is shown.
        builder.build(mContext).show();
    }

    /**
     * Receives the finalized transaction and the cart lines stored under its uxid. It is called
     * only after a cash amount at least equal to the total is accepted.
     */
    public interface OnPay {
        void onResponse(Transaction transaction, LinkedList<Cart> cart);
    }
}
