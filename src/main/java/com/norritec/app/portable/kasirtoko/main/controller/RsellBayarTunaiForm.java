/*
 * Shows the dialog that finalises a return transaction as a cash payout from a chosen cashbox.
 * open() loads the logged-in operator from settings, fills the dialog with the cashbox list, the
 * transaction date and its read-only total, and lets the user pick a cashbox and, if allowed, a
 * new date. On SIMPAN a transaction not yet marked OK is stamped with operator and status. An
 * outgoing cashflow entry is saved unless one already references it, then the transaction is saved
 * and its carts are passed to OnPay. An already-OK transaction only has its carts reloaded for the
 * callback.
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
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class RsellBayarTunaiForm {
    Context mContext;
    AppSettings appSettings;

    /**
     * Date picker seeds. They are set to today here but overwritten from the transaction's
     * timestamp each time the calendar button is tapped.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * The selected cashbox persists across open() calls on the same instance. An empty uxid means
     * none has been chosen yet.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    /**
     * Receives the saved (or already finalised) transaction and its cart rows once SIMPAN
     * succeeds. It is called before the dialog is dismissed.
     */
    public interface OnPay {
        void onResponse(final Transaction transaction, final LinkedList<Cart> cartList);
    }

    /**
     * Holds the transaction passed to open(). The date picker and the SIMPAN handler change this
     * same object, so the caller's reference sees the changes.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Default operator, used when no login_detail setting is stored.
     */
    LoginDetail loginDetail = new LoginDetail();

    public RsellBayarTunaiForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Blocks a second tap on SIMPAN from saving twice. Cleared when the form is opened again.
     */
    boolean onProcess = false;

    public void open(final Transaction transaction, final OnPay onPay) {
        // The stored value "false" marks a missing login. Only otherwise is the operator rebuilt
        // from the saved string; if it is missing, whatever operator this instance already holds
        // is kept.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")) loginDetail = new LoginDetail(loginDetailStr);

        mTransaction = transaction;
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                final EditText edtTransactionDate = (EditText) dialog.findViewById(R.id.edtTransactionDate);

                // Cashboxes are reloaded from the database every time the dialog is built.
                CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                cashboxDataSource.open();
                mCashboxList = cashboxDataSource.listAll();
                cashboxDataSource.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for(int i=0;i<mCashboxList.size();i++) {
                    Cashbox cashbox = mCashboxList.get(i);
                    // Defaults to the first cashbox only when none is selected, so a choice from
                    // an earlier open() on this instance survives. With no cashboxes the uxid
                    // stays empty and the button keeps its layout text.
                    if(TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build());
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if(!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Select(mContext)
                                .open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                                    @Override
                                    public void onSelect(ListViewItem item) {
                                        buttonCashbox.setText(item.getTitle());
                                        mCashboxUxid = item.getValue().toString();
                                        mCashboxName = item.getTitle().toString();
                                    }
                                });
                    }
                });

                // The date field is display-only; the timestamp changes only through the calendar
                // button.
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                edtTransactionDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());
                        new MyDatePicker(mContext)
                                .open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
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

                // Operators whose date-edit right is "0" lose the calendar button, so the
                // transaction keeps its original date.
                if(loginDetail.getRightsDateEdit().equals("0")) buttonCalendar.setVisibility(View.GONE);

                final EditText edtTransactionTotal = (EditText) dialog.findViewById(R.id.edtTransactionTotal);
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps once a save or callback has started, so one transaction is
                        // not saved or reported twice.
                        if(onProcess){
                            return;
                        }

                        // Cash paid is taken as the full total rather than read from the dialog.
                        mTransaction.setCashPay(mTransaction.getTotal());
                        if(mTransaction.getCashPay() < mTransaction.getTotal()){
                            Toast.makeText(mContext, "Nilai uang tunai harus lebih besar atau sama dengan total transaksi", Toast.LENGTH_LONG).show();
                        } else {
                            // Only a transaction not yet OK is finalised and written. One already
                            // OK goes to the else branch and is handed back unchanged with its
                            // carts.
                            if(!mTransaction.getStatus().equals("OK")) {
                                // Set before any database work, so a fast second tap returns
                                // early.
                                onProcess = true;
                                mTransaction.setStatus("OK");
                                mTransaction.setDateFixed("1");
                                mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                                mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                                mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());

                                Cashflow cashflow = new Cashflow();
                                cashflow.setType(mTransaction.getType());

                                // Money leaves the chosen cashbox, so in is 0 while out and value
                                // both carry the total. For example, a total of 50000 records
                                // in=0, out=50000, value=50000.
                                cashflow.setFlow("OUT");

                                cashflow.setCashboxUxid(mCashboxUxid);
                                cashflow.setCashboxName(mCashboxName);

                                cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                                cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                                cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                                cashflow.setDetail("Retur Penjualan");
                                // The transaction uxid is the link used by the duplicate check
                                // below.
                                cashflow.setReferenceUxid(mTransaction.getUxid());
                                cashflow.setIn(0);
                                cashflow.setOut(mTransaction.getTotal());
                                cashflow.setValue(mTransaction.getTotal());

                                // Every cashflow date part comes from the transaction timestamp,
                                // so a date chosen in the picker is reflected here.
                                cashflow.setDay(TimeFunc.getDay(mTransaction.getTimestamp()));
                                cashflow.setMonth(TimeFunc.getMonth(mTransaction.getTimestamp()));
                                cashflow.setYear(TimeFunc.getYear(mTransaction.getTimestamp()));
                                cashflow.setDate(TimeFunc.getDateTime(mTransaction.getTimestamp()));
                                cashflow.setTimestamp(mTransaction.getTimestamp());

                                CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                                cashflowDataSource.open();
                                // An existing cashflow entry with the same reference uxid prevents
                                // a second one being saved for this transaction.
                                if(!cashflowDataSource.existsByReferenceUxid(cashflow.getReferenceUxid())){
                                    cashflowDataSource.save(cashflow);
                                }
                                cashflowDataSource.close();

                                TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
                                transactionDataSource.open();
                                // The returned transaction, not mTransaction, supplies the uxid
                                // for loading carts and is what the callback receives.
                                Transaction transaction = transactionDataSource.save(mTransaction);
                                transactionDataSource.close();

                                CartDataSource cartDataSource = new CartDataSource(mContext);
                                cartDataSource.open();
                                LinkedList<Cart> cartList = cartDataSource.listAllByTransactionUxid(transaction.getUxid());
                                cartDataSource.close();

                                // The callback runs while the dialog is still showing; dismiss
                                // follows it.
                                onPay.onResponse(transaction, cartList);
                                dialog.dismiss();
                            } else {
                                // Nothing is written on this path. The unchanged transaction and
                                // its carts are returned to the caller.
                                onProcess = true;
                                CartDataSource cartDataSource = new CartDataSource(mContext);
                                cartDataSource.open();
                                LinkedList<Cart> cartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
                                cartDataSource.close();

                                onPay.onResponse(mTransaction, cartList);
                                dialog.dismiss();
                            }
                        }
                    }
                });
                // BATAL closes the dialog without saving or calling OnPay.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        ((SimpleDialog.Builder) builder)
                .title("Simpan Retur")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_rsell_bayar_tunai_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
