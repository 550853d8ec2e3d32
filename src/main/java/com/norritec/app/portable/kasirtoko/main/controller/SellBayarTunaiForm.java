/*
 * Shows a cash-payment dialog for a sale and, when it is confirmed, finalizes the sale. open reads
 * the operator's login details from app settings, and the dialog's build callback then fills in
 * the cashbox choice, the transaction date, the total and a cash amount field. Confirming with
 * enough cash marks an unpaid transaction as paid, records an incoming cashflow for the chosen
 * cashbox, saves the transaction and passes it with its cart lines to the caller's OnPay. An
 * already paid transaction is passed back with its carts and nothing is written. The chosen
 * cashbox and a busy flag live on the instance between calls, so a reused form keeps the last
 * cashbox picked.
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

public class SellBayarTunaiForm {
    Context mContext;

    /**
     * Date parts handed to the date picker; they start as today, but each calendar tap replaces
     * them with the transaction's date.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * Selected cashbox; it is empty until the first build fills it with the first listed cashbox,
     * and it is kept across later opens of the same instance, so the last pick stays selected.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    Transaction mTransaction = new Transaction();

    /**
     * Starts as an empty LoginDetail and is replaced only when settings hold a stored login, so
     * operator fields and rights come from whatever it holds when open runs.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppSettings appSettings;

    boolean onProcess = false;

    public SellBayarTunaiForm(Context context) { this.mContext = context;appSettings = new AppSettings(mContext); }

    public void open(Transaction transaction, final OnPay onPay) {
        // "false" is the default that means no stored login; any other string is parsed into a
        // LoginDetail.
        String strLoginDetail = appSettings.getString("login_detail", "false");
        if(!strLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(strLoginDetail);
        }

        mTransaction = transaction;
        // Re-arms the confirm button for this opening, since the flag stays set after a
        // confirmation.
        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                cashboxDataSource.open();
                // Reloaded on every build, so cashboxes added since the last open show up.
                mCashboxList = cashboxDataSource.listAll();
                cashboxDataSource.close();

                final ListViewAdapter selectAdapter = new ListViewAdapter(mContext);
                for(int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox row = mCashboxList.get(i);
                    // Only the first row fills an empty selection; e.g. with cashboxes A and B and
                    // nothing chosen yet, A becomes the default, while an earlier pick is left as
                    // is.
                    if(TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = row.getUxid();
                        mCashboxName = row.getName();
                    }
                    selectAdapter.add(new ListViewItem.Builder(mContext).value(row.getUxid()).title(row.getName()).build());
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox); // BUTTON SELECT INPUT
                // With no cashboxes the button keeps its layout text and the cashbox fields stay
                // empty, and those empty values are what go into the cashflow.
                if(!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() { // BUTTON SELECT INPUT OPEN
                    @Override
                    public void onClick(View v) {
                        new Select(mContext).open(mCashboxUxid, selectAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem selected) {
                                buttonCashbox.setText(selected.getTitle());
                                // The item value holds the uxid and the title holds the name,
                                // matching how the items were added above.
                                mCashboxUxid = selected.getValue().toString();
                                mCashboxName = selected.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtTransactionDate = (EditText) dialog.findViewById(R.id.edtTransactionDate);
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                // The date changes only through the picker, which writes the new timestamp
                // straight onto the transaction.
                edtTransactionDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens at the transaction's current date rather than today.
                        mDay    = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth  = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear   = TimeFunc.getYearInt(mTransaction.getTimestamp());

                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only the timestamp callback is used; onDate is left empty.
                                mTransaction.setTimestamp(timestamp);
                                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                            }
                            @Override
                            public void onDate(int day, int monthIdx, int year) { }
                        });
                    }
                });
                // Operators whose date-edit right is "0" cannot open the picker and keep the date
                // already set on the transaction.
                if (loginDetail.getRightsDateEdit().equals("0")) buttonCalendar.setVisibility(View.GONE);

                final EditText edtTransactionTotal = (EditText) dialog.findViewById(R.id.edtTransactionTotal);
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);

                final EditText edtTransactionCashPay = (EditText) dialog.findViewById(R.id.edtTransactionCashPay);
                // Prefill example: a total of 50,000 with no cash recorded shows 50,000, while an
                // earlier cash amount of 60,000 shows 60,000 instead.
                double cashPay = mTransaction.getTotal();
                if(mTransaction.getCashPay() > 0) cashPay = mTransaction.getCashPay();
                // The watcher is attached before the prefill so the initial text also passes
                // through it.
                edtTransactionCashPay.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionCashPay));
                edtTransactionCashPay.setText(StringFunc.toStrUSD(cashPay));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set once a confirmation path starts and cleared only when the form is
                        // opened again, so repeated taps are ignored and each open handles only
                        // one confirmation.
                        if(onProcess) return;
                        // The entered text is parsed back to a number and stored on the
                        // transaction before it is compared with the total.
                        mTransaction.setCashPay(StringFunc.strUSDToDbl(edtTransactionCashPay.getText().toString().trim()));
                        // With a total of 50,000, entering 60,000 or 50,000 continues, while
                        // 40,000 shows the toast and leaves the busy flag clear so the operator
                        // can correct the amount and retry.
                        if(mTransaction.getCashPay() >= mTransaction.getTotal()) {
                            // Only a transaction not yet "OK" is finalized and written; one
                            // already "OK" goes to the else branch.
                            if(!mTransaction.getStatus().equals("OK")) {
                                onProcess = true;
                                mTransaction.setStatus("OK");
                                mTransaction.setDateFixed("1");
                                mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                                mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                                mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());

                                Cashflow cashflow = new Cashflow();
                                cashflow.setType(mTransaction.getType());
                                cashflow.setFlow("IN");
                                cashflow.setCashboxUxid(mCashboxUxid);
                                cashflow.setCashboxName(mCashboxName);
                                cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                                cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                                cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                                cashflow.setDetail("Penjualan");
                                cashflow.setReferenceUxid(mTransaction.getUxid());
                                // The cashflow records the transaction total, not the cash handed
                                // over: with a total of 50,000 and cash of 60,000, both in and
                                // value are 50,000.
                                cashflow.setIn(mTransaction.getTotal());
                                cashflow.setOut(0D);
                                cashflow.setValue(mTransaction.getTotal());
                                // Day, month, year, date and timestamp all come from the
                                // transaction's timestamp, so a date picked above also dates the
                                // cashflow.
                                cashflow.setDay(TimeFunc.getDay(mTransaction.getTimestamp()));
                                cashflow.setMonth(TimeFunc.getMonth(mTransaction.getTimestamp()));
                                cashflow.setYear(TimeFunc.getYear(mTransaction.getTimestamp()));
                                cashflow.setDate(TimeFunc.getDateTime(mTransaction.getTimestamp()));
                                cashflow.setTimestamp(mTransaction.getTimestamp());

                                CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                                cashflowDataSource.open();
                                // The lookup by transaction uxid keeps each transaction to a
                                // single cashflow entry, even if it is finalized again.
                                if(!cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid())) {
                                    cashflowDataSource.save(cashflow);
                                }
                                cashflowDataSource.close();

                                TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                                transactionDataSource.open();
                                // The saved transaction returned here, not mTransaction, is passed
                                // on and used to find its cart lines.
                                Transaction transaction = transactionDataSource.save(mTransaction);
                                transactionDataSource.close();

                                CartDataSource cartDataSource = new CartDataSource(mContext);
                                cartDataSource.open();
                                LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
                                cartDataSource.close();

                                // The callback runs before the dialog is dismissed.
                                onPay.onResponse(transaction, cartLinkedList);
                                dialog.dismiss();

                            } else {
                                onProcess = true;
                                // Already paid: nothing is saved, and the caller gets the same
                                // transaction object with the entered cash amount set on it but
                                // not stored.
                                CartDataSource cartDataSource = new CartDataSource(mContext);
                                cartDataSource.open();
                                LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
                                cartDataSource.close();
                                onPay.onResponse(mTransaction, cartLinkedList);
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(mContext, "Nilai uang tunai harus lebih besar atau sama dengan total transaksi", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel calls no OnPay and saves nothing, though a date picked earlier
                        // stays set on the transaction object.
                        dialog.dismiss();
                    }
                });

                // Focusing the field with select-all lets the operator type straight over the
                // prefilled amount.
                edtTransactionCashPay.setSelectAllOnFocus(true);
                edtTransactionCashPay.requestFocus();
            }
        };

        // The layout must contain every view id looked up in onBuildDone.
        builder.title("Bayar Tunai")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_sell_bayar_tunai_form);
        builder.build(mContext).show();
    }

    /**
     * Receives the finalized or already paid transaction and its cart lines after a confirmed
     * payment.
     */
    public interface OnPay {
        void onResponse(Transaction transaction, LinkedList<Cart> cartLinkedList);
    }
}
