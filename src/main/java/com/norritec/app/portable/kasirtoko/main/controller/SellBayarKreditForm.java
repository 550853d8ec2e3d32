/*
 * Shows a credit-payment dialog for a sale, and on SIMPAN turns the sale into a credit sale with
 * an optional down payment. The user picks a cashbox, keeps or changes the term in days, may
 * change the date if allowed, and enters a down payment that must be below the total. For a
 * transaction whose status is not yet "OK", saving writes a Cashflow IN record for a positive down
 * payment and a Piutang record for the rest. It then saves the transaction, loads its carts and
 * hands both to OnPay before dismissing. The builder callback and its listeners share the selected
 * cashbox, date and transaction fields, so open() must run before each display.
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
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Piutang;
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

public class SellBayarKreditForm {

    /**
     * Start as today's date, but the calendar button overwrites them from the transaction
     * timestamp; they only seed the date picker.
     */
    int
            mDay = TimeFunc.getDayInt(),
            mMonth = TimeFunc.getMonthIdx(),
            mYear = TimeFunc.getYearInt();
    /**
     * Selected cashbox, read when the Cashflow is written; open() does not clear them, so a reused
     * instance keeps the earlier choice instead of defaulting to the first cashbox.
     */
    String
            mCashboxUxid = "",
            mCashboxName = "";
    Context mContext;
    AppSettings appSettings;
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();
    Transaction mTransaction = new Transaction();
    /**
     * Replaced in open() only when settings hold a stored value; otherwise this default instance
     * supplies operator data and rights.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Set to true by the first accepted SIMPAN and reset by open(). Until then, every later press
     * is ignored.
     */
    boolean onProcess = false;

    public SellBayarKreditForm(Context context) {
        this.mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Stores the transaction and builds the dialog; all saving happens later in the SIMPAN
     * listener, which calls onPay and then dismisses.
     */
    public void open(Transaction transaction, SellBayarKreditForm.OnPay onPay) {
        // "false" is the default returned when nothing is stored under "login_detail", so it
        // doubles as the "not logged in" marker.
        String detail = appSettings.getString("login_detail", "false");
        if (!detail.equals("false")) loginDetail = new LoginDetail(detail);

        this.mTransaction = transaction;
        // Re-arms the SIMPAN guard so each newly opened dialog accepts one save.
        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // The cashbox list is reloaded from the database every time the dialog is built.
                CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                cashboxDataSource.open();
                mCashboxList = cashboxDataSource.listAll();
                cashboxDataSource.close();

                final ListViewAdapter arrayAdapterCashbox = new ListViewAdapter(mContext);

                for (int i=0; i<mCashboxList.size(); i++) {
                    Cashbox c = mCashboxList.get(i);
                    // The first cashbox in the list becomes the default only when no cashbox was
                    // chosen before.
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = c.getUxid();
                        mCashboxName = c.getName();
                    }
                    arrayAdapterCashbox.add(new ListViewItem.Builder(mContext)
                            .value(c.getUxid())
                            .title(c.getName())
                            .build());
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if (!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select select = new Select(mContext);
                        // The current uxid is passed as the preselected item; the choice updates
                        // both fields later copied into the Cashflow.
                        select.open(mCashboxUxid, arrayAdapterCashbox, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem item) {
                                buttonCashbox.setText(item.getTitle());
                                mCashboxUxid = item.getValue().toString();
                                mCashboxName = item.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtTransactionTempo = (EditText) dialog.findViewById(R.id.edtTransactionTempo);
                    // Default term of 30 days; it is read only when SIMPAN is pressed.
                    edtTransactionTempo.setText("30");

                final EditText edtTransactionDate = (EditText) dialog.findViewById(R.id.edtTransactionDate);
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                // The date cannot be typed; only the calendar can change the transaction
                // timestamp.
                edtTransactionDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker starts at the transaction's own date, not at today.
                        mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());

                        MyDatePicker datePicker = new MyDatePicker(mContext);
                        datePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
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
                // A date-edit right of "0" hides the calendar, so the transaction keeps its
                // existing timestamp.
                if (loginDetail.getRightsDateEdit().equals("0")) buttonCalendar.setVisibility(View.GONE);

                final EditText edtTransactionTotal = (EditText) dialog.findViewById(R.id.edtTransactionTotal);
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);

                final EditText edtTransactionCashPay = (EditText) dialog.findViewById(R.id.edtTransactionCashPay);
                    // The watcher formats what is typed; strUSDToDbl parses that formatted text
                    // back on save.
                    edtTransactionCashPay.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionCashPay));
                    edtTransactionCashPay.setText("0");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blocks repeated presses after a save or cart lookup has started in this
                        // dialog.
                        if (onProcess) return;

                        double pay = StringFunc.strUSDToDbl(edtTransactionCashPay.getText().toString().trim());
                        // Cash pay is stored on the transaction before the check, so a rejected
                        // amount still stays set on it.
                        mTransaction.setCashPay(pay);
                        // The down payment must be strictly below the total: with a total of 100,
                        // a payment of 100 shows the toast, while 40 goes on to save.
                        if (mTransaction.getCashPay() < mTransaction.getTotal()) {
                            // A status other than "OK" means the sale is not yet saved as credit;
                            // an "OK" transaction skips all writes and only reports its carts.
                            if (!mTransaction.getStatus().equals("OK")) {
                                onProcess = true;
                                mTransaction.setStatus("OK");
                                mTransaction.setDateFixed("1");
                                mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                                mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                                mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());

                                // A zero down payment writes no Cashflow record, only the Piutang.
                                if (mTransaction.getCashPay() > 0) {
                                    Cashflow cashflow = new Cashflow();
                                    cashflow.setType(mTransaction.getType());
                                    cashflow.setFlow("IN");
                                    cashflow.setCashboxUxid(mCashboxUxid);
                                    cashflow.setCashboxName(mCashboxName);
                                    cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                                    cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                                    cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                                    cashflow.setDetail("Penjualan kredit");
                                    cashflow.setReferenceUxid(mTransaction.getUxid());
                                    cashflow.setIn(mTransaction.getCashPay());
                                    cashflow.setOut(0);
                                    cashflow.setValue(mTransaction.getCashPay());
                                    cashflow.setDay(TimeFunc.getDay(mTransaction.getTimestamp()));
                                    cashflow.setMonth(TimeFunc.getMonth(mTransaction.getTimestamp()));
                                    cashflow.setYear(TimeFunc.getYear(mTransaction.getTimestamp()));
                                    cashflow.setDate(TimeFunc.getDateTime(mTransaction.getTimestamp()));
                                    cashflow.setTimestamp(mTransaction.getTimestamp());

                                    CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                                    cashflowDataSource.open();
                                    // The reference uxid check leaves at most one Cashflow per
                                    // transaction, even if it is saved again.
                                    if (!cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid()))
                                        cashflowDataSource.save(cashflow);
                                    cashflowDataSource.close();
                                }

                                // The amount from StringFunc.diKurangi of total and cash pay
                                // becomes both the Piutang value (nilai) and its starting saldo,
                                // with bayar set to 0.
                                double nominal = StringFunc.diKurangi(mTransaction.getTotal(), mTransaction.getCashPay());
                                int day = StringFunc.toInt(edtTransactionTempo.getText().toString().trim());
                                // Expiry is the start timestamp plus 86400 seconds per term day;
                                // for example, 30 days adds 2,592,000.
                                int expired = mTransaction.getTimestamp() + (86400 * day);
                                Piutang piutang = new Piutang();
                                piutang.setOperatorUxid(loginDetail.getOperatorUxid());
                                piutang.setOperatorUsername(loginDetail.getOperatorUsername());
                                piutang.setOperatorRealname(loginDetail.getOperatorRealname());
                                piutang.setCustomerUxid(mTransaction.getCustomerUxid());
                                piutang.setCustomerRealname(mTransaction.getCustomerRealname());
                                piutang.setDetail("Piutang " + mTransaction.getCustomerRealname());
                                piutang.setType(mTransaction.getType());
                                piutang.setReferenceUxid(mTransaction.getUxid());
                                piutang.setNilai(nominal);
                                piutang.setBayar(0);
                                piutang.setSaldo(nominal);
                                piutang.setDay(TimeFunc.getDay(mTransaction.getTimestamp()));
                                piutang.setMonth(TimeFunc.getMonth(mTransaction.getTimestamp()));
                                piutang.setYear(TimeFunc.getYear(mTransaction.getTimestamp()));
                                piutang.setDateStart(TimeFunc.getDateTime(mTransaction.getTimestamp()));
                                piutang.setTimeStart(mTransaction.getTimestamp());
                                piutang.setDateExpired(TimeFunc.getDateTime(expired));
                                piutang.setTimeExpired(expired);

                                PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
                                piutangDataSource.open();
                                // Same reference check: a transaction already holding a Piutang
                                // record gets no second one.
                                if (!piutangDataSource.existsByReferenceUxid(piutang.getReferenceUxid()))
                                    piutangDataSource.save(piutang);
                                piutangDataSource.close();

                                // The term is kept on the transaction as text, such as "30 hari".
                                mTransaction.setTerms(String.valueOf(day) + " hari");

                                TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                                transactionDataSource.open();
                                // The returned transaction supplies the uxid for the cart lookup
                                // and is the object passed to onPay.
                                Transaction savedTransaction = transactionDataSource.save(mTransaction);
                                transactionDataSource.close();

                                CartDataSource cartDataSource = new CartDataSource(mContext);
                                cartDataSource.open();
                                LinkedList<Cart> listCart = cartDataSource.listAllByTransactionUxid(savedTransaction.getUxid());
                                cartDataSource.close();
                                // The callback runs before the dialog closes.
                                onPay.onResponse(savedTransaction, listCart);
                                dialog.dismiss();
                            } else {
                                // The transaction is already "OK": nothing is written, and the
                                // carts are looked up by its current uxid.
                                onProcess = true;
                                CartDataSource cartDataSource = new CartDataSource(mContext);
                                cartDataSource.open();
                                LinkedList<Cart> listCart = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
                                cartDataSource.close();
                                onPay.onResponse(mTransaction, listCart);
                                dialog.dismiss();

                            }
                        } else {
                            // onProcess stays false here, so the user can correct the amount and
                            // press SIMPAN again.
                            Toast.makeText(mContext, "Nilai uang muka harus lebih kecil dari total transaksi", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // BATAL closes the dialog without writing anything.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focus lands on the down payment with its text selected, so typing replaces the
                // preset "0".
                edtTransactionCashPay.setSelectAllOnFocus(true);
                edtTransactionCashPay.requestFocus();
            }
        };

        // The content layout supplies every view looked up in onBuildDone.
        builder.title("Bayar Kredit")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_sell_bayar_kredit_form);

        builder.build(mContext).show();
    }

    /**
     * Receives the transaction and its carts, either after a credit save or for a transaction
     * already marked "OK".
     */
    public interface OnPay {
        void onResponse(Transaction transaction, LinkedList<Cart> listCart);
    }
}
