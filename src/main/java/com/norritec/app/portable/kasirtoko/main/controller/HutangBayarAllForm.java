/*
 * Shows a dialog for paying a supplier's outstanding debts with one amount. open first loads the
 * supplier's Hutang list and total balance, then builds a form with a cashbox picker, a payment
 * date, the balance, an amount that defaults to the full balance, and a detail text. On save, the
 * amount is spread over the debts in list order. Each debt receives at most its own balance, and
 * each part is recorded as a HutangBayar row, an OUT Cashflow against the chosen cashbox, and an
 * updated paid total on the debt. The refreshed debts are then passed to OnBayar. The cashbox
 * choice and mTimestamp are fields shared by the listeners and the save handler, and they persist
 * across open calls on the same instance.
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
import com.norritec.app.portable.kasirtoko.database.HutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.HutangBayar;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Loading;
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

public class HutangBayarAllForm {

    Context mContext;
    Loading loading;
    AppSettings appSettings;

    /**
     * Filled by onBuildDone with the first cashbox only while it is still empty, and replaced by
     * the Select callback. A second open on the same instance therefore keeps the earlier choice.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<Cashbox>();

    /**
     * Stays a default LoginDetail when no login is stored. Its operator fields and date-edit right
     * then come from that default.
     */
    LoginDetail loginDetail = new LoginDetail();

    public interface OnBayar {
        public void onFinish(LinkedList<Hutang> hutangs);
    }

    /**
     * Captured once, when the form object is constructed, not when open is called. Only the date
     * picker changes it afterwards, and every saved row uses it.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    public HutangBayarAllForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void open(final Supplier supplier, final OnBayar onBayar) {

        // The string "false" marks the absence of a stored login.
        String loginDetailString = appSettings.getString("login_detail", "false");
        if(!loginDetailString.equals("false")) {
            loginDetail = new LoginDetail(loginDetailString);
        }

        HutangDataSource hutangDS = new HutangDataSource(mContext);
        hutangDS.open();
        // A snapshot taken before the dialog is built. The save handler spreads the payment over
        // this list and checks against this total, not against fresh database values.
        final LinkedList<Hutang> mHutangList = hutangDS.listAllBySupplierUxid(supplier.getUxid());
        final double totalHutang = hutangDS.totalHutangSupplierUxid(supplier.getUxid());
        hutangDS.close();

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                CashboxDataSource cashboxDS = new CashboxDataSource(mContext);
                cashboxDS.open();
                mCashboxList = cashboxDS.listAll();
                cashboxDS.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

                for (int i=0; i<mCashboxList.size(); i++) {
                    Cashbox cb = mCashboxList.get(i);
                    // The first cashbox in listAll order becomes the default only if nothing has
                    // been chosen yet.
                    if(TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cb.getUxid();
                        mCashboxName = cb.getName();
                    }
                    ListViewItem lvi = new ListViewItem.Builder(mContext)
                            .value(cb.getUxid())
                            .title(cb.getName())
                            .build();
                    listViewAdapter.add(lvi);
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // If there are no cashboxes, the button keeps its layout text and the cashflow
                // rows get empty cashbox fields.
                if(!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the current uxid along with the adapter. The chosen item's value
                        // and title become the cashbox used by later saves.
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

                final EditText edtBayarDate = (EditText) dialog.findViewById(R.id.edtBayarDate);
                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                edtBayarDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker opens on the currently chosen payment date, not on today.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);

                        new MyDatePicker(mContext).open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only the timestamp form of the result is used. The day, month,
                                // year and date fields of each record are all derived from it.
                                mTimestamp = timestamp;
                                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                            }

                            @Override
                            public void onDate(int year, int month, int day) {
                                // Nothing happen
                            }
                        });
                    }
                });

                // A date-edit right of "0" hides the calendar, which fixes the payment date to
                // mTimestamp.
                if(loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                // Display only. It shows the total balance read when open was called.
                EditText edtHutangSaldo = (EditText) dialog.findViewById(R.id.edtHutangSaldo);
                edtHutangSaldo.setText(StringFunc.toStrUSD(totalHutang));
                edtHutangSaldo.setEnabled(false);
                edtHutangSaldo.setFocusable(false);

                final EditText edtBayarNilai = (EditText) dialog.findViewById(R.id.edtBayarNilai);
                edtBayarNilai.addTextChangedListener(new NumberUSDTextWatcher(edtBayarNilai));
                // Defaults to the full balance, so saving without edits pays off every listed
                // debt.
                edtBayarNilai.setText(StringFunc.toStrUSD(totalHutang));

                final EditText edtDetail = (EditText) dialog.findViewById(R.id.edtDetail);
                edtDetail.setText("Pembayaran Hutang ke " + supplier.getRealname());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        double uangBayarSisa = StringFunc.strUSDToDbl(edtBayarNilai.getText().toString().trim());

                        // Only overpayment is rejected. A zero amount passes, the loop records
                        // nothing, and the callback receives an empty list.
                        if(totalHutang < uangBayarSisa) {
                            Toast.makeText(mContext, "Nilai pembayaran tidak boleh melebihi sisa total hutang", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // All three data sources stay open for the whole loop and are closed after
                        // it.
                        HutangDataSource hutangDS = new HutangDataSource(mContext);
                        hutangDS.open();

                        CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
                        cashflowDS.open();

                        HutangBayarDataSource hutangBayarDS = new HutangBayarDataSource(mContext);
                        hutangBayarDS.open();

                        // Spread the payment over the supplier's debts in list order
                        LinkedList<Hutang> hutangList = new LinkedList<Hutang>();
                        // For example, with balances 300 and 500 and an amount of 600, the first
                        // debt receives 300 and the remainder drops to 300. The second receives
                        // 300 because the remainder is below its 500 balance, leaving 0. Any
                        // further debts are skipped.
                        for(int i=0; i<mHutangList.size(); i++) {
                            Hutang hutang = mHutangList.get(i);

                            // Each payment is capped at the debt's balance from the snapshot, then
                            // lowered to whatever remains.
                            double hutangBayar = hutang.getSaldo();
                            if(uangBayarSisa < hutang.getSaldo()) {
                                hutangBayar = uangBayarSisa;
                            }

                            // Once the remainder reaches zero, later debts produce no payment, no
                            // cashflow and no entry in the result list.
                            if(hutangBayar > 0) {
                                uangBayarSisa = StringFunc.diKurangi(uangBayarSisa, hutangBayar);

                                HutangBayar hutangBayarObj = new HutangBayar();
                                hutangBayarObj.setNilai(hutangBayar);
                                hutangBayarObj.setOperatorUxid(loginDetail.getOperatorUxid());
                                hutangBayarObj.setOperatorUsername(loginDetail.getOperatorUsername());

                                hutangBayarObj.setHutangUxid(hutang.getUxid());
                                hutangBayarObj.setDay(TimeFunc.getDay(mTimestamp));
                                hutangBayarObj.setMonth(TimeFunc.getMonth(mTimestamp));
                                hutangBayarObj.setYear(TimeFunc.getYear(mTimestamp));
                                hutangBayarObj.setDate(TimeFunc.getDateTime(mTimestamp));
                                hutangBayarObj.setTimestamp(mTimestamp);
                                // Saved first, so the total read next includes it. Its uxid is
                                // also used as the cashflow reference.
                                hutangBayarDS.save(hutangBayarObj);

                                // The sum of all payments recorded for this debt, not just this
                                // one.
                                double totalHutangBayar = hutangBayarDS.totalHutangBayar(hutang.getUxid());

                                // Mirrors the payment as money leaving the selected cashbox. In is
                                // 0, while out and value both equal this debt's share.
                                Cashflow cashflow = new Cashflow();
                                cashflow.setType("HUTANG_BAYAR");
                                cashflow.setFlow("OUT");

                                cashflow.setCashboxUxid(mCashboxUxid);
                                cashflow.setCashboxName(mCashboxName);

                                cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                                cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                                cashflow.setOperatorRealname(loginDetail.getOperatorRealname());

                                cashflow.setDetail(edtDetail.getText().toString().trim());
                                cashflow.setReferenceUxid(hutangBayarObj.getUxid());

                                cashflow.setIn(0);
                                cashflow.setOut(hutangBayar);

                                cashflow.setValue(hutangBayar);

                                cashflow.setDay(TimeFunc.getDay(mTimestamp));
                                cashflow.setMonth(TimeFunc.getMonth(mTimestamp));
                                cashflow.setYear(TimeFunc.getYear(mTimestamp));
                                cashflow.setDate(TimeFunc.getDateTime(mTimestamp));
                                cashflow.setTimestamp(mTimestamp);
                                cashflowDS.save(cashflow);

                                // Stores the cumulative paid total rather than the amount of this
                                // payment.
                                hutangDS.setBayar(hutang.getUxid(), totalHutangBayar);

                                // Re-read after the update, so the callback receives each debt's
                                // current state.
                                Hutang hutangInfo = hutangDS.infoByUxid(hutang.getUxid());
                                hutangList.add(hutangInfo);
                            }
                        }

                        hutangBayarDS.close();
                        cashflowDS.close();
                        hutangDS.close();

                        // The callback runs before the dialog is dismissed and only lists debts
                        // that received a payment.
                        onBayar.onFinish(hutangList);
                        dialog.dismiss();
                    }
                });

                // Cancel closes the dialog without writing anything.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                edtBayarNilai.setSelectAllOnFocus(true);
                edtBayarNilai.requestFocus();

            }

        };
        // The title and the default detail text both use the supplier's real name.
        builder.title("Bayar Hutang Ke " + supplier.getRealname())
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_hutang_bayar_all_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
