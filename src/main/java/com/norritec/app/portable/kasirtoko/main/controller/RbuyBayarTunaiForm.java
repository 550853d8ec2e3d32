/*
 * Settles a purchase-return transaction in cash through a dialog. It takes the full total as paid,
 * records it as incoming money in a chosen cashbox, saves the transaction as OK and hands it back
 * to the caller with its cart rows. Each call to open reloads the login, clears the onProcess
 * guard and builds the dialog. The build callback loads the cashboxes, shows the transaction date
 * and total, and wires SIMPAN and BATAL. The date can be changed through a picker unless the
 * login's date-edit right is "0". A transaction already marked OK skips all writes and only has
 * its cart rows read and returned.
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

public class RbuyBayarTunaiForm {

    Context mContext;

    /**
     * These start at today but are overwritten from the transaction timestamp just before each
     * picker opens.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * The cashbox choice lives on the instance, so later opens of the same form keep it.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    /**
     * Holds the caller's own Transaction reference, so every setter below changes the caller's
     * object as well.
     */
    Transaction mTransaction = new Transaction();

    /**
     * Starts empty so the operator getters work when no login is stored; open replaces it when one
     * exists.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppSettings appSettings;


    /**
     * Set before any storage work and cleared when the form is opened again. Each open therefore
     * handles one SIMPAN; later presses are ignored.
     */
    boolean onProcess = false;

    /**
     * Only settings are created here; the login is read on every open, so a changed login is
     * picked up.
     */
    public RbuyBayarTunaiForm(Context ctx) {
        mContext = ctx;

        appSettings = new AppSettings(mContext);
    }


    /**
     * transaction must carry a total, timestamp, status and uxid. onPay receives the result of
     * SIMPAN.
     */
    public void open(final Transaction transaction, final OnPay onPay) {

        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        mTransaction = transaction;
        // The guard is cleared here, so one open allows one SIMPAN.
        onProcess = false;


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

                    // The first cashbox listed becomes the default only while nothing is selected;
                    // an earlier choice survives.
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
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Select select = new Select(mContext);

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


                // The date field is read-only and changes only through the calendar button.
                final EditText edtTransactionDate = (EditText) dialog.findViewById(R.id.edtTransactionDate);
                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                edtTransactionDate.setEnabled(false);

                final ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The picker starts from the transaction's current date, including any
                        // date picked earlier.
                        mDay = TimeFunc.getDayInt(mTransaction.getTimestamp());
                        mMonth = TimeFunc.getMonthIdx(mTransaction.getTimestamp());
                        mYear = TimeFunc.getYearInt(mTransaction.getTimestamp());

                        MyDatePicker picker = new MyDatePicker(mContext);
                        picker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // The picked timestamp is written straight into the transaction,
                                // so the saved transaction and its cashflow dates follow it.
                                mTransaction.setTimestamp(timestamp);
                                edtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
                            }

                            @Override
                            public void onDate(int year, int month, int day) {

                            }
                        });

                    }
                });

                // A date-edit right of "0" hides the calendar and fixes the date at the
                // transaction's own timestamp.
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }


                // The total is shown read-only and unfocusable; no cash amount is typed in this
                // form.
                final EditText edtTransactionTotal = (EditText) dialog.findViewById(R.id.edtTransactionTotal);
                edtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
                edtTransactionTotal.setEnabled(false);
                edtTransactionTotal.setFocusable(false);


                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Once a SIMPAN has started processing, further taps on this open return
                        // here.
                        if (onProcess) return;

                        // The cash payment is taken as the full total, not as an entered amount.
                        mTransaction.setCashPay(mTransaction.getTotal());

                        if (mTransaction.getCashPay() >= mTransaction.getTotal()) {

                            // Only a transaction not yet OK goes through the cashflow and save
                            // path; an OK one just has its carts reloaded.
                            if (!mTransaction.getStatus().equals("OK")) {

                                // The guard is set before any write, so a repeated tap cannot
                                // start a second cashflow or save.
                                onProcess = true;

                                mTransaction.setStatus("OK");
                                mTransaction.setDateFixed("1");

                                mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                                mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                                mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());


                                // A return brings money in for the chosen cashbox. Its date fields
                                // come from the transaction timestamp, which the picker may have
                                // changed.
                                Cashflow cashflow = new Cashflow();
                                cashflow.setType(mTransaction.getType());
                                cashflow.setFlow("IN");
                                cashflow.setCashboxUxid(mCashboxUxid);
                                cashflow.setCashboxName(mCashboxName);
                                cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                                cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                                cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                                cashflow.setDetail("Retur Pembelian");
                                cashflow.setReferenceUxid(mTransaction.getUxid());
                                cashflow.setIn(mTransaction.getTotal());
                                cashflow.setOut(0);
                                cashflow.setValue(mTransaction.getTotal());
                                cashflow.setDay(TimeFunc.getDay(mTransaction.getTimestamp()));
                                cashflow.setMonth(TimeFunc.getMonth(mTransaction.getTimestamp()));
                                cashflow.setYear(TimeFunc.getYear(mTransaction.getTimestamp()));
                                cashflow.setDate(TimeFunc.getDateTime(mTransaction.getTimestamp()));
                                cashflow.setTimestamp(mTransaction.getTimestamp());

                                CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
                                cashflowDS.open();

                                // At most one cashflow is kept per referenced transaction, so
                                // settling it again adds no second entry.
                                if (!cashflowDS.existsByReferenceUxid(cashflow.getReferenceUxid())) {
                                    cashflowDS.save(cashflow);
                                }

                                cashflowDS.close();


                                TransactionDataSource transDS = new TransactionDataSource(mContext);
                                transDS.open();
                                // Here the cashflow is written before the transaction. The object
                                // returned by save is what the carts are looked up by and what the
                                // caller receives.
                                Transaction transaction = transDS.save(mTransaction);
                                transDS.close();

                                CartDataSource cartDS = new CartDataSource(mContext);
                                cartDS.open();
                                LinkedList<Cart> carts = cartDS.listAllByTransactionUxid(transaction.getUxid());
                                cartDS.close();

                                // The caller gets the result before the dialog closes.
                                onPay.onResponse(transaction, carts);
                                dialog.dismiss();


                            } else {

                                // The guard is set on this path too, so the callback fires at most
                                // once per open.
                                onProcess = true;

                                CartDataSource cartDS = new CartDataSource(mContext);
                                cartDS.open();
                                LinkedList<Cart> carts = cartDS.listAllByTransactionUxid(mTransaction.getUxid());
                                cartDS.close();

                                onPay.onResponse(mTransaction, carts);
                                dialog.dismiss();

                            }

                        } else {
                            // This message appears only when getCashPay reads back less than
                            // getTotal.
                            Toast.makeText(mContext, "Nilai uang tunai harus lebih besar atau sama dengan total transaksi", Toast.LENGTH_LONG).show();

                        }

                    }
                });


                // BATAL closes the dialog without writing anything and leaves the guard as it is.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        };

        builder.title("Simpan Retur")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_rbuy_bayar_tunai_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();



    }



    /**
     * Implemented by the caller to receive the transaction and its cart rows after SIMPAN, for
     * both a freshly saved transaction and one that was already OK.
     */
    public interface OnPay {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

}
