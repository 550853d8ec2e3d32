/*
 * Shows a dialog that records one payment against a receivable. open reads the stored login
 * details, and the dialog's build callback loads the cash boxes, preselects one, and fills the
 * date, remaining balance, amount and detail fields. On save the amount is checked against the
 * receivable's balance. The handler then saves a PiutangBayar row and an incoming cashflow row
 * that references it, recomputes the paid total and writes it back, and passes the reloaded
 * receivable to onFinish before closing. The fields mTimestamp, mCashboxUxid and mCashboxName are
 * shared between the cash box and calendar listeners and the save handler, and they keep their
 * values if open is called again on the same instance.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.PiutangBayar;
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

public class PiutangBayarForm {

    //declaration
    Context mContext;
    /**
     * Set once at construction and changed only by the calendar; the day, month, year, date and
     * timestamp of both saved rows all come from it.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay   = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear  = TimeFunc.getYearInt();
    /**
     * Empty means no cash box has been chosen yet; the load loop fills it with the first box it
     * sees.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();
    LoginDetail loginDetail   = new LoginDetail();
    AppSettings appSettings;

    //interface
    public interface OnBayar {
        /**
         * Receives the receivable as re-read from the database after the paid total is updated.
         */
        void onFinish(Piutang piutang);
    }

    /*
    Class Constructor
     */
    public PiutangBayarForm(Context c) {
        mContext = c;
        appSettings = new AppSettings(mContext);
    }

    public void open(final Piutang piutang, final OnBayar onBayar) {
        //init
        String login_detail = appSettings.getString("login_detail", "false");
        // "false" is the default for a missing key, so without a stored login the empty
        // LoginDetail and its empty rights are kept.
        if(!login_detail.equals("false")) {
            loginDetail = new LoginDetail(login_detail);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                //data load
                CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
                cashboxDS.open();
                mCashboxList = cashboxDS.listAll();
                cashboxDS.close();
                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for(int i = 0;i < mCashboxList.size();i++) {
                    Cashbox cashboxR = mCashboxList.get(i);
                    // Only the first cash box becomes the default, because later iterations find
                    // the uxid already set. A selection from an earlier open is kept, and with no
                    // cash boxes both fields stay empty.
                    if(TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashboxR.getUxid();
                        mCashboxName = cashboxR.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(cashboxR.getUxid())
                            .title(cashboxR.getName())
                            .build());
                }

                //cashbox
                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // With no cash box name the button keeps the text from its layout.
                if(!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Select select = new Select(mContext);
                        select.open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox.setText(listViewItem.getTitle());
                                // The chosen uxid and name are kept in fields because the save
                                // handler copies both into the cashflow row.
                                mCashboxUxid = listViewItem.getValue().toString();
                                mCashboxName = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });

                //bayar date
                final EditText edtBayarDate = (EditText) dialog.findViewById(R.id.edtBayarDate);
                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so the date changes only through the calendar button, which keeps
                // mTimestamp and the shown text in step.
                edtBayarDate.setEnabled(false);

                //calendar button
                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker is seeded from mTimestamp rather than today, so reopening it
                        // shows the date last picked.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int day, int month, int year) {

                            }

                            // Only onTimestamp is used; onDate is left empty, so the day, month
                            // and year it reports are ignored.
                            @Override
                            public void onTimestamp(int timestamp) {
                                mTimestamp = timestamp;
                                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });
                    }
                });
                //hide calendar without date edit rights
                if(loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                //sisa piutang
                final EditText edtPiutangSaldo = (EditText) dialog.findViewById(R.id.edtPiutangSaldo);
                edtPiutangSaldo.setText(StringFunc.toStrUSD(piutang.getSaldo()));
                edtPiutangSaldo.setEnabled(false);
                edtPiutangSaldo.setFocusable(false);

                //bayar nilai
                final EditText edtBayarNilai = (EditText) dialog.findViewById(R.id.edtBayarNilai);
                edtBayarNilai.addTextChangedListener(new NumberUSDTextWatcher(edtBayarNilai));
                // The watcher is attached before setText, so the prefilled balance is formatted by
                // it too; by default the form offers to pay the whole remaining balance.
                edtBayarNilai.setText(StringFunc.toStrUSD(piutang.getSaldo()));

                //detail
                final EditText edtDetail = (EditText) dialog.findViewById(R.id.edtDetail);
                edtDetail.setText("Pembayaran Piutang dari " + piutang.getCustomerRealname());

                //cek button simpan
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The formatted text is parsed back to a number before any check, so both
                        // checks compare plain doubles.
                        double bayar_nilai = StringFunc.strUSDToDbl(edtBayarNilai.getText().toString().trim());
                        // Amounts of zero or less and amounts above the remaining saldo are
                        // refused; an amount equal to it is accepted.
                        if(bayar_nilai <= 0) {
                            Toast.makeText(mContext, "Nilai pembayaran harus lebih dari nol", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Example: with a balance of 100000, entering 100000 saves and clears the
                        // debt, while 100001 falls to the else branch and shows the refusal toast.
                        if(piutang.getSaldo() >= bayar_nilai) {
                            //input pembayaran piutang
                            PiutangBayar piutangBayar = new PiutangBayar();
                            piutangBayar.setNilai(bayar_nilai);
                            piutangBayar.setOperatorUxid(loginDetail.getOperatorUxid());
                            piutangBayar.setOperatorUsername(loginDetail.getOperatorUsername());
                            piutangBayar.setPiutangUxid(piutang.getUxid());
                            piutangBayar.setDay(TimeFunc.getDay(mTimestamp));
                            piutangBayar.setMonth(TimeFunc.getMonth(mTimestamp));
                            piutangBayar.setYear(TimeFunc.getYear(mTimestamp));
                            piutangBayar.setDate(TimeFunc.getDateTime(mTimestamp));
                            piutangBayar.setTimestamp(mTimestamp);
                            PiutangBayarDataSource piutangBayarDS = new PiutangBayarDataSource(mContext);
                            piutangBayarDS.open();
                            piutangBayarDS.save(piutangBayar);
                            // The payment is saved before the sum is taken, so the total includes
                            // it. Example: an earlier 40 plus this 60 gives 100.
                            double piutang_bayar = piutangBayarDS.totalPiutangBayar(piutang.getUxid());
                            piutangBayarDS.close();

                            //save ke cashflow
                            Cashflow cashflow = new Cashflow();
                            cashflow.setType("PIUTANG_BAYAR");
                            cashflow.setFlow("IN");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail(edtDetail.getText().toString().trim());
                            // This reference uxid is the link PiutangBayarDataPage uses to delete
                            // the matching cashflow when the payment is deleted.
                            cashflow.setReferenceUxid(piutangBayar.getUxid());
                            // An incoming flow stores the amount as both in and value, with out
                            // fixed at 0.
                            cashflow.setIn(bayar_nilai);
                            cashflow.setOut(0.0);
                            cashflow.setValue(bayar_nilai);
                            cashflow.setDay(TimeFunc.getDay(mTimestamp));
                            cashflow.setMonth(TimeFunc.getMonth(mTimestamp));
                            cashflow.setYear(TimeFunc.getYear(mTimestamp));
                            cashflow.setDate(TimeFunc.getDateTime(mTimestamp));
                            cashflow.setTimestamp(mTimestamp);
                            CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
                            cashflowDS.open();
                            cashflowDS.save(cashflow);
                            cashflowDS.close();

                            //update total bayar piutang
                            PiutangDataSource piutangDS = new PiutangDataSource(mContext);
                            piutangDS.open();
                            // The recomputed total from all stored payments is written, not the
                            // old paid amount plus this payment, so the receivable matches its
                            // payment rows.
                            piutangDS.setBayar(piutang.getUxid(), piutang_bayar);
                            // Re-read after setBayar so the callback receives the updated balance,
                            // not the stale piutang passed into open.
                            Piutang piutangR = piutangDS.infoByUxid(piutang.getUxid());
                            piutangDS.close();

                            // The callback runs before dismiss, so the caller has the updated
                            // receivable by the time the dialog closes.
                            onBayar.onFinish(piutangR);

                            dialog.dismiss();

                        }
                        else {
                            Toast.makeText(mContext, "Nilai pembayaran tidak boleh melebihi sisa piutang", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                //cek button
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Select-all on focus lets typing replace the prefilled balance instead of adding
                // to it.
                edtBayarNilai.setSelectAllOnFocus(true);
                edtBayarNilai.requestFocus();
            }
        };

        builder.title("Bayar Piutang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_piutang_bayar_form);
        builder.build(mContext).show();
    }

}
